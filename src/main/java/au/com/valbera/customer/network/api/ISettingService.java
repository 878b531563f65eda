/*
 * Account and device profile reads plus PUT and DELETE calls changing payment priority and
 * fingerprint settings, each at a caller-supplied URL.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.AccountProfile;
import au.com.valbera.customer.bean.DeviceProfile;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ISettingService {
    @GET
    Call<AccountProfile> getAccountProfile(@Url String url);

    @PUT
    Call<String> setPayPriorities(@Url String url, @Body RequestBody body);

    @GET
    Call<DeviceProfile> getDeviceProfile(@Url String url);

    @PUT
    Call<String> openFingerprint(@Url String url, @Body RequestBody body);

    @PUT
    Call<String> setFingerprint(@Url String url, @Body RequestBody body);

    /**
     * DELETE with no body, so the URL alone selects what is removed; the reply is read as a
     * String.
     */
    @DELETE
    Call<String> closeFingerprint(@Url String url);
}
