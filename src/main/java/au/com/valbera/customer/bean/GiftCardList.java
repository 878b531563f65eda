/*
 * Holds gift cards together with inherited links.
 */
package au.com.valbera.customer.bean;

import java.util.ArrayList;
import java.util.List;

public class GiftCardList extends LinkInfo {

	private List<GiftCardInfo> items;

	public List<GiftCardInfo> getItems() {
		return items;
	}

	public void setItems(List<GiftCardInfo> items) {
		this.items = items;
	}
	/**
	 * Creates the list on the first add, so getItems stays null until a card is added or setItems
	 * runs.
	 */
	public void addItem(GiftCardInfo giftCardInfo) {
		if(this.items == null){
			this.items = new ArrayList<GiftCardInfo>();
		}
		this.items.add(giftCardInfo);
	}
}
