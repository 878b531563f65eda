/*
 * Retrofit GET declarations for business, merchant, category and recommendation data. Each method
 * takes its full target through @Url, so the caller supplies the URL and the Retrofit base URL
 * only resolves relative ones; the returned Call does nothing until executed or enqueued.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.BusinessBrowse;
import au.com.valbera.customer.bean.BusinessCityList;
import au.com.valbera.customer.bean.BusinessClassification;
import au.com.valbera.customer.bean.BusinessCollection;
import au.com.valbera.customer.bean.BusinessLife;
import au.com.valbera.customer.bean.BusinessLifeHome;
import au.com.valbera.customer.bean.BusinessMerchantList;
import au.com.valbera.customer.bean.BusinessRecommend;
import au.com.valbera.customer.bean.BusinessesInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IBusinessService {
    @GET
    Call<BusinessCityList> getBusinesses(@Url String url);

    @GET
    Call<BusinessClassification> getClassifications(@Url String url);

    @GET
    Call<BusinessRecommend> getBusiness(@Url String url);

    @GET
    Call<BusinessLifeHome> getBusinessHome(@Url String url);

    /**
     * encoded = true sends map keys and values as given, so callers must percent-encode any
     * reserved characters first.
     */
    @GET
    Call<BusinessesInfo> getBusinessLinks(@Url String url, @QueryMap(encoded = true) Map<String, String> params);

    @GET
    Call<BusinessMerchantList> getBusinessAllMerchant(@Url String url);

    @GET
    Call<BusinessCollection> getBusinessMerchantNext(@Url String url);

    @GET
    Call<BusinessMerchantList> getIndexRecommended(@Url String url);

    @GET
    Call<BusinessBrowse> getBusinessClassifications(@Url String url);

    @GET
    Call<BusinessCollection> filterBusiness(@Url String url);

    /**
     * Same pre-encoded query map rule as getBusinessLinks.
     */
    @GET
    Call<BusinessMerchantList> search(@Url String url, @QueryMap(encoded = true) Map<String, String> params);

    @GET
    Call<BusinessLife> getBusinessLife(@Url String url);
}
