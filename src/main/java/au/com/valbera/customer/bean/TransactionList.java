/*
 * Page of TransactionInfo entries kept under list, unlike items in the other page beans; null when
 * absent.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * One page of transactions.
 */
public class TransactionList extends LinkInfo {
    private List<TransactionInfo> list;

    public List<TransactionInfo> getList() {
        return list;
    }
}
