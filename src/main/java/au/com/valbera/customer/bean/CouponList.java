/*
 * A coupon page with counts for the whole list; the counts are ints that default to 0 and are not
 * derived from items.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * One page of coupons with the list's counters.
 */
public class CouponList extends LinkInfo {
    private int totalElements;
    private int couponsToExpireCount;
    private List<CouponInfo> items;

    public int getTotalElements() {
        return totalElements;
    }

    public int getCouponsToExpireCount() {
        return couponsToExpireCount;
    }

    public List<CouponInfo> getItems() {
        return items;
    }
}
