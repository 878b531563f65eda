/*
 * Three GETs for transaction data; getTransactions and getTransactionsNext have identical
 * signatures and differ only by the URL the caller supplies.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.TransMessage;
import au.com.valbera.customer.bean.TransactionList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ITransactionService {
    @GET
    Call<TransactionList> getTransactions(@Url String url);

    @GET
    Call<TransactionList> getTransactionsNext(@Url String url);

    @GET
    Call<TransMessage> getLatestTransaction(@Url String url);
}
