/*
 * Wraps a list of merchants and, unlike its sibling beans, carries no links.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class MerchantList {

	private List<MerchantInfo> items;

	public List<MerchantInfo> getItems() {
		return items;
	}

	public void setItems(List<MerchantInfo> items) {
		this.items = items;
	}
	
}
