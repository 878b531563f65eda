/*
 * Holds one row parsed from a balance history page; the class has no setters or logic, so every
 * field keeps what reflection wrote or its Java default. Being Serializable lets a row be put
 * whole into a Bundle or Intent extra.
 */
package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * One balance movement. href points to its detail; createTime is in ms.
 */
public class BalanceTransaction implements Serializable {
    private String href;
    private String id;
    /**
     * Amount and balance values are kept as text; this class does no parsing or arithmetic on
     * them.
     */
    private String amount;
    private String title;
    private String transactionType;
    private String balanceAccountMoneyFlow;
    private String payMethod;
    private String postBalance;
    private String remark;
    /**
     * Stays 0 when the reply lacks it.
     */
    private long createTime;

    public String getHref() {
        return href;
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getTitle() {
        return title;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getBalanceAccountMoneyFlow() {
        return balanceAccountMoneyFlow;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getPostBalance() {
        return postBalance;
    }

    public String getRemark() {
        return remark;
    }

    public long getCreateTime() {
        return createTime;
    }
}
