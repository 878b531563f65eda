/*
 * Carries one coupon as parsed, plus four fields the app can change afterwards through setters:
 * activityName, couponNumber, enableReceive and haveFinished. Everything else is read-only here,
 * and nothing in the class checks or converts a value.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * A coupon, or a coupon offer in the coupon centre. couponType is a Const.CouponType ordinal;
 * times and region are display text.
 */
public class CouponInfo extends LinkInfo {
    private String href;
    private String name;
    private String activityName;
    private String merchantName;
    private String merchantLogo;
    private String remark;
    private boolean willExpire;
    private String activeTime;
    private String expireTime;
    private String validRegion;
    /**
     * Defaults to 0 when absent, which is the ordinal of the first Const.CouponType constant.
     */
    private int couponType;
    /**
     * Both amounts are plain doubles, 0.0 when the reply omits them; no rounding happens here.
     */
    private double minConsumption;
    private double maxDiscountAmount;
    private String couponNumber;
    private String platformType;
    /**
     * Lines of condition text; null when absent, so callers must check before iterating.
     */
    private List<String> conditionDes;
    private boolean enableReceive;
    private boolean haveFinished;

    public String getHref() {
        return href;
    }

    public String getName() {
        return name;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * CouponDetail carries activityName and couponNumber beside its coupon; these setters let the
     * two be copied onto this object.
     */
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantLogo() {
        return merchantLogo;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isWillExpire() {
        return willExpire;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getValidRegion() {
        return validRegion;
    }

    public int getCouponType() {
        return couponType;
    }

    public double getMinConsumption() {
        return minConsumption;
    }

    public double getMaxDiscountAmount() {
        return maxDiscountAmount;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public void setCouponNumber(String couponNumber) {
        this.couponNumber = couponNumber;
    }

    public String getPlatformType() {
        return platformType;
    }

    public List<String> getConditionDes() {
        return conditionDes;
    }

    public boolean isEnableReceive() {
        return enableReceive;
    }

    /**
     * enableReceive and haveFinished start false and can be flipped by the app after parsing.
     */
    public void setEnableReceive(boolean enableReceive) {
        this.enableReceive = enableReceive;
    }

    public boolean isHaveFinished() {
        return haveFinished;
    }

    public void setHaveFinished(boolean haveFinished) {
        this.haveFinished = haveFinished;
    }
}
