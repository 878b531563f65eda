/*
 * Wraps a page of BalanceTransaction rows with the page counters; links come from LinkInfo.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * One page of balance movements.
 */
public class BalanceTransactionList extends LinkInfo {
    private int currentPage;
    private int totalPages;
    /**
     * Null, not empty, when the reply carries no items; both counters default to 0.
     */
    private List<BalanceTransaction> items;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<BalanceTransaction> getItems() {
        return items;
    }
}
