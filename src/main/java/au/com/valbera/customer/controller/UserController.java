/*
 * Holds the signed-in user's session in memory and wraps the user and account calls to the server.
 * The cached state is the user, the account's pay-code token, the card encryption key and the
 * balance account. Most methods build a JSON body or a parameter map and hand it to an anonymous
 * RequestClient, whose call() picks the IUserService endpoint; its onSuccess and onFailure update
 * the shared fields first and then pass the result to the caller's IBaseCallback. Sign-in paths
 * set mUser and then chain a forced getAccountInfo, which stores the account, posts
 * WHAT_USER_ACCOUNT_REFRESH and chains getAccountToken. Methods that read account or profile links
 * therefore need a signed-in user whose account or profile is already loaded. The pay-code token
 * is kept both in memory and in DataStore under a key built from the account id, and signOut
 * clears both along with every cached field.
 */
package au.com.valbera.customer.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.AccountToken;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.CardEncryptKey;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.bean.CardItems;
import au.com.valbera.customer.bean.FileUploadResult;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.bean.UserStateInfo;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.bean.VerifyResult;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.fragment.BaseFragment;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.network.api.IUserService;
import au.com.valbera.customer.network.base.RequestClient;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.RSAUtil;
import au.com.valbera.customer.util.Utils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * One shared instance is reached through getInstance or get. Every cached field below lives on
 * that instance and is read and written from the request callbacks, so all screens see the same
 * session.
 */
public class UserController extends BaseController {
    /**
     * Set once by getInstance. get() returns it unchanged, which is null until getInstance has run
     * at least once.
     */
    private static UserController sInstance;
    /**
     * The current user. Each successful createUser, loginBySMS and checkPayPassword replaces it,
     * as does a login, social login or social bind that returns a usable response. signOut sets it
     * to null, and account, profile and link lookups all start from it.
     */
    private UserInfo mUser;
    /**
     * Pay-code token cached in memory and mirrored to DataStore by saveAccountToken. A forced
     * getAccountToken and signOut set it to null.
     */
    private AccountToken mAccountToken;
    /**
     * Filled by getCardEncryptKey. bindCard reads its key id and public key, and the key is reused
     * for later card bindings until signOut clears it.
     */
    private CardEncryptKey mEncryptKey;
    /**
     * Cached result of getBalanceAccount. A non-forced call returns it without a request once it
     * is non-null.
     */
    private BalanceAccount balanceAccount;

