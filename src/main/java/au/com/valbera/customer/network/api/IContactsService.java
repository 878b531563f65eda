/*
 * Single POST that sends a caller-built body to a caller-supplied URL and parses the reply as
 * UserStateList.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.UserStateList;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IContactsService {
    @POST
    Call<UserStateList> getContactsInfo(@Url String url, @Body RequestBody body);
}
