/*
 * Holds a mobile number with its nation code, a code, a token and a user id for a verification,
 * plus the links inherited from LinkInfo. Every field is a plain string with a getter and setter
 * and no checks.
 */
package au.com.valbera.customer.bean;

public class VerifyResult extends LinkInfo{
    private String mobile;
    private String vCode;
    private String nationCode;
    private String token;
    private String userId;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getVCode() {
        return vCode;
    }

    public void setVCode(String vCode) {
        this.vCode = vCode;
    }

    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