    /**
     * The context passed here is kept as mContext by BaseController and used for every request,
     * string resource and DataStore access.
     */
    public UserController(Context context) {
        super(context);
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both passed the outer test from each building an
     * instance. Only the context from the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static UserController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UserController.class) {
                if (sInstance == null) {
                    sInstance = new UserController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Never creates the instance, so callers must be sure getInstance has already run.
     */
    public static UserController get() {
        return sInstance;
    }

    public UserInfo getUser() {
        return mUser;
    }

    /**
     * Returns only the cached value without a request. It is null until getBalanceAccount has
     * succeeded and again after signOut.
     */
    public BalanceAccount getBalanceAccount(){

        return balanceAccount;
    }
    /**
     * False when no user or no account is loaded. The constant is the receiver of equals, so a
     * null account status also gives false.
     */
    public boolean needSetPayPassword() {
        if (mUser == null) return false;
        if (mUser.getAccount() == null) return false;
        return Const.AccountStatus.NEED_PAY_PASSWORD.equals(mUser.getAccount().getStatus());
    }

    /**
     * Delegates to the loaded AccountInfo and gives false when nothing is loaded yet.
     */
    public boolean hasPayableAccountItem() {
        if (mUser == null) return false;
        if (mUser.getAccount() == null) return false;
        return mUser.getAccount().hasPayableAccountItem();
    }

    /**
     * Unlike the neighbouring checks, a missing user or account counts as declined here and
     * returns true. Callers therefore treat an account that has not loaded as not usable.
     */
    public boolean isDeclinedAccount() {
        if (mUser == null) return true;
        if (mUser.getAccount() == null) return true;
        return Const.AccountStatus.DECLINED.equals(mUser.getAccount().getStatus());
    }

    /**
     * False when no account is loaded, so a user whose account has not loaded is not reported as
     * never having bound a card.
     */
    public boolean hasNeverBindCard() {
        if (mUser == null) return false;
        if (mUser.getAccount() == null) return false;
        return mUser.getAccount().isNeverBindCard();
    }

    /**
     * Each field is added only when it is non-empty. For example, a null nationCode leaves the key
     * out of the body instead of sending an empty value. A JSONException is only logged, and the
     * request still goes out with whatever fields were already put.
     */
    public void sendSmsCode(final String url, final String nationCode, final String phoneNumber,
                            final String code, final IBaseCallback<VerifyInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(nationCode))
                jsonObject.put("nationCode", nationCode);
            if (!TextUtils.isEmpty(phoneNumber))
                jsonObject.put("mobile", phoneNumber);
            if (!TextUtils.isEmpty(code))
                jsonObject.put("token", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON object is handed to the RequestClient constructor. call() sends
        // getRequestBody() to IUserService.sendSms at the caller's url, and make() starts the
        // request.
        new RequestClient<VerifyInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).sendSms(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                // The callback is used without a null check in this method, so callers must always
                // pass one.
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void sendSmsCode(final String url, final String nationCode, final String phoneNumber,
                            final IBaseCallback<VerifyInfo> callback) {
        // Passes an empty code, which the isEmpty check turns into a body with no token field.
        sendSmsCode(url, nationCode, phoneNumber, "", callback);
    }

    /**
     * Sends the social provider id, the provider user id and the profile's bind-phone token to the
     * same sendSms endpoint as the plain SMS request. Every field is put without a check; org.json
     * drops a key whose value is null, so null profile fields simply leave their keys out.
     */
    public void bindSocialAccount(final String url, final String nationCode, final String mobile,
                                  final UserSocialProfile userSocialProfile, final IBaseCallback<VerifyInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("providerId", userSocialProfile.getType());
            jsonObject.put("providerUserId", userSocialProfile.getId());
            jsonObject.put("token", userSocialProfile.getBindPhoneToken());
            jsonObject.put("nationCode", nationCode);
            jsonObject.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<VerifyInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).sendSms(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Confirms the SMS code for a social account and sends the social profile's name, photo and
     * email with it. The token here comes from getCheckPhoneToken, not from the bind-phone token
     * that bindSocialAccount sends.
     */
    public void bindSocialAccountCheck(final String url, final String nationCode, final String mobile,
                                       final String code, final UserSocialProfile userSocialProfile,
                                       final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("providerId", userSocialProfile.getType());
            jsonObject.put("providerUserId", userSocialProfile.getId());
            jsonObject.put("nationCode", nationCode);
            jsonObject.put("mobile", mobile);
            jsonObject.put("code", code);
            jsonObject.put("photo", userSocialProfile.getPhoto());
            jsonObject.put("firstName", userSocialProfile.getFirst_name());
            jsonObject.put("lastName", userSocialProfile.getLast_name());
            jsonObject.put("email", userSocialProfile.getEmail());
            jsonObject.put("token", userSocialProfile.getCheckPhoneToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<UserInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).bindSocialAccountCheck(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                // Only a response carrying a non-empty user id is taken as a signed-in user; it
                // becomes mUser and triggers a forced account load. A response without an id is
                // still passed to the callback but leaves the session unchanged.
                if (!TextUtils.isEmpty(data.getUserId())) {
                    mUser = data;
                    getAccountInfo(null, true);
                }
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * This overload sends a string map holding only the mobile number, and no JSON body or nation
     * code, to the same sendSms endpoint.
     */
    public void sendSmsCode(final String url, final String phoneNumber, final IBaseCallback<VerifyInfo> callback) {
        final Map<String, String> arg = new HashMap<>();
        arg.put("mobile", phoneNumber);
        new RequestClient<VerifyInfo>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).sendSms(url, arg);
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Nation code and mobile are optional, but vCode is always put. A null code therefore drops
     * the key, since org.json removes keys whose value is null.
     */
    public void verifySmsCode(final String url, final String nationCode, final String phoneNumber,
                              final String code, final IBaseCallback<VerifyResult> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(nationCode))
                jsonObject.put("nationCode", nationCode);
            if (!TextUtils.isEmpty(phoneNumber))
                jsonObject.put("mobile", phoneNumber);
            jsonObject.put("vCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<VerifyResult>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).verifySms(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyResult data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * The verification result travels as "token" next to the profile fields, and the photo is sent
     * only when it is non-empty. The nested socialAccount object is added only when both provider
     * id and provider user id are non-empty; for example, a provider id with an empty provider
     * user id sends no socialAccount at all.
     */
    public void createUser(final String url, final String code, final UserProfile userProfile, final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", code);
            jsonObject.put("nationCode", userProfile.getNationCode());
            jsonObject.put("mobile", userProfile.getMobile());
            jsonObject.put("firstName", userProfile.getFirstName());
            jsonObject.put("lastName", userProfile.getLastName());
            jsonObject.put("email", userProfile.getEmail());
            jsonObject.put("password", userProfile.getPassword());
            if (!TextUtils.isEmpty(userProfile.getPhoto()))
                jsonObject.put("photo", userProfile.getPhoto());
            if (!TextUtils.isEmpty(userProfile.getProviderId()) && !TextUtils.isEmpty(userProfile.getProviderUserId())) {
                JSONObject socialJsonObject = new JSONObject();
                socialJsonObject.put("providerId", userProfile.getProviderId());
                socialJsonObject.put("providerUserId", userProfile.getProviderUserId());
                jsonObject.put("socialAccount", socialJsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<UserInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).createUser(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                // As with the social check, only a response with a user id replaces mUser and
                // starts the forced account load that also refreshes the pay-code token.
                if (!TextUtils.isEmpty(data.getUserId())) {
                    mUser = data;
                    getAccountInfo(null, true);
                }
                // The callback is optional here, so a caller that only needs the session state can
                // pass null.
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Builds the body {"account": ..., "password": ...} and delegates to the string overload. Both
     * entry points therefore store the same JSON form when the login succeeds.
     */
    public void login(final String account, final String password, final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", account);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        login(jsonObject.toString(), callback);
    }

    public void login(final String jsonParam, final IBaseCallback<UserInfo> callback) {
        // The login url comes from MainController's link table. When it is missing, the callback
        // gets STATUS_UNKNOWN with "No available data" and no request is made.
        String url = MainController.getInstance(mContext).getLinkUrl("login");
        if (TextUtils.isEmpty(url)) {
            if (callback != null)
                callback.onFailure(NetManager.STATUS_UNKNOWN, "No available data");
            return;
        }
        new RequestClient<UserInfo>(mContext, jsonParam) {
            @Override
            public Call call() {
                return create(IUserService.class).login(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                // An empty login_method is the only case that counts as a finished login. In that
                // case the raw JSON parameters are saved under LOGIN_USER_PARAMS, mUser is set and
                // the account is loaded. When login_method is non-empty nothing is stored, and the
                // caller decides what to do from the returned data.
                if (TextUtils.isEmpty(data.getLogin_method())) {
                    DataStore.setInternalData(mContext, Const.SavedKey.LOGIN_USER_PARAMS, jsonParam);
                    mUser = data;
                    getAccountInfo(null, true);
                }
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Unlike the other sign-in paths, this one sets mUser from any successful response without
     * checking for a user id, and then starts a forced account load.
     */
    public void loginBySMS(final String url, final String mobile, final String code,
                           final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("vCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<UserInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).loginBySMS(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                mUser = data;
                getAccountInfo(null, true);
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * 获取账户信息
     */
    public void getAccountInfo(final IBaseCallback<AccountInfo> callback, boolean forceUpdate) {
        // With no user held, the method returns at once: no request is made and no callback is
        // called.
        if (mUser == null) return;

        // A non-forced call answers from the account already attached to mUser and leaves the
        // pay-code token untouched.
        if (mUser.getAccount() != null && !forceUpdate) {
            if (callback != null)
                callback.onSuccess(mUser.getAccount());
            return;
        }

        // The account url is the "account" link of the current user. It is read before the
        // request, so a user replaced while the request is in flight does not change the target.
        final String url = mUser.getLink("account");
        new RequestClient<AccountInfo>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getAccountInfo(url);
            }

            @Override
            public void onSuccess(AccountInfo data) {
                // The new account is stored on mUser before the event is posted, so listeners that
                // handle WHAT_USER_ACCOUNT_REFRESH read the new data. Passing forceUpdate on means
                // a forced account load also drops and refetches the pay-code token, while a
                // non-forced load that reaches the server reuses a valid cached token.
                mUser.setAccount(data);
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_ACCOUNT_REFRESH));
                getAccountToken(null, forceUpdate);
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Reloads the account every time and posts the same refresh event as getAccountInfo, but never
     * touches the pay-code token. bindCard uses it after adding a card.
     */
    public void refreshAccountInfo(final IBaseCallback<AccountInfo> callback) {
        if (mUser == null) return;

        final String url = mUser.getLink("account");
        new RequestClient<AccountInfo>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getAccountInfo(url);
            }

            @Override
            public void onSuccess(AccountInfo data) {
                mUser.setAccount(data);
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_ACCOUNT_REFRESH));
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null) callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getAccountInfo(final IBaseCallback<AccountInfo> callback) {
        // Non-forced form: it returns the cached account when one is present.
        getAccountInfo(callback, false);
    }

    public void getBalanceAccount(final IBaseCallback<BalanceAccount> callback, boolean forceUpdate) {
        // Without a loaded account, the callback gets an empty error code and the
        // payment_result_fail_tip message, and no request is made.
        if (mUser == null || mUser.getAccount() == null) {
            if (callback != null)
                callback.onFailure("", mContext.getString(R.string.payment_result_fail_tip));
            return;
        }

        // A request is made when the caller forces it or nothing is cached yet. The url is the
        // account's "balanceAccount" link.
        if (forceUpdate || balanceAccount == null) {

            final String url = mUser.getAccount().getLink("balanceAccount");
            new RequestClient<BalanceAccount>(mContext) {

                @Override
                public Call call() {
                    return create(IUserService.class).getBalanceAccount(url);
                }

                @Override
                public void onSuccess(BalanceAccount data) {

                    // The cache is written before the callback, so a getBalanceAccount() call from
                    // inside the callback already sees the new value.
                    balanceAccount = data;

                    if (callback != null)
                        callback.onSuccess(data);
                }

                @Override
                public void onFailure(String errorCode, String message) {
                    if (callback != null)
                        callback.onFailure(errorCode, message);
                }
            }.make();
        }else {
            // Served from the cache without a request, so this callback runs before the method
            // returns.
            if (callback != null)
                callback.onSuccess(balanceAccount);
        }

    }

    public void getBalanceAccount(final IBaseCallback<BalanceAccount> callback) {
        getBalanceAccount(callback, false);
    }


    /**
     * The key is stored in mEncryptKey before the callback runs. The callbacks of bindEncryptCard
     * rely on this, because bindCard reads the field rather than the argument.
     */
    public void getCardEncryptKey(final String url, final IBaseCallback<CardEncryptKey> callback) {
        new RequestClient<CardEncryptKey>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getCardEncryptKey(url);
            }

            @Override
            public void onSuccess(CardEncryptKey data) {
                mEncryptKey = data;
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getCardEncryptKey(final IBaseCallback<CardEncryptKey> callback) {
        // Loads the account first (from cache when present) so that its "cardAccountEncryptKey"
        // link is available. If no user is held, getAccountInfo returns without calling back, and
        // this request never starts.
        getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo data) {
                String url = mUser.getAccount().getLink("cardAccountEncryptKey");
                getCardEncryptKey(url, callback);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        });
    }

    public void bindEncryptCard(final String cardNumber, final String cardName, final String expiryYear,
                                final String expiryMonth, final String cvv, final IBaseCallback<CardInfo> callback) {
        // A key that is missing or has an empty key id is fetched first, and the card is then
        // bound from the fetch callback. Otherwise the cached key is used directly. In both
        // branches the url is the account's "addCardAccount" link.
        if (mEncryptKey == null || TextUtils.isEmpty(mEncryptKey.getKey_id())) {
            getCardEncryptKey(new IBaseCallback<CardEncryptKey>() {
                @Override
                public void onSuccess(CardEncryptKey data) {
                    String url = mUser.getAccount().getLink("addCardAccount");
                    bindCard(url, cardNumber, cardName, expiryYear, expiryMonth, cvv, callback);
                }

                @Override
                public void onFailure(String errorCode, String message) {
                    // This failure path calls the callback without a null check, so callers of
                    // bindEncryptCard must pass one.
                    callback.onFailure(errorCode, message);
                }
            });
        } else {
            String url = mUser.getAccount().getLink("addCardAccount");
            bindCard(url, cardNumber, cardName, expiryYear, expiryMonth, cvv, callback);
        }
    }

    private void bindCard(final String url, final String cardNumber, final String cardName,
                          final String expiryYear, final String expiryMonth, final String cvv,
                          final IBaseCallback<CardInfo> callback) {
        // The card number, name, expiry and cvv are serialised into decryptRequest, which never
        // leaves this method. Only its RSA-encrypted string, made with the cached public key, and
        // the key id sent as secretKey go into the body.
        JSONObject encryptRequest = new JSONObject();
        JSONObject decryptRequest = new JSONObject();
        try {
            decryptRequest.put("card_number", cardNumber);
            decryptRequest.put("card_name", cardName);
            decryptRequest.put("expiry_year", expiryYear);
            decryptRequest.put("expiry_month", expiryMonth);
            decryptRequest.put("cvv", cvv);
            encryptRequest.put("secretKey", mEncryptKey.getKey_id());
            encryptRequest.put("encryptedCard", RSAUtil.encrypt2String(decryptRequest.toString(), mEncryptKey.getPublic_key()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<CardInfo>(mContext, encryptRequest) {

            @Override
            public Call call() {
                return create(IUserService.class).bindCard(url, getRequestBody());
            }

            @Override
            public void onSuccess(CardInfo data) {
                // The local flags change at once, so hasNeverBindCard() reads false and the
                // unverified-card count goes up before the account reload below returns.
                if (mUser != null && mUser.getAccount() != null) {
                    mUser.getAccount().setNeverBindCard(false);
                    mUser.getAccount().addUnVerifiedCardCount();
                }
                // Reloads the account in the background without a callback, and without refreshing
                // the pay-code token.
                refreshAccountInfo(null);
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Sends the activation code to the card's url. On success it starts a forced account load,
     * which also refreshes the pay-code token, before passing the card on.
     */
    public void activeCard(final String url, final String code, final IBaseCallback<CardInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<CardInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).activeCard(url, getRequestBody());
            }

            @Override
            public void onSuccess(CardInfo data) {
                getAccountInfo(null, true);
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void verify(final String url, final IBaseCallback<String> callback) {
        JSONObject jsonObject = new JSONObject();
        // An empty JSON object is given to the constructor, but call() sends only the url to
        // IUserService.verify.
        new RequestClient<String>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).verify(url);
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Calls the url with no body and passes the VerifyInfo result straight through without
     * touching any cached state.
     */
    public void checkUnbindLink(final String url, final IBaseCallback<VerifyInfo> callback) {
        new RequestClient<VerifyInfo>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).checkUnbindLink(url);
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void checkUserState(final String url, final String phoneNumber, final IBaseCallback<UserStateInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The nation code is taken from the phone number by Utils.getNationCode. If it comes
            // back empty, the callback gets STATUS_UNKNOWN and the transfer_mobile_number_error
            // text and no request is made, so a callback is required here.
            String nationCode = Utils.getNationCode(phoneNumber);
            if (TextUtils.isEmpty(nationCode)) {
                callback.onFailure(NetManager.STATUS_UNKNOWN, mContext.getString(R.string.transfer_mobile_number_error));
                return;
            }
            jsonObject.put("nationCode", nationCode);
            jsonObject.put("mobile", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<UserStateInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).checkUserState(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserStateInfo data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Non-forced form: a profile already attached to mUser is returned without a request.
     */
    public void getUserProfile(final IBaseCallback<UserProfile> callback) {
        getUserProfile(callback, false);
    }

    public void getUserProfile(final IBaseCallback<UserProfile> callback, boolean forceUpdate) {
        // mUser is read without a null check, so this needs a signed-in user. A cached profile is
        // returned unless the call is forced.
        if (mUser.getProfile() != null && !forceUpdate) {
            if (callback != null)
                callback.onSuccess(mUser.getProfile());
            return;
        }

        // The profile comes from the user's "customer" link and is stored on mUser before the
        // callback. That stored profile is what changeLoginPassword, changeUserPhoto and
        // verifyEmail need.
        final String url = mUser.getLink("customer");
        new RequestClient<UserProfile>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getUserProfile(url);
            }

            @Override
            public void onSuccess(UserProfile data) {
                mUser.setProfile(data);
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getFacebookProfile(AccessToken accessToken, final IBaseCallback<UserSocialProfile> callback) {
        // Runs the Graph "me" request asynchronously with the given access token and answers
        // through the lambda. A null JSON object gives STATUS_UNKNOWN with "No facebook
        // information".
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            if (object == null) {
                if (callback != null)
                    callback.onFailure(NetManager.STATUS_UNKNOWN, "No facebook information");
                return;
            }
            // optString returns an empty string for absent fields, so a profile without an email,
            // for example, gets "" rather than null.
            String id = object.optString("id");
            String name = object.optString("name");
            String first_name = object.optString("first_name");
            String last_name = object.optString("last_name");
            String gender = object.optString("gender");
            String email = object.optString("email");
            // The photo url is read from the nested picture.data.url path of the response.
            String pictureUrl = object.optJSONObject("picture").optJSONObject("data").optString("url");
            Utils.log("Facebook","Response="+object.toString());
            // Only the Graph fields are copied. The provider type and the bind and check tokens
            // that bindSocialAccount and bindSocialAccountCheck send are not set here.
            final UserSocialProfile userProfile = new UserSocialProfile();
            userProfile.setId(id);
            userProfile.setName(name);
            userProfile.setFirst_name(first_name);
            userProfile.setLast_name(last_name);
            userProfile.setEmail(email);
            userProfile.setPhoto(pictureUrl);
            userProfile.setGender(gender);
            if (callback != null)
                callback.onSuccess(userProfile);
        });
        Bundle parameters = new Bundle();
        // The comma-separated "fields" parameter chooses which profile fields Graph returns. The
        // lambda reads only id, name, first and last name, gender, email and picture.
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }


    public void loginByFacebook(String id, final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The provider id is the string form of Const.SocialAccount.facebook and the provider
            // user id is the Graph id. The url comes from the "socialLogin" entry in
            // MainController's link table.
            jsonObject.put("providerId", Const.SocialAccount.facebook.toString());
            jsonObject.put("providerUserId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = MainController.getInstance(mContext).getLinkUrl("socialLogin");
        new RequestClient<UserInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).loginByFacebook(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                // Both a null response and one without a user id leave the session unchanged,
                // while the callback still receives the data. Only a response with an id becomes
                // mUser and triggers the forced account load.
                if (data != null && !TextUtils.isEmpty(data.getUserId())) {
                    mUser = data;
                    getAccountInfo(null, true);
                }
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getCardItems(final IBaseCallback<CardItems> callback) {
        // The url is resolved by NetManager.getLinkUrl from the loaded account's links, so the
        // user and the account must both be loaded before this call.
        String url = NetManager.getLinkUrl("cardAccounts", mUser.getAccount().getLinks());
        new RequestClient<CardItems>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getCardItems(url);
            }

            @Override
            public void onSuccess(CardItems data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Private: it is reached only through checkAndSetPayPassword.
     */
    private void setPayPassword(final String url, final String password, final IBaseCallback<AccountInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<String>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).setPayPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                // The server's string reply is ignored. A forced getAccountInfo follows, so the
                // caller's callback receives the reloaded AccountInfo, whose status should no
                // longer need a pay password, and the token is refreshed too.
                getAccountInfo(callback, true);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * The old and new pay passwords travel as oldToken and newToken next to the user id. No cached
     * state changes on success.
     */
    public void changePayPassword(final String url, final String userId, final String oldPass,
                                  final String newPass, final IBaseCallback<String> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("oldToken", oldPass);
            jsonObject.put("newToken", newPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<String>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).changePayPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void changeLoginPassword(final String oldPass, final String newPass, final IBaseCallback<String> callback) {
        // Needs both a user and a loaded profile, because the url is the profile's
        // "changeLoginPassword" link. Without them the callback gets STATUS_TOKEN_FAIL with the
        // user_login_need text.
        if (mUser == null || mUser.getProfile() == null) {
            if (callback != null)
                callback.onFailure(NetManager.STATUS_TOKEN_FAIL, mContext.getString(R.string.user_login_need));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oldToken", oldPass);
            jsonObject.put("newToken", newPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = mUser.getProfile().getLink("changeLoginPassword");
        new RequestClient<String>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).changeLoginPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    /**
     * Sets a login password using the verification result, sent as "token", instead of an old
     * password. Nothing cached is changed.
     */
    public void setLoginPassword(final String url, final String code, final String password,
                                 final IBaseCallback<String> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", code);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<String>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).setLoginPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void changeUserPhoto(final File file, final IBaseCallback<FileUploadResult> callback) {
        // Like changeLoginPassword, this needs a loaded profile, because the upload url is the
        // profile's "changePhoto" link.
        if (mUser == null || mUser.getProfile() == null) {
            if (callback != null)
                callback.onFailure(NetManager.STATUS_TOKEN_FAIL, mContext.getString(R.string.user_login_need));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // The JSON field source "rpay-customer" and a one-item file list are both handed to
            // the RequestClient, so the image travels with that field.
            jsonObject.put("source", "rpay-customer");
            final List<File> imgs = new ArrayList<>();
            imgs.add(file);

            final String url = mUser.getProfile().getLink("changePhoto");
            new RequestClient<FileUploadResult>(mContext, jsonObject, imgs) {
                @Override
                public Call call() {
                    return create(IUserService.class).changeUserPhoto(url, getRequestBody());
                }

                @Override
                public void onSuccess(FileUploadResult data) {
                    // The cached profile's photo is set to the url returned by the upload before
                    // the callback, so the new photo shows without a profile reload.
                    mUser.getProfile().setPhoto(data.getUrl());
                    if (callback != null)
                        callback.onSuccess(data);
                }

                @Override
                public void onFailure(String errorCode, String message) {
                    if (callback != null)
                        callback.onFailure(errorCode, message);
                }
            }.make();

        } catch (Exception e) {
            // Any exception while setting up the upload is only logged, and in that case the
            // callback is never called.
            e.printStackTrace();
        }
    }

    /**
     * Sends a request with no body to the url and passes the VerifyInfo through unchanged.
     */
    public void sendEmailVerifyCode(final String url, final IBaseCallback<VerifyInfo> callback) {
        new RequestClient<VerifyInfo>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).sendEmailVerifyCode(url);
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void sendEmailVerifyCode(final String url, final String email, final String tokenOrId, final boolean useTokenParam,
                                    final IBaseCallback<VerifyInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email))
                jsonObject.put("email", email);
            // The same value is sent as "token" or as "userId" depending on useTokenParam. The
            // email is added only when it is non-empty.
            if (useTokenParam)
                jsonObject.put("token", tokenOrId);
            else
                jsonObject.put("userId", tokenOrId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<VerifyInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).sendEmailVerifyCode(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyInfo data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void verifyEmail(final String url, final String email, final String code, final IBaseCallback<VerifyResult> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email))
                jsonObject.put("email", email);
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<VerifyResult>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).verifyEmail(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyResult data) {
                // On success the cached profile takes the new email, when one was given, and is
                // marked as verified, so screens see the change without reloading the profile.
                if (mUser != null && mUser.getProfile() != null) {
                    if (!TextUtils.isEmpty(email))
                        mUser.getProfile().setEmail(email);
                    mUser.getProfile().setHasEmailVerified(true);
                }
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void checkPayPassword(final String url, final String userId, final String password, final IBaseCallback<UserInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<UserInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).checkPayPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserInfo data) {
                // The whole user is replaced by the response and no account reload is started. Any
                // account or profile loaded on the previous user object is no longer reachable
                // through mUser.
                mUser = data;
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void checkAndSetPayPassword(final String url, final String password,
                                       final IBaseCallback<AccountInfo> callback) {
        // A given url is used directly. Otherwise the account is loaded (from cache when present)
        // and its "setPassword" link is used. In that path the failure callback has no null check,
        // so a callback is required.
        if (!TextUtils.isEmpty(url)) {
            setPayPassword(url, password, callback);
        } else {
            getAccountInfo(new IBaseCallback<AccountInfo>() {
                @Override
                public void onSuccess(AccountInfo data) {
                    String url = data.getLink("setPassword");
                    setPayPassword(url, password, callback);
                }

                @Override
                public void onFailure(String errorCode, String message) {
                    callback.onFailure(errorCode, message);
                }
            });
        }
    }

    public void validUserInfo(String mobileOrEmail, final IBaseCallback<UserSettingInfo> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobileOrEmail", mobileOrEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The url comes from the "validUserEmailOrMobile" entry in MainController's link table,
        // and the body holds only the mobile number or email.
        String url = MainController.getInstance(mContext).getLinkUrl("validUserEmailOrMobile");
        new RequestClient<UserSettingInfo>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).validUserInfo(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserSettingInfo data) {
                // initUrlByLinks runs on the response before the callback, so callers receive a
                // UserSettingInfo already prepared from its links, as verifyIdentity expects.
                data.initUrlByLinks();
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getUserSettings(String url, final IBaseCallback<UserSettingInfo> callback) {
        new RequestClient<UserSettingInfo>(mContext) {
            @Override
            public Call call() {
                // Same handling as validUserInfo, but for a caller-given url with no body.
                return create(IUserService.class).getUserSettings(url);
            }

            @Override
            public void onSuccess(UserSettingInfo data) {
                data.initUrlByLinks();
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void verifyPayPassword(String url, String userId, String token, String password, final IBaseCallback<VerifyResult> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The user id and the token are each sent only when non-empty, while the password is
            // always put.
            if (!TextUtils.isEmpty(userId))
                jsonObject.put("userId", userId);
            if (!TextUtils.isEmpty(token))
                jsonObject.put("token", token);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<VerifyResult>(mContext, jsonObject) {
            @Override
            public Call call() {
                return create(IUserService.class).verifyPayPassword(url, getRequestBody());
            }

            @Override
            public void onSuccess(VerifyResult data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    public void getAccountToken(IBaseCallback<AccountToken> callback, boolean forceUpdate) {
        // Forced: the in-memory token is dropped and a new one is requested without reading
        // DataStore. The stored copy is overwritten when the refresh succeeds.
        if (forceUpdate) {
            mAccountToken = null;
            refreshAccountToken(callback);
        } else {
            // Non-forced order: a usable in-memory token, then a usable cached one, then a server
            // refresh. For example, after an app restart mAccountToken is null, so a usable
            // DataStore entry is loaded and served without a request.
            if (isAvailableAccountToken(mAccountToken)) {
                if (callback != null)
                    callback.onSuccess(mAccountToken);
                return;
            }
            // getAccountTokenFromCache has already checked the stored token's age and removed an
            // expired entry, so a non-null result can be served at once.
            AccountToken accountToken = getAccountTokenFromCache();
            if (accountToken != null) {
                mAccountToken = accountToken;
                if (callback != null)
                    callback.onSuccess(mAccountToken);
            } else
                refreshAccountToken(callback);
        }
    }

    private void refreshAccountToken(final IBaseCallback<AccountToken> callback) {
        // mUser is read without a null check. With no account, or no activated account items, it
        // returns without a request or a callback.
        if (mUser.getAccount() == null) return;

        List<AccountInfo.AccountItem> accountItems = mUser.getAccount().getActivatedItems();
        if (accountItems == null || accountItems.isEmpty()) {
            return;
        }
        // The refresh url is the account's "refreshPayCodeToken" link.
        final String url = mUser.getAccount().getLink("refreshPayCodeToken");
        new RequestClient<AccountToken>(mContext) {
            @Override
            public Call call() {
                return create(IUserService.class).getAccountToken(url);
            }

            @Override
            public void onSuccess(AccountToken data) {
                // The token is assigned before it is saved. saveAccountToken stamps createTime on
                // this same object, so the in-memory copy also carries the time that
                // isAvailableAccountToken measures from. The event is posted only after the
                // callback has run.
                mAccountToken = data;
                saveAccountToken(data);
                if (callback != null)
                    callback.onSuccess(data);
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_ACCOUNT_TOKEN_REFRESHED));
            }

            @Override
            public void onFailure(String errorCode, String message) {
                if (callback != null)
                    callback.onFailure(errorCode, message);
            }
        }.make();
    }

    private void saveAccountToken(AccountToken accountToken) {
        // Nothing is stamped or stored without a loaded account, because the key needs the account
        // id.
        if (mUser == null || mUser.getAccount() == null) return;
        accountToken.setCreateTime(System.currentTimeMillis());
        // The key is the USER_ACCOUNT_TOKEN prefix plus the account id, so each account keeps its
        // own token. The stored text is the token's toString(), which getAccountTokenFromCache
        // parses back with Gson, so toString must produce JSON that maps onto AccountToken.
        String key = Const.SavedKey.USER_ACCOUNT_TOKEN + mUser.getAccount().getId();
        DataStore.removeInternalData(mContext, key);
        DataStore.setInternalData(mContext, key, accountToken.toString());
    }

    public void signOut(IBaseCallback iBaseCallback) {
        // Removes the saved login parameters first. The account token key is removed before mUser
        // is cleared, because the key is built from the current account id.
        DataStore.removeInternalData(mContext, Const.SavedKey.LOGIN_USER_PARAMS);
        if (mUser != null && mUser.getAccount() != null) {
            String tokenKey = Const.SavedKey.USER_ACCOUNT_TOKEN + mUser.getAccount().getId();
            DataStore.removeInternalData(mContext, tokenKey);
        }
        // Every cached session field is reset, the shared X_TOKEN header value is emptied and the
        // Facebook current access token is cleared. The callback always receives an empty string.
        mUser = null;
        mAccountToken = null;
        mEncryptKey = null;
        balanceAccount = null;
        NetManager.X_TOKEN = "";
        AccessToken.setCurrentAccessToken(null);
        if (iBaseCallback != null)
            iBaseCallback.onSuccess("");
    }

    private AccountToken getAccountTokenFromCache() {
        if (mUser == null || mUser.getAccount() == null) return null;
        String key = Const.SavedKey.USER_ACCOUNT_TOKEN + mUser.getAccount().getId();
        String data = DataStore.getInternalData(mContext, key);
        // A missing or empty stored value means there is no cached token.
        if (TextUtils.isEmpty(data)) return null;
        Utils.log("Cache.Account.Token found");
        // The stored string is parsed with a plain Gson. A token that is no longer usable is
        // deleted from DataStore and null is returned, so the next caller refreshes it from the
        // server.
        Gson gson = new GsonBuilder().create();
        AccountToken accountToken = gson.fromJson(data, AccountToken.class);
        if (isAvailableAccountToken(accountToken)) {
            return accountToken;
        }
        DataStore.removeInternalData(mContext, key);
        return null;
    }

    // A token counts as usable until five minutes before it expires
    private boolean isAvailableAccountToken(AccountToken accountToken) {
        if (accountToken == null) return false;
        // Elapsed time is compared with the expiry, converted from seconds to milliseconds, less
        // the margin. For example, with expire 3600 and createTime 1,000,000 the threshold is
        // 3,600,000 − 300,000 = 3,300,000 ms, so the token counts as usable until the clock
        // reaches 4,300,000.
        long margin = 300000;
        // An expire of 300 seconds or less makes the threshold zero or negative, so such a token
        // counts as usable only when no time, or less than no time, has passed since createTime.
        return (System.currentTimeMillis() - accountToken.getCreateTime() <= (accountToken.getExpire() * 1000 - margin));
    }

    /*
        账号安全验证
     */
    public void verifyIdentity(BaseFragment baseFragment, UserSettingInfo userSettingInfo, int requestCode) {
        String verifyPayPwdUrl = userSettingInfo.getVerifyPayPwdUrl();
        String verifyEmailUrl = userSettingInfo.getVerifyEmailUrl();
        String verifyPhoneUrl = userSettingInfo.getVerifyPhoneUrl();
        // Only the first method with a non-empty url is started, in the order pay password, then
        // email, then SMS. If all three are empty, nothing happens.
        if (!TextUtils.isEmpty(verifyPayPwdUrl)) {
            // Each branch opens its fragment on a new stack and carries the caller's request code
            // in arg0. The pay-password screen gets its url in arg3 and the user id in arg4.
            Action action = new Action(FragmentFactory.FRAG_VERIFY_PAY_PASSWORD);
            action.arg0 = requestCode;
            action.arg3 = verifyPayPwdUrl;
            action.arg4 = userSettingInfo.getUserId();
            action.newStack = true;
            baseFragment.startFragment(action, R.string.user_verify_pay_pwd);
        } else if (!TextUtils.isEmpty(verifyEmailUrl)) {
            // The email check screen gets the verify url in arg3 and the address to verify in
            // arg4.
            Action action = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_CHECK);
            action.arg0 = requestCode;
            action.arg3 = verifyEmailUrl;
            action.arg4 = userSettingInfo.getEmail();
            action.newStack = true;
            baseFragment.startFragment(action, R.string.user_verify_by_email);
        } else if (!TextUtils.isEmpty(verifyPhoneUrl)) {
            // The SMS screen is built with the WHAT_DISABLE_SWIPE flag. Unlike the other two
            // branches, it gets its url in arg5 and sets arg10 to true.
            Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
            action.arg0 = requestCode;
            action.arg5 = verifyPhoneUrl;
            action.newStack = true;
            action.arg10 = true;
            baseFragment.startFragment(action, R.string.verification_code);
        }
    }
}
