package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.CouponDetail;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.bean.CouponList;
import au.com.valbera.customer.bean.CouponSummary;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.network.api.ICouponService;
import au.com.valbera.customer.network.base.RequestClient;
import au.com.valbera.customer.util.Utils;

import retrofit2.Call;

/**
 * Coupon requests plus display strings for a coupon. Every callback may be null, in which case the
 * result is dropped.
 */
public class CouponController extends BaseController {

    private static CouponController sInstance = null;
    public static CouponController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CouponController.class) {
                if (sInstance == null) {
                    sInstance = new CouponController(context);
                }
            }
        }
        return sInstance;
    }
    public CouponController(Context context) {
        super(context);
    }

    public void getCouponSummary(String url, IBaseCallback<CouponSummary> callback) {
        new RequestClient<CouponSummary>(mContext) {
            @Override
            public Call call() {
                return create(ICouponService.class).getCouponSummary(url);
            }

            @Override
            public void onSuccess(CouponSummary item) {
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
     * A non-empty nextPageUrl replaces url. Null or empty loads the first page from url.
     */
    public void getCoupons(String url, String nextPageUrl,
                           IBaseCallback<CouponList> callback) {
        new RequestClient<CouponList>(mContext) {
            @Override
            public Call call() {
                if (TextUtils.isEmpty(nextPageUrl)) {
                    return create(ICouponService.class).getCoupons(url);
                } else {
                    return create(ICouponService.class).getCoupons(nextPageUrl);
                }
            }

            @Override
            public void onSuccess(CouponList item) {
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
     * Same paging rule as getCoupons: a non-empty nextPageUrl wins over url.
     */
    public void getCouponCenter(String url, String nextPageUrl,
                                IBaseCallback<CouponList> callback) {
        new RequestClient<CouponList>(mContext) {
            @Override
            public Call call() {
                if (TextUtils.isEmpty(nextPageUrl)) {
                    return create(ICouponService.class).getCouponCenter(url);
                } else {
                    return create(ICouponService.class).getCouponCenter(nextPageUrl);
                }
            }

            @Override
            public void onSuccess(CouponList item) {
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

    public void receive(String url, IBaseCallback<CouponDetail> callback) {
        new RequestClient<CouponDetail>(mContext) {
            @Override
            public Call call() {
                return create(ICouponService.class).receive(url);
            }

            @Override
            public void onSuccess(CouponDetail item) {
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

    public void delete(String url, IBaseCallback<String> callback) {
        new RequestClient<String>(mContext) {
            @Override
            public Call call() {
                return create(ICouponService.class).deleteCoupon(url);
            }

            @Override
            public void onSuccess(String item) {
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

    public void getCouponInfo(String url, IBaseCallback<CouponDetail> callback) {
        new RequestClient<CouponDetail>(mContext) {
            @Override
            public Call call() {
                return create(ICouponService.class).getCouponInfo(url);
            }

            @Override
            public void onSuccess(CouponDetail item) {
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
     * Picks the first field that is set. With an active time it shows a range from active to
     * expire time, even if the expire time is empty. With only an expire time it shows an end
     * date. Otherwise it shows the valid region.
     */
    public String getValid(CouponInfo couponInfo) {
        String validStr;
        if (!TextUtils.isEmpty(couponInfo.getActiveTime())) {
            validStr = Utils.format(mContext.getString(R.string.my_coupons_expire_date),
                    couponInfo.getActiveTime(), couponInfo.getExpireTime());
        } else if (!TextUtils.isEmpty(couponInfo.getExpireTime())) {
            validStr = Utils.format(mContext.getString(R.string.my_coupons_expire_to),
                    couponInfo.getExpireTime());
        } else {
            validStr = Utils.format(mContext.getString(R.string.my_coupons_expire_days),
                    couponInfo.getValidRegion());
        }
        return validStr;
    }

    /**
     * Returns an empty string when no limit applies, so callers can check for empty instead of
     * null.
     */
    public String getLimit(CouponInfo couponInfo) {
        String limitStr = "";
        // Compares against the enum's ordinal, so reordering Const.CouponType changes which
        // coupons count as discounts.
        if (couponInfo.getCouponType() == Const.CouponType.discount.ordinal()) {
            String consumption = String.valueOf(couponInfo.getMinConsumption());
            String discountAmount = String.valueOf(couponInfo.getMaxDiscountAmount());
            // For discount coupons, both values above zero use limit_2, only a minimum uses
            // limit_1, only a maximum uses limit_3, and neither leaves the string empty.
            if (couponInfo.getMinConsumption() > 0 && couponInfo.getMaxDiscountAmount() > 0) {
                limitStr = Utils.format(mContext.getResources().
                        getString(R.string.my_coupons_use_limit_2), consumption, discountAmount);
            } else {
                if (couponInfo.getMinConsumption() > 0) {
                    limitStr = Utils.format(mContext.getResources().
                            getString(R.string.my_coupons_use_limit_1), consumption);
                } else if (couponInfo.getMaxDiscountAmount() > 0) {
                    limitStr = Utils.format(mContext.getResources().
                            getString(R.string.my_coupons_use_limit_3), discountAmount);
                }
            }
        } else {
            // Other coupon types show only a minimum spend, and only when it is above zero.
            String consumption = String.valueOf(couponInfo.getMinConsumption());
            if (couponInfo.getMinConsumption() > 0) {
                limitStr = Utils.format(mContext.getResources().
                        getString(R.string.my_coupons_use_limit_1), consumption);
            }
        }
        return limitStr;
    }
}
