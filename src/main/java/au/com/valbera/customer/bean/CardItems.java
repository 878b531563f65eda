/*
 * List wrapper of CardInfo entries; unlike the other list beans here, it does not extend LinkInfo.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class CardItems {
    private List<CardInfo> items;

    public List<CardInfo> getItems() {
        return items;
    }

    public void setItems(List<CardInfo> items) {
        this.items = items;
    }
}
