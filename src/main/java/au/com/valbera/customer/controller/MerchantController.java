package au.com.valbera.customer.controller;

import android.content.Context;

import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.bean.MerchantList;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.network.api.IMerchantService;
import au.com.valbera.customer.network.base.RequestClient;

import retrofit2.Call;

/**
 * Merchant requests. The callbacks may be null, in which case the result is dropped.
 */
public class MerchantController extends BaseController {

    private static MerchantController sInstance = null;
    /**
     * The first call's Context is kept for the life of the process, and later contexts are
     * ignored.
     */
    public static MerchantController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MerchantController.class) {
                if (sInstance == null) {
                    sInstance = new MerchantController(context);
                }
            }
        }
        return sInstance;
    }
    public MerchantController(Context context) {
        super(context);
    }

    /**
     * url is passed to the service as given.
     */
    public void getMerchantInfo(String url, IBaseCallback<MerchantInfo> callback) {
        new RequestClient<MerchantInfo>(mContext) {
            @Override
            public Call call() {
                return create(IMerchantService.class).getMerchantInfo(url);
            }

            @Override
            public void onSuccess(MerchantInfo item) {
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
     * Returns a single response. Any paging is left to the caller through url.
     */
    public void getMerchantList(String url, IBaseCallback<MerchantList> callback) {
        new RequestClient<MerchantList>(mContext) {
            @Override
            public Call call() {
                return create(IMerchantService.class).getMerchantList(url);
            }

            @Override
            public void onSuccess(MerchantList item) {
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
}
