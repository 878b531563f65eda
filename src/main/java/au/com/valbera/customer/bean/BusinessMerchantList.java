/*
 * LinkInfo wrapper around a list of MerchantInfo items, null until set.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class BusinessMerchantList extends LinkInfo {

    private List<MerchantInfo> items;

    public List<MerchantInfo> getItems() {
        return items;
    }

    public void setItems(List<MerchantInfo> items) {
        this.items = items;
    }
}
