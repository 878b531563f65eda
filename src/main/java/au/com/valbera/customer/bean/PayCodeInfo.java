/*
 * Holds a pay code's usage status, authorisation status and authorisation mode as strings, each
 * null until set, plus links inherited from LinkInfo.
 */
package au.com.valbera.customer.bean;

public class PayCodeInfo extends LinkInfo {

	private String usage_status;
	private String auth_status;
	private String auth_mode;


	public String getUsage_status() {
		return usage_status;
	}

	public void setUsage_status(String usage_status) {
		this.usage_status = usage_status;
	}

	public String getAuth_status() {
		return auth_status;
	}

	public void setAuth_status(String auth_status) {
		this.auth_status = auth_status;
	}

	public String getAuth_mode() {
		return auth_mode;
	}

	public void setAuth_mode(String auth_mode) {
		this.auth_mode = auth_mode;
	}
	
}
