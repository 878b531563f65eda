/*
 * Holds gift card records with inherited links; getItems returns null until setItems is called.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class GiftCardRecordList extends LinkInfo {

	private List<GiftCardRecord> items;

	public List<GiftCardRecord> getItems() {
		return items;
	}

	public void setItems(List<GiftCardRecord> items) {
		this.items = items;
	}
}
