/*
 * Wraps the list of user state entries; items stays null until setItems is called.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class UserStateList {
    private List<UserStateInfo> items;

    public List<UserStateInfo> getItems() {
        return items;
    }

    public void setItems(List<UserStateInfo> items) {
        this.items = items;
    }
}
