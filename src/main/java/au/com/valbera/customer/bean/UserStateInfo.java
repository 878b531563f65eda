/*
 * Read-only result of a phone-number lookup. It has getters and no setters, so only
 * deserialization fills these fields, and the link data comes from LinkInfo.
 */
package au.com.valbera.customer.bean;

/**
 * Whether a phone number belongs to a user, and whether that user can receive transfers.
 */
public class UserStateInfo extends LinkInfo {
    private String userId;
    private String mobile;
    private String firstName;
    private String lastName;
    private String photo;
    /**
     * When never set, this and balanceAccountActive read as false, the boolean default.
     */
    private boolean hasAccount;
    private boolean balanceAccountActive;

    public String getUserId() {
        return userId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isHasAccount() {
        return hasAccount;
    }

    public boolean isBalanceAccountActive() {
        return balanceAccountActive;
    }
}
