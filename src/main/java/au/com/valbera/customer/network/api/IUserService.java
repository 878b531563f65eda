/*
 * Retrofit declarations for sign-up, login, verification codes, passwords, profile, cards and
 * account data. Every call takes its full URL through @Url, and the body-carrying ones take an
 * okhttp3 RequestBody already built by the caller. Two names, sendSms and sendEmailVerifyCode, are
 * overloaded, and Java picks the variant from the argument types at the call site.
 */
package au.com.valbera.customer.network.api;

import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.AccountToken;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.CardEncryptKey;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.bean.CardItems;
import au.com.valbera.customer.bean.FileUploadResult;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.bean.UserStateInfo;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.bean.VerifyResult;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IUserService {
    /**
     * Query-map variant: a POST whose parameters travel pre-encoded in the query string instead of
     * a body, so callers percent-encode values themselves.
     */
    @POST
    Call<VerifyInfo> sendSms(@Url String url, @QueryMap(encoded = true) Map<String, String> params);

    /**
     * Body variant of sendSms; a RequestBody argument selects it over the Map overload.
     */
    @POST
    Call<VerifyInfo> sendSms(@Url String url, @Body RequestBody body);

    @POST
    Call<UserStateInfo> checkUserState(@Url String url, @Body RequestBody body);

    @PUT
    Call<VerifyResult> verifyEmail(@Url String url, @Body RequestBody body);

    @PUT
    Call<VerifyResult> verifySms(@Url String url, @Body RequestBody body);

    @PUT
    Call<VerifyResult> verifyPayPassword(@Url String url, @Body RequestBody body);

    /**
     * No-body POST where the URL alone carries the request, while the overload below adds a body.
     */
    @POST
    Call<VerifyInfo> sendEmailVerifyCode(@Url String url);

    @POST
    Call<VerifyInfo> sendEmailVerifyCode(@Url String url, @Body RequestBody body);

    @POST
    Call<UserInfo> createUser(@Url String url, @Body RequestBody body);

    /**
     * Returns FileUploadResult; the body is the caller's RequestBody, so its content type,
     * multipart or not, is set where it is built.
     */
    @POST
    Call<FileUploadResult> changeUserPhoto(@Url String url, @Body RequestBody body);

    @POST
    Call<UserInfo> checkPayPassword(@Url String url, @Body RequestBody body);

    @POST
    Call<String> setPayPassword(@Url String url, @Body RequestBody body);

    @PUT
    Call<String> setLoginPassword(@Url String url, @Body RequestBody body);

    @PUT
    Call<String> changePayPassword(@Url String url, @Body RequestBody body);

    @PUT
    Call<String> changeLoginPassword(@Url String url, @Body RequestBody body);

    @GET
    Call<UserProfile> getUserProfile(@Url String url);

    @GET
    Call<CardItems> getCardItems(@Url String url);

    @GET
    Call<BalanceAccount> getBalanceAccount(@Url String url);

    @GET
    Call<String> verify(@Url String url);

    @PUT
    Call<CardInfo> activeCard(@Url String url, @Body RequestBody body);

    @POST
    Call<CardInfo> bindCard(@Url String url, @Body RequestBody body);

    @POST
    Call<UserInfo> loginByFacebook(@Url String url, @Body RequestBody body);

    @POST
    Call<UserInfo> login(@Url String url, @Body RequestBody body);

    @POST
    Call<UserInfo> loginBySMS(@Url String url, @Body RequestBody body);

    @PUT
    Call<UserInfo> bindSocialAccountCheck(@Url String url, @Body RequestBody body);

    /**
     * POST with no body; the reply is a VerifyInfo like the sendSms calls.
     */
    @POST
    Call<VerifyInfo> checkUnbindLink(@Url String url);

    @GET
    Call<AccountInfo> getAccountInfo(@Url String url);

    /**
     * PUT without a body that returns an AccountToken.
     */
    @PUT
    Call<AccountToken> getAccountToken(@Url String url);

    @GET
    Call<CardEncryptKey> getCardEncryptKey(@Url String url);

    @GET
    Call<UserSettingInfo> getUserSettings(@Url String url);

    @PUT
    Call<UserSettingInfo> validUserInfo(@Url String url, @Body RequestBody body);
}
