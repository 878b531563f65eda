/*
 * Retrofit declarations for orders, payments, balance, transfers and gift cards. Every method
 * takes its full URL through @Url; body-carrying calls expect an okhttp3 RequestBody already
 * serialized by the caller, and the reply is converted into the named bean by the Retrofit
 * instance's converter.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.BalanceTransaction;
import au.com.valbera.customer.bean.BalanceTransactionList;
import au.com.valbera.customer.bean.GiftCardList;
import au.com.valbera.customer.bean.GiftCardRecordList;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.PayAuthResult;
import au.com.valbera.customer.bean.PayCodeInfo;
import au.com.valbera.customer.bean.PayRiskResult;
import au.com.valbera.customer.bean.TransferFriendList;
import au.com.valbera.customer.bean.TransferList;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IPayService {
    @GET
    Call<OrderInfo> queryOrderInfo(@Url String url);

    @GET
    Call<BalanceTransaction> queryOrderInfoBalance(@Url String url);

    /**
     * Query values are sent pre-encoded, so callers must percent-encode them;
     * getBalanceTransactions below follows the same rule.
     */
    @GET
    Call<TransferList> getTransferRecords(@Url String url, @QueryMap(encoded = true) Map<String, String> params);

    @GET
    Call<BalanceTransactionList> getBalanceTransactions(@Url String url, @QueryMap(encoded = true) Map<String, String> params);

    @GET
    Call<PayCodeInfo> queryPayCodeStatus(@Url String url);

    @GET
    Call<LinkInfo> queryPayLinks(@Url String url);

    /**
     * GET whose reply is taken as a raw String rather than a bean.
     */
    @GET
    Call<String> rechargeBalanceAuth(@Url String url);

    /**
     * PATCH with a caller-built body; replies parse as PayCodeInfo here and as OrderInfo in
     * changeAccount.
     */
    @PATCH
    Call<PayCodeInfo> changePayment(@Url String url, @Body RequestBody body);

    @PATCH
    Call<OrderInfo> changeAccount(@Url String url, @Body RequestBody body);

    @POST
    Call<PayAuthResult> authPayment(@Url String url, @Body RequestBody body);

    /**
     * Returns PayRiskResult rather than OrderInfo, unlike the order-creating POSTs below.
     */
    @POST
    Call<PayRiskResult> checkRiskAndPay(@Url String url, @Body RequestBody body);

    /**
     * POST without a body, so the scanned order must be identified entirely by the URL.
     */
    @POST
    Call<OrderInfo> scanOrderCode(@Url String url);

    @POST
    Call<OrderInfo> rechargeBalance(@Url String url, @Body RequestBody body);

    @POST
    Call<OrderInfo> createOrder(@Url String url, @Body RequestBody body);

    @GET
    Call<TransferFriendList> fetchTransferFriendList(@Url String url);

    @POST
    Call<OrderInfo> createTransferOrder(@Url String url, @Body RequestBody body);

    @GET
    Call<GiftCardList> getGiftCards(@Url String url);

    @GET
    Call<GiftCardRecordList> getGiftCardRecords(@Url String url);

    @POST
    Call<OrderInfo> rechargeGiftCard(@Url String url, @Body RequestBody body);

}
