/*
 * Carries the transfer friend entries for one account together with the links inherited from
 * LinkInfo; items stays null until setItems is called.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class TransferFriendList extends LinkInfo{
    private String accountId;
    private List<TransferFriendInfo> items;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public List<TransferFriendInfo> getItems() {
        return items;
    }

    public void setItems(List<TransferFriendInfo> items) {
        this.items = items;
    }
}
