/*
 * Coupon reads, claiming and deletion, each addressed by a full URL passed through @Url.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.CouponDetail;
import au.com.valbera.customer.bean.CouponList;
import au.com.valbera.customer.bean.CouponSummary;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ICouponService {
    @GET
    Call<CouponList> getCouponCenter(@Url String url);

    @GET
    Call<CouponList> getCoupons(@Url String url);

    @GET
    Call<CouponSummary> getCouponSummary(@Url String url);

    @POST
    Call<CouponDetail> receive(@Url String url);

    @GET
    Call<CouponDetail> getCouponInfo(@Url String url);

    /**
     * Reply is read as a String, so the Retrofit instance needs a converter able to produce one.
     */
    @DELETE
    Call<String> deleteCoupon(@Url String url);
}
