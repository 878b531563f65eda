/*
 * Reads the account profile and changes payment settings through links that come back from the
 * server. getAccountProfile first loads the account info through UserController, then fetches the
 * profile from the user's accountProfile link and caches it in accountProfile. setPayPriorities
 * and setFingerPrint take their URLs from that cached profile. When it is absent they fetch it
 * first, then run their go* counterpart, which builds a JSON body and sends it through
 * RequestClient.
 */
package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.AccountProfile;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.network.api.ISettingService;
import au.com.valbera.customer.network.base.RequestClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class AccountSettingController extends BaseController {
    /**
     * Shared instance created lazily by getInstance; it holds the application context, so keeping
     * it does not hold on to an Activity.
     */
    private static AccountSettingController sInstance;
    /**
     * Set by getAccountProfileInfo on success and never cleared here; the setters reuse it instead
     * of fetching it again.
     */
    private AccountProfile accountProfile;

    public AccountSettingController(Context context) {
        super(context);
    }

    /**
     * Double-checked creation: the second null test inside the lock stops two threads that both
     * saw null from building two instances. The context passed on later calls is ignored.
     */
    public static AccountSettingController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AccountSettingController.class) {
                if (sInstance == null) {
                    sInstance = new AccountSettingController(context.getApplicationContext());
                }
            }

        }
        return sInstance;
    }

    /**
     * description: 获取账户资料
     */
    public void getAccountProfile(final IBaseCallback<AccountProfile> callback){
        // The account info itself is not used. Its success only gates the profile request, and its
        // failure goes straight to the caller.
        UserController.getInstance(mContext).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                getAccountProfileInfo(callback);
            }

            @Override
            public void onFailure(String errorCode, String errorMassage) {
                if (callback!=null) callback.onFailure(errorCode,errorMassage);
            }
        });
    }

    private void getAccountProfileInfo(final IBaseCallback<AccountProfile> callback) {
        // Read before the request is built and captured as final so the anonymous call() can use
        // it.
        final String url = UserController.getInstance(mContext).getUser().getLink("accountProfile");
        new RequestClient<AccountProfile>(mContext) {

            @Override
            public Call call() {
                return create(ISettingService.class).getAccountProfile(url);
            }

            @Override
            public void onSuccess(AccountProfile data) {
                // Stored before the callback runs, so a callback that goes on to
                // goSetPayPriorities or goSetFingerPrint finds the profile in place.
                accountProfile = data;
                if (callback!=null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback!=null) callback.onFailure(errorCode,errorMsg);

            }
        }.make();
    }

    /**
     * description: 设置支付优先级
     * @param payList:有序的items列表
     */
    public void setPayPriorities(final List<AccountInfo.AccountItem> payList, final IBaseCallback<String> callback) {
        // With no cached profile the request waits until getAccountProfile succeeds; the return
        // keeps goSetPayPriorities from also running now.
        if (accountProfile == null) {
            getAccountProfile(new IBaseCallback<AccountProfile>() {
                @Override
                public void onSuccess(AccountProfile profile) {
                    goSetPayPriorities(payList, callback);
                }

                @Override
                public void onFailure(String errorCode, String errorMassage) {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
            return;
        }
        goSetPayPriorities(payList, callback);
    }

    private void goSetPayPriorities(List<AccountInfo.AccountItem> payList, final IBaseCallback<String> callback) {
        // Guard for direct calls: it reports failure with an empty code and message instead of
        // sending a request without a URL.
        if (accountProfile == null) {
            callback.onFailure("", "");
            return;
        }
        final String url = accountProfile.getLink("setPayPriorities");
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Only the ids are sent, in list order, so items [A, B, C] become [idA, idB, idC]; an
            // empty list sends an empty array.
            for (int i = 0; i < payList.size(); i++) {
                array.put(payList.get(i).getId());
            }
            object.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<String>(mContext, object) {

            @Override
            public Call call() {
                return create(ISettingService.class).setPayPriorities(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 设置开启指纹支付
     * @param password:为空时不传
     */
    public void setFingerPrint(final String password, final boolean fingerStatus, final IBaseCallback<String> callback) {
        if (accountProfile == null) {
            getAccountProfile(new IBaseCallback<AccountProfile>() {
                @Override
                public void onSuccess(AccountProfile profile) {
                    goSetFingerPrint(password, fingerStatus, callback);
                }

                @Override
                public void onFailure(String errorCode, String errorMassage) {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
            return;
        }
        goSetFingerPrint(password, fingerStatus, callback);
    }

    private void goSetFingerPrint(String password, boolean fingerStatus, final IBaseCallback<String> callback) {
        if (accountProfile == null) {
            callback.onFailure("", "");
            return;
        }
        final String url = accountProfile.getLink("setFingerprint");
        JSONObject object = new JSONObject();
        try {
            // A null or empty password leaves the key out, so only fingerprint_status is sent;
            // otherwise both keys go.
            if (!TextUtils.isEmpty(password)) {
                object.put("password", password);
            }
            object.put("fingerprint_status", fingerStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<String>(mContext, object) {

            @Override
            public Call call() {
                return create(ISettingService.class).openFingerprint(url, getRequestBody());
            }

            @Override
            public void onSuccess(String data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }
}
