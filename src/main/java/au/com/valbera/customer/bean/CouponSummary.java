/*
 * Carries a count of unused coupons along with the links inherited from LinkInfo.
 */
package au.com.valbera.customer.bean;

public class CouponSummary extends LinkInfo {

	private int unusedCount;

	public int getUnusedCount() {
		return unusedCount;
	}

	public void setUnusedCount(int unusedCount) {
		this.unusedCount = unusedCount;
	}
}
