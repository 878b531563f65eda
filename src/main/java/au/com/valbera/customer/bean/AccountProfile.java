/*
 * Account response extending LinkInfo that carries an account id and a fingerprint state flag,
 * which is false until set.
 */
package au.com.valbera.customer.bean;

public class AccountProfile extends LinkInfo {
    private String accountId;
    private boolean fingerprint_state;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean getFingerprint_state() {
        return fingerprint_state;
    }

    public void setFingerprint_state(boolean fingerprint_state) {
        this.fingerprint_state = fingerprint_state;
    }
}
