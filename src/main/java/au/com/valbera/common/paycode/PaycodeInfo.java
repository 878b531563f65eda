/*
 * Holds the three fields analyze slices out of a decoded pay code: account code, item code and the
 * password digits as text. Every field starts null and is set through plain setters. toString
 * quotes each value, so an unset field prints as 'null' inside quotes.
 */
package au.com.valbera.common.paycode;

public class PaycodeInfo {
    private String accountCode;
    private String accountItemCode;
    private String optStr;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAccountItemCode() {
        return accountItemCode;
    }

    public void setAccountItemCode(String accountItemCode) {
        this.accountItemCode = accountItemCode;
    }

    public String getOptStr() {
        return optStr;
    }

    public void setOptStr(String optStr) {
        this.optStr = optStr;
    }

    @Override
    public String toString() {
        return "PaycodeInfo{" +
                "accountCode='" + accountCode + '\'' +
                ", accountItemCode='" + accountItemCode + '\'' +
                ", optStr='" + optStr + '\'' +
                '}';
    }
}
