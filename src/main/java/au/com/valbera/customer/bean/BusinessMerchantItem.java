package au.com.valbera.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of merchants; href opens the whole group.
 */
public class BusinessMerchantItem implements Serializable {
    private String name;
    private String href;
    private List<MerchantInfo> items;

    public String getName() {
        return name;
    }

    public String getHref() {
        return href;
    }

    public List<MerchantInfo> getItems() {
        return items;
    }
}
