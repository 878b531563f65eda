package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.bean.DeviceInfo;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.NotifyBean;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.network.api.IMainService;
import au.com.valbera.customer.network.base.RequestClient;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.RSAUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Device registration and the root link list. mPreLinks holds the links from the last successful
 * fetch.
 */
public class MainController extends BaseController {

    private static MainController sInstance = null;
    public static MainController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MainController.class) {
                if (sInstance == null) {
                    sInstance = new MainController(context);
                }
            }
        }
        return sInstance;
    }
    public MainController(Context context) {
        super(context);
    }

    private LinkInfo mPreLinks;
    private NotifyBean mNotifyBean;

    public void getLinkInfo(String url, IBaseCallback<LinkInfo> callback) {
        new RequestClient<LinkInfo>(mContext) {
            @Override
            public Call call() {
                return create(IMainService.class).getLinkInfo(url);
            }

            @Override
            public void onSuccess(LinkInfo item) {
                mPreLinks = item;
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                if (callback != null) {
                    callback.onFailure(code, error);
                }
            }
        }.make();
    }

    /**
     * Used only when a stored device id exists. On 403 it registers once and then retries through
     * getLinkInfo, so a second 403 is not retried again.
     */
    private void getLinkAndCheckDevice(String url, IBaseCallback<LinkInfo> callback) {
        new RequestClient<LinkInfo>(mContext) {
            @Override
            public Call call() {
                return create(IMainService.class).getLinkInfo(url);
            }

            @Override
            public void onSuccess(LinkInfo item) {
                mPreLinks = item;
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                // Stored device id was rejected: register the device again, then retry
                if (NetManager.STATUS_FORBIDDEN.equalsIgnoreCase(code)) {
                    DataStore.removeInternalData(mContext, Const.SavedKey.X_DEVICE_ID);
                    NetManager.X_DEVICE_ID = "";
                    registerDevice(new IBaseCallback<DeviceInfo>() {
                        @Override
                        public void onSuccess(DeviceInfo deviceInfo) {
                            getLinkInfo(url, callback);
                        }

                        @Override
                        public void onFailure(String registerCode, String registerError) {
                            if (callback != null) {
                                // Reports the first request's code together with the registration
                                // error.
                                callback.onFailure(code, registerError);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure(code, error);
                    }
                }
            }
        }.make();
    }

    /**
     * A stored device id is reused. Otherwise the device is registered first. The callback must be
     * non-null, because registration failures call it directly.
     */
    public void checkDevice(IBaseCallback<LinkInfo> callback) {
        String xDeviceId = DataStore.getInternalData(mContext, Const.SavedKey.X_DEVICE_ID);
        if (!TextUtils.isEmpty(xDeviceId)) {
            NetManager.X_DEVICE_ID = xDeviceId;
            getLinkAndCheckDevice(System.getProperty("valbera.server", "https://customer.payments.example") + "/customer/v1/", callback);
        } else {
            registerDevice(new IBaseCallback<DeviceInfo>() {
                @Override
                public void onSuccess(DeviceInfo deviceInfo) {
                    getLinkInfo(System.getProperty("valbera.server", "https://customer.payments.example") + "/customer/v1/", callback);
                }

                @Override
                public void onFailure(String code, String error) {
                    callback.onFailure(code, error);
                }
            });
        }
    }

    /**
     * Sends the device UUID and the app's public key. On success the device id and the server key
     * are kept for later runs. The callback must be non-null.
     */
    private void registerDevice(IBaseCallback<DeviceInfo> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("device_no", NetManager.getUUID(mContext));
            object.put("public_key", RSAUtil.getPublicKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<DeviceInfo>(mContext, object) {
            @Override
            public Call call() {
                return create(IMainService.class).registerDevice(System.getProperty("valbera.server", "https://gateway.payments.example") + "/devices/",
                        getRequestBody());
            }

            @Override
            public void onSuccess(DeviceInfo item) {
                NetManager.X_DEVICE_ID = item.getDevice_id();
                DataStore.setInternalData(mContext, Const.SavedKey.X_DEVICE_ID, item.getDevice_id());
                DataStore.setInternalData(mContext, Const.SavedKey.PUBLIC_KEY_SERVER, item.getPublic_key());
                callback.onSuccess(item);
            }

            @Override
            public void onFailure(String code, String error) {
                callback.onFailure(code, error);
            }
        }.make();
    }

    /**
     * Does nothing, and never calls the callback, until links are loaded. The token is stored only
     * after the server accepts it.
     */
    public void updateMsgToken(String token, IBaseCallback<String> callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("token", token);
            object.put("device_id", NetManager.X_DEVICE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mPreLinks == null) return;
        String link = mPreLinks.getLink("updateDeviceMsgToken");
        new RequestClient<String>(mContext, object) {
            @Override
            public Call call() {
                return create(IMainService.class).updateMsgToken(link, getRequestBody());
            }

            @Override
            public void onSuccess(String item) {
                DataStore.setInternalData(mContext, Const.SavedKey.DEVICE_MSG_TOKEN_KEY, token);
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                if (callback != null) {
                    callback.onFailure(code, error);
                }
            }
        }.make();
    }

    /**
     * True only when a non-empty link list has been loaded.
     */
    public boolean hasGotLinks() {
        return mPreLinks != null
                && mPreLinks.getLinks() != null && !mPreLinks.getLinks().isEmpty();
    }

    /**
     * Returns null before any links are loaded.
     */
    public String getLinkUrl(String key) {
        if (mPreLinks ==null) {
            return null;
        }
        return NetManager.getLinkUrl(key, mPreLinks.getLinks());
    }

    public NotifyBean getNotifyBean() {
        return mNotifyBean;
    }

    public void setNotifyBean(NotifyBean notifyBean) {
        mNotifyBean = notifyBean;
    }
}
