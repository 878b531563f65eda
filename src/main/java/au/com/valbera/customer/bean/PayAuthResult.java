/*
 * Holds an authorisation mode and status; getStatus and setStatus read and write the auth_status
 * field.
 */
package au.com.valbera.customer.bean;

public class PayAuthResult {

	private String auth_mode;
	private String auth_status;

	public String getStatus() {
		return auth_status;
	}

	public void setStatus(String auth_status) {
		this.auth_status = auth_status;
	}

	public String getAuth_mode() {
		return auth_mode;
	}

	public void setAuth_mode(String auth_mode) {
		this.auth_mode = auth_mode;
	}

}
