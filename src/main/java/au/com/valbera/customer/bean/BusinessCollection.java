/*
 * Holds only the merchant list; items is null when the reply omits it.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * One page of merchants.
 */
public class BusinessCollection extends LinkInfo {
    private List<MerchantInfo> items;

    public List<MerchantInfo> getItems() {
        return items;
    }
}
