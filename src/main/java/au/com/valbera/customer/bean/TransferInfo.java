/*
 * A parsed transfer row with no setters; Serializable so it can travel whole in a Bundle or Intent
 * extra.
 */
package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * One transfer. moneyFlow tells in from out; createTime is in ms.
 */
public class TransferInfo implements Serializable {
    private String orderId;
    /**
     * Kept as text; this class does no parsing or arithmetic on it.
     */
    private String amount;
    private String subject;
    private String moneyFlow;
    private String remark;
    /**
     * 0 when the reply omits it.
     */
    private long createTime;

    public String getOrderId() {
        return orderId;
    }

    public String getAmount() {
        return amount;
    }

    public String getSubject() {
        return subject;
    }

    public String getMoneyFlow() {
        return moneyFlow;
    }

    public String getRemark() {
        return remark;
    }

    public long getCreateTime() {
        return createTime;
    }
}
