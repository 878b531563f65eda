/*
 * Parsed user with read-only identity fields; only account and profile can be replaced after
 * parsing.
 */
package au.com.valbera.customer.bean;

/**
 * The signed-in user. account and profile are filled by later calls unless the reply carries them.
 */
public class UserInfo extends LinkInfo {
    private String userId;
    private String login_method;
    /**
     * Kept as returned; nothing here expires or clears it.
     */
    private String token;
    /**
     * An int that is 0 when absent; no range is checked here.
     */
    private int accountSecurityLevel;
    /**
     * Null until set or parsed, so readers must check before use.
     */
    private AccountInfo account;
    private UserProfile profile;

    public String getUserId() {
        return userId;
    }

    public String getLogin_method() {
        return login_method;
    }

    public String getToken() {
        return token;
    }

    public int getAccountSecurityLevel() {
        return accountSecurityLevel;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public void setAccount(AccountInfo account) {
        this.account = account;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }
}
