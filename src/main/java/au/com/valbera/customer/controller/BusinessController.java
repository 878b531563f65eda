/*
 * Loads the business screens from links that come back from the server. getBusinessLinks fetches
 * the entry point named in MainController's links, caches it in businessesInfo and remembers the
 * location. getIndexRecommended and getBusinessHome depend on that cache: when it is missing they
 * fetch it first, then read named links from it. The other loaders take a URL from the caller and
 * pass each result or failure straight back. initData drops the cached state, so the next call
 * starts again from getBusinessLinks.
 */
package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.bean.BusinessBrowse;
import au.com.valbera.customer.bean.BusinessCollection;
import au.com.valbera.customer.bean.BusinessLife;
import au.com.valbera.customer.bean.BusinessLifeHome;
import au.com.valbera.customer.bean.BusinessMerchantList;
import au.com.valbera.customer.bean.BusinessRecommend;
import au.com.valbera.customer.bean.BusinessesInfo;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.network.api.IBusinessService;
import au.com.valbera.customer.network.base.RequestClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;

public class BusinessController extends BaseController {
    private static BusinessController sInstance;

    /**
     * Set only by a successful getBusinessLinks; its links supply the indexRecommended and
     * businessLife URLs.
     */
    private BusinessesInfo businessesInfo;
    private BusinessLifeHome businessLifeHome;
    /**
     * Last coordinates given to getBusinessLinks, reused when the entry point is fetched lazily;
     * they may be null or empty, and then no location is sent.
     */
    private String latitude;
    private String longitude;

    public BusinessController(Context context) {
        super(context);
    }

