/*
 * Read-only record with no setters, so fields hold what reflection wrote or Java defaults;
 * nominalValueCode and cardNo are text, and createTime is 0 when absent.
 */
package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * One redeemed gift card. createTime is in ms.
 */
public class GiftCardRecord implements Serializable {
    private String nominalValueCode;
    private String cardNo;
    private long createTime;

    public String getNominalValueCode() {
        return nominalValueCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public long getCreateTime() {
        return createTime;
    }
}
