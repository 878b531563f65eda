/*
 * LinkInfo wrapper around a list of BusinessCity entries; the list stays null until set.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class BusinessCityList extends LinkInfo {
    private List<BusinessCity> items;

    public List<BusinessCity> getItems() {
        return items;
    }

    public void setItems(List<BusinessCity> items) {
        this.items = items;
    }
}
