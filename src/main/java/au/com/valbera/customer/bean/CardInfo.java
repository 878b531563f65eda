/*
 * Payment card record extending LinkInfo: account ids, scheme, type, expiry month and year, card
 * number, bank, logo, colour, status, creation time and sort number. Three lookups turn the
 * scheme, type and colour strings into drawable or string resources for display, each with its own
 * fallback for unknown values.
 */
package au.com.valbera.customer.bean;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;

public class CardInfo extends LinkInfo {
    private String accountId;
    private String accountItemId;
    private String cardScheme;
    private String cardType;
    private String expiryMonth;
    private String expiryYear;
    private String cardNo;
    private String bank;
    private String logo;
    private String color;
    private String status;

    /**
     * Stored as a long and 0 until set; the unit is not defined in this class.
     */
    private long createTime;
    private int sortNo;

    private String accountType;
    private String accountDesc;
    /**
     * Public field not set by any method in this class; it defaults to 0.
     */
    public int index;

    public String getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountDesc() {
        return accountDesc;
    }

    public void setAccountDesc(String accountDesc) {
        this.accountDesc = accountDesc;
    }

    /**
     * Case-insensitive match against each constant's toString(), so "visa" and "VISA" both give
     * mycard_visa. An unknown or null scheme returns -1, which is not a resource id, so callers
     * need to check before using it.
     */
    public int getCardSchemeIcon() {
        if (Const.CardScheme.VISA.toString().equalsIgnoreCase(cardScheme)) {
            return R.drawable.mycard_visa;
        } else if (Const.CardScheme.MASTERCARD.toString().equalsIgnoreCase(cardScheme)) {
            return R.drawable.mycard_mastercard;
        } else {
            return -1;
        }
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * @return 国际化资源id
     */
    public int getCardTypeRes() {
        // Case-insensitive; only a DebitCard match gives debit_card, and anything else, including
        // null or an unknown value, gives credit_card.
        if (Const.CardType.DebitCard.toString().equalsIgnoreCase(cardType)) {
            return R.string.debit_card;
        } else if (Const.CardType.CreditCard.toString().equalsIgnoreCase(cardType)) {
            return R.string.credit_card;
        } else {
            return R.string.credit_card;
        }
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getAccountItemId() {
        return accountItemId;
    }

    public void setAccountItemId(String accountItemId) {
        this.accountItemId = accountItemId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The logo field is exposed under the names getCardLogo and setCardLogo.
     */
    public String getCardLogo() {
        return logo;
    }

    public void setCardLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Unlike the scheme lookup, this match is case-sensitive. ORANGE maps to the yellow shape, and
     * null or any unmatched value falls back to the red shape, the same as RED.
     */
    public int getCardBg() {
        if (Const.CardColor.RED.toString().equals(color)) {
            return R.drawable.shape_card_red;
        } else if (Const.CardColor.BLUE.toString().equals(color)) {
            return R.drawable.shape_card_blue;
        } else if (Const.CardColor.BLACK.toString().equals(color)) {
            return R.drawable.shape_card_black;
        } else if (Const.CardColor.ORANGE.toString().equals(color)) {
            return R.drawable.shape_card_yellow;
        } else if (Const.CardColor.GRAY.toString().equals(color)) {
            return R.drawable.shape_card_gray;
        } else {
            return R.drawable.shape_card_red;
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