    /**
     * Lazily creates the shared instance with the application context, using a double null check;
     * the context passed on later calls is ignored.
     */
    public static BusinessController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MerchantController.class) {
                if (sInstance == null) {
                    sInstance = new BusinessController(context.getApplicationContext());
                }
            }

        }
        return sInstance;
    }

    /**
     * description: 获取main链接获取businesses的链接
     */
    public void getBusinessLinks(final String latitude, final String longitude, final IBaseCallback<BusinessesInfo> callback) {
        final Map<String, String> params = new HashMap<>();
        // Location is sent only as a pair: if latitude is set but longitude is empty, neither lat
        // nor lng is sent.
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            params.put("lat", latitude);
            params.put("lng", longitude);
        }
        // Stored even when empty, so a lazy refetch repeats the same request.
        this.latitude = latitude;
        this.longitude = longitude;
        final String url = MainController.getInstance(mContext).getLinkUrl("business");
        // Without an entry link no request is made, and the caller gets STATUS_UNKNOWN at once.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.onFailure(NetManager.STATUS_UNKNOWN, "No available data");
            return;
        }
        new RequestClient<BusinessesInfo>(mContext) {

            @Override
            public Call call() {
                // The query map is empty when no location was given, so only the bare URL is
                // requested.
                return create(IBusinessService.class).getBusinessLinks(url, params);
            }

            @Override
            public void onSuccess(BusinessesInfo data) {
                // Cached before the callback runs, because the lazy paths call
                // loadIndexRecommended or read businessesInfo.getLinks() inside that callback.
                businessesInfo = data;
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 获取商家推荐
     */
    public void getIndexRecommended(final IBaseCallback<BusinessMerchantList> callback) {
        // On first use the business links are fetched with the stored coordinates; the return
        // stops loadIndexRecommended from also running now with a null businessesInfo.
        if (businessesInfo == null) {
            getBusinessLinks(this.latitude, this.longitude, new IBaseCallback<BusinessesInfo>() {
                @Override
                public void onSuccess(BusinessesInfo data) {
                    loadIndexRecommended(callback);
                }

                @Override
                public void onFailure(String errorCode, String errorMassage) {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
            return;
        }
        loadIndexRecommended(callback);
    }

    private void loadIndexRecommended(final IBaseCallback<BusinessMerchantList> callback) {
        // Relies on businessesInfo being set; this is reached only after the null check or a
        // successful fetch.
        final String url = NetManager.getLinkUrl("indexRecommended", businessesInfo.getLinks());
        new RequestClient<BusinessMerchantList>(mContext) {
            @Override
            public Call call() {
                return create(IBusinessService.class).getIndexRecommended(url);
            }

            @Override
            public void onSuccess(BusinessMerchantList data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 获取Business主页面
     */
    public void getBusinessHome(String url, final IBaseCallback<BusinessLife> callback) {
        // Two paths lead to getBusinessLife. When the entry point is missing it is fetched first
        // and the URL is defaulted inside the callback; otherwise the URL is defaulted at once.
        if (businessesInfo == null) {
            // Copied into a final local because url is reassigned below and so cannot be captured
            // by the anonymous callback.
            final String requestedUrl = url;
            getBusinessLinks(this.latitude, this.longitude, new IBaseCallback<BusinessesInfo>() {
                @Override
                public void onSuccess(BusinessesInfo data) {
                    String lifeUrl = requestedUrl;
                    // An empty URL means the default page, so the businessLife link from the
                    // cached entry point is used instead.
                    if (TextUtils.isEmpty(lifeUrl)) {
                        lifeUrl = NetManager.getLinkUrl("businessLife", businessesInfo.getLinks());
                    }
                    getBusinessLife(lifeUrl, callback);
                }

                @Override
                public void onFailure(String errorCode, String errorMassage) {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
            return;
        }
        if (TextUtils.isEmpty(url)) {
            url = NetManager.getLinkUrl("businessLife", businessesInfo.getLinks());
        }
        getBusinessLife(url, callback);
    }

    /**
     * description: 获取Business Merchant主页面
     */
    public void getBusinessMerchant(final String url, final IBaseCallback<BusinessBrowse> callback) {
        new RequestClient<BusinessBrowse>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).getBusinessClassifications(url);
            }

            @Override
            public void onSuccess(BusinessBrowse data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 获取Business Merchant page2主页面
     */
    public void getBusinessMerchantNext(final String url, final IBaseCallback<BusinessCollection> callback) {

        new RequestClient<BusinessCollection>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).getBusinessMerchantNext(url);
            }

            @Override
            public void onSuccess(BusinessCollection data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 获取Business Life主页面
     */
    public void getBusinessLife(final String url, final IBaseCallback<BusinessLife> callback) {
        // Without cached business links this returns with no request and without calling the
        // callback.
        if (businessesInfo == null) return;
        new RequestClient<BusinessLife>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).getBusinessLife(url);
            }

            @Override
            public void onSuccess(BusinessLife data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 获取Business Hub主页面
     */
    public void getBusinessHub(final String url, final IBaseCallback<BusinessRecommend> callback) {
        // The result goes to the callback unchanged, and nothing is cached.
        new RequestClient<BusinessRecommend>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).getBusiness(url);
            }

            @Override
            public void onSuccess(BusinessRecommend data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * description: 搜索商家名字
     */
    public void search(final String url, String name, final IBaseCallback<BusinessMerchantList> callback) {
        // The name filter is sent only when it is non-empty; otherwise the search URL is requested
        // without it.
        final Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(name)) {
            params.put("name", name);
        }
        new RequestClient<BusinessMerchantList>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).search(url, params);
            }

            @Override
            public void onSuccess(BusinessMerchantList data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    /**
     * Rewrites the classId value inside the given URL and loads the filtered collection from the
     * result.
     */
    public void filterBusiness(final String url, String classId, final IBaseCallback<BusinessCollection> callback) {
        final String filterUrl = replaceQueryParam(url, "classId", classId);
        new RequestClient<BusinessCollection>(mContext) {

            @Override
            public Call call() {
                return create(IBusinessService.class).filterBusiness(filterUrl);
            }

            @Override
            public void onSuccess(BusinessCollection data) {
                if (callback != null) callback.onSuccess(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) callback.onFailure(errorCode, errorMsg);
            }
        }.make();
    }

    public BusinessesInfo getBusinessesInfo() {
        return businessesInfo;
    }

    public BusinessLifeHome getBusinessLifeHome() {
        return businessLifeHome;
    }

    /**
     * Uses a regex to replace the value of every key= occurrence, up to the next &. For example,
     * url a?classId=3&page=2 with key classId and value 7 becomes a?classId=7&page=2. A URL
     * without the key comes back unchanged, and a blank or null URL is returned as is.
     */
    public static String replaceQueryParam(final String url, final String key, final String value) {
        if (StringUtils.isNotBlank(url)) {
            return url.replaceAll("(" + key + "=[^&]*)" , key + "=" + value);
        }
        return url;
    }

    /**
     * Clears the cached links, page data and location, so the next getIndexRecommended or
     * getBusinessHome fetches the entry point again.
     */
    public void initData() {
        businessesInfo = null;
        businessLifeHome = null;
        latitude = null;
        longitude = null;
    }
}
