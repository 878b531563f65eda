/*
 * A page of TransferInfo rows with its counters, which default to 0; items is null when absent.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * One page of transfers with a friend.
 */
public class TransferList extends LinkInfo {
    private int currentPage;
    private int totalPages;
    private List<TransferInfo> items;

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<TransferInfo> getItems() {
        return items;
    }
}
