/*
 * Every field except hasLoginPassword has a setter, so a profile can be filled in code as well as
 * parsed. Booleans start false and strings null, so an unset field reads as null rather than
 * empty.
 */
package au.com.valbera.customer.bean;

/**
 * The user's personal data. Also used to carry the fields of a new account to createUser.
 */
public class UserProfile extends LinkInfo {
    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String photo;
    /**
     * Held apart from mobile; nothing here joins the two into one number.
     */
    private String nationCode;
    private String password;
    /**
     * providerId and providerUserId are carried as given; nothing here checks that both are set
     * together.
     */
    private String providerId;
    private String providerUserId;
    /**
     * Has a getter but no setter, so within this class only parsing can set it; otherwise it stays
     * false.
     */
    private boolean hasLoginPassword;
    private boolean hasEmailVerified;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getNationCode() {
        return nationCode;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderUserId() {
        return providerUserId;
    }

    public void setProviderUserId(String providerUserId) {
        this.providerUserId = providerUserId;
    }

    /**
     * Named without the is prefix used by isHasEmailVerified; both just return their field.
     */
    public boolean hasLoginPassword() {
        return hasLoginPassword;
    }

    public boolean isHasEmailVerified() {
        return hasEmailVerified;
    }

    public void setHasEmailVerified(boolean hasEmailVerified) {
        this.hasEmailVerified = hasEmailVerified;
    }
}
