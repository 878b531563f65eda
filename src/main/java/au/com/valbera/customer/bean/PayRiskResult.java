/*
 * Holds an authorisation mode, an authorisation status and a payment transaction id, plus links
 * inherited from LinkInfo.
 */
package au.com.valbera.customer.bean;

public class PayRiskResult extends LinkInfo {
	private String auth_mode;
	private String auth_status;
	private String pay_transaction_id;

	public String getPay_transaction_id() {
		return pay_transaction_id;
	}

	public void setPay_transaction_id(String pay_transaction_id) {
		this.pay_transaction_id = pay_transaction_id;
	}

	public String getAuth_mode() {
		return auth_mode;
	}

	public void setAuth_mode(String auth_mode) {
		this.auth_mode = auth_mode;
	}

	/**
	 * Named getStatus but returns auth_status, with the same naming as PayAuthResult.
	 */
	public String getStatus() {
		return auth_status;
	}

	public void setStatus(String auth_status) {
		this.auth_status = auth_status;
	}
}
