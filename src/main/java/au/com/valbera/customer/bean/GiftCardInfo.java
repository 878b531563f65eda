/*
 * Describes one gift card by a nominal value and a logo image, both strings; getAmountString
 * prefixes the value with a dollar sign, so 50 reads as $50.
 */
package au.com.valbera.customer.bean;

public class GiftCardInfo extends LinkInfo {

	private String nominalValue;
	private String logo;

	public GiftCardInfo(String amount, String image) {
		this.nominalValue = amount;
		this.logo = image;
	}

	public String getImage() {
		return logo;
	}

	public void setImage(String image) {
		this.logo = image;
	}

	public String getAmount() {
		return nominalValue;
	}

	public String getAmountString() {
		return "$" + nominalValue;
	}

	public void setAmount(String amount) {
		this.nominalValue = amount;
	}
}
