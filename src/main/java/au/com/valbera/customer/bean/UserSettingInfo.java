/*
 * Holds a user's contact details plus three verification URLs, which initUrlByLinks copies out of
 * the inherited links. The URL getters return null until that method or the setters run, so the
 * links must be filled first, then initUrlByLinks called, then hasAvailIdentity.
 */
package au.com.valbera.customer.bean;

import android.text.TextUtils;

import au.com.valbera.customer.Const;

import java.io.Serializable;

public class UserSettingInfo extends LinkInfo implements Serializable{
    private String mobile;
    private String userId;
    private String email;
    private String verifyPayPwdUrl;
    private String verifyPhoneUrl;//sendVCode
    private String verifyEmailUrl;//sendEmailVerifyCode

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Each URL is looked up by its Const.RESTApi key and overwrites any value set earlier through
     * the setters.
     */
    public void initUrlByLinks() {
        verifyPhoneUrl = getLink(Const.RESTApi.VALID_USER_BY_PHONE);
        verifyEmailUrl = getLink(Const.RESTApi.VALID_USER_BY_EMAIL);
        verifyPayPwdUrl = getLink(Const.RESTApi.VALID_USER_BY_PAY_PASSWORD);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getVerifyPayPwdUrl() {
        return verifyPayPwdUrl;
    }

    public void setVerifyPayPwdUrl(String verifyPayPwdUrl) {
        this.verifyPayPwdUrl = verifyPayPwdUrl;
    }

    public String getVerifyPhoneUrl() {
        return verifyPhoneUrl;
    }

    public void setVerifyPhoneUrl(String verifyPhoneUrl) {
        this.verifyPhoneUrl = verifyPhoneUrl;
    }

    public String getVerifyEmailUrl() {
        return verifyEmailUrl;
    }

    public void setVerifyEmailUrl(String verifyEmailUrl) {
        this.verifyEmailUrl = verifyEmailUrl;
    }

    /**
     * Only the pay-password and email URLs count, so a user with only verifyPhoneUrl set gets
     * false. Null and empty strings both count as absent.
     */
    public boolean hasAvailIdentity() {
        if (!TextUtils.isEmpty(verifyPayPwdUrl)) return true;
        if (!TextUtils.isEmpty(verifyEmailUrl)) return true;
        return false;
    }
}
