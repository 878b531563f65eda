package au.com.valbera.customer.bean;

/**
 * A transfer recipient. The name is one field: setAccountName writes what getOtherAccountName
 * reads. contactTime is the last contact in ms, as a string. recordsLink is set by the app.
 */
public class TransferFriendInfo extends LinkInfo {
    private String userId;
    private String otherAccountName;
    private String accountMobile;
    private String photo;
    private String contactTime;
    private String recordsLink;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOtherAccountName() {
        return otherAccountName;
    }

    public void setAccountName(String accountName) {
        this.otherAccountName = accountName;
    }

    public String getAccountMobile() {
        return accountMobile;
    }

    public void setAccountMobile(String accountMobile) {
        this.accountMobile = accountMobile;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getContactTime() {
        return contactTime;
    }

    public String getRecordsLink() {
        return recordsLink;
    }

    public void setRecordsLink(String recordsLink) {
        this.recordsLink = recordsLink;
    }
}
