package au.com.valbera.customer.bean;

/**
 * A coupon the user holds: the coupon, its number and the campaign name.
 */
public class CouponDetail extends LinkInfo {
    private CouponInfo coupon;
    private String couponNumber;
    private String activityName;

    public CouponInfo getCoupon() {
        return coupon;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public String getActivityName() {
        return activityName;
    }
}
