/*
 * Fetches link information, registers a device and PUTs a message token, each at a caller-supplied
 * URL with a caller-built body where one is sent.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.DeviceInfo;
import au.com.valbera.customer.bean.LinkInfo;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface IMainService {
    @GET
    Call<LinkInfo> getLinkInfo(@Url String url);

    @POST
    Call<DeviceInfo> registerDevice(@Url String url, @Body RequestBody body);

    @PUT
    Call<String> updateMsgToken(@Url String url, @Body RequestBody body);
}
