/*
 * Two GETs returning a single merchant or a merchant list, with the complete request URL given by
 * the caller.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.bean.MerchantList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IMerchantService {
    @GET
    Call<MerchantInfo> getMerchantInfo(@Url String url);

    @GET
    Call<MerchantList> getMerchantList(@Url String url);
}
