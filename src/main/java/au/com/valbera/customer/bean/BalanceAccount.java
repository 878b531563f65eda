package au.com.valbera.customer.bean;

import au.com.valbera.customer.Const;

/**
 * The user's stored-value balance. status is a Const.BalanceStatus name.
 */
public class BalanceAccount extends LinkInfo {
    private String amount;
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public boolean isActive() {
        return Const.BalanceStatus.active.toString().equals(status);
    }
}
