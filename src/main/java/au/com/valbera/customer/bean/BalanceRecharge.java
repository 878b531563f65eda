/*
 * Plain holder for a balance recharge: the amount, its currency, an amount-with-currency string,
 * and the id of the paying account item.
 */
package au.com.valbera.customer.bean;

public class BalanceRecharge {
    /**
     * Amounts are kept as text, so any parsing or number formatting falls to callers.
     */
    private String amount;
    private String payAccountItemId;
    private String currency;
    private String amountCurrency;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayAccountItemId() {
        return payAccountItemId;
    }

    public void setPayAccountItemId(String payAccountItemId) {
        this.payAccountItemId = payAccountItemId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public void setAmountCurrency(String amountCurrency) {
        this.amountCurrency = amountCurrency;
    }
}
