/*
 * Carries a single fingerprint status flag, false until set, along with the links inherited from
 * LinkInfo.
 */
package au.com.valbera.customer.bean;

public class DeviceProfile extends LinkInfo {

	private boolean fingerprint_status;

	public boolean isFingerprintStatus() {
		return fingerprint_status;
	}

	public void setFingerprintStatus(boolean fingerprint_status) {
		this.fingerprint_status = fingerprint_status;
	}
}
