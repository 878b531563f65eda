package au.com.valbera.customer.bean;

import au.com.valbera.customer.Const;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's payment account: its status (Const.AccountStatus) and its items in priority order.
 * An item counts as activated when its status is "active", as payable when it is also enabled, and
 * as a debit card when its cardType is DebitCard.
 */
public class AccountInfo extends LinkInfo {
    private String id;
    private String status;
    private boolean neverBindCard;
    private int cardToVerified;
    private List<AccountItem> items;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isActive() {
        return Const.AccountStatus.ACTIVATED.equals(status);
    }

    public boolean needSetPaymentPassword() {
        return Const.AccountStatus.NEED_PAY_PASSWORD.equals(status);
    }

    public List<AccountItem> getItems() {
        return items;
    }

    public void setItems(List<AccountItem> items) {
        this.items = items;
    }

    public boolean isNeverBindCard() {
        return neverBindCard;
    }

    public void setNeverBindCard(boolean neverBindCard) {
        this.neverBindCard = neverBindCard;
    }

    public int getCardToVerified() {
        return cardToVerified;
    }

    public void addUnVerifiedCardCount() {
        cardToVerified++;
    }

    /**
     * Activated items in priority order; never null.
     */
    public List<AccountItem> getActivatedItems() {
        List<AccountItem> list = new ArrayList<>();
        if (items != null) {
            for (AccountItem item : items) {
                if (item.isActivated()) list.add(item);
            }
        }
        return list;
    }

    /**
     * The first activated item, or null.
     */
    public AccountItem getActivatedItem() {
        List<AccountItem> list = getActivatedItems();
        return list.isEmpty() ? null : list.get(0);
    }

    public List<AccountItem> getDebitCard() {
        List<AccountItem> list = new ArrayList<>();
        for (AccountItem item : getActivatedItems()) {
            if (Const.CardType.DebitCard.toString().equalsIgnoreCase(item.cardType)) list.add(item);
        }
        return list;
    }

    public boolean hasActivatedDebitCard() {
        return !getDebitCard().isEmpty();
    }

    public List<AccountItem> getPayableItems() {
        List<AccountItem> list = new ArrayList<>();
        for (AccountItem item : getActivatedItems()) {
            if (item.isEnable()) list.add(item);
        }
        return list;
    }

    public boolean hasPayableAccountItem() {
        return !getPayableItems().isEmpty();
    }

    /**
     * The activated item marked selected. With none marked, the first payable item is marked and
     * returned; null when there is none.
     */
    public AccountItem getSelectedItem() {
        for (AccountItem item : getActivatedItems()) {
            if (item.isSelected) return item;
        }
        List<AccountItem> payable = getPayableItems();
        if (payable.isEmpty()) return null;
        payable.get(0).isSelected = true;
        return payable.get(0);
    }

    /**
     * One way to pay: a card or the balance. status is a Const.AccountItemStatus name.
     */
    public static class AccountItem implements Serializable {
        private String id;
        private String name;
        private String desc;
        private String logo;
        private String status;
        private boolean enable;
        private String cardType;
        private String cardScheme;
        public boolean isSelected;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getLogo() {
            return logo;
        }

        public boolean isEnable() {
            return enable;
        }

        boolean isActivated() {
            return Const.AccountItemStatus.active.toString().equals(status);
        }

        /**
         * CardInfo's mapping: -1 when the scheme has no icon.
         */
        public int getCardSchemeIcon() {
            CardInfo card = new CardInfo();
            card.setCardScheme(cardScheme);
            return card.getCardSchemeIcon();
        }
    }
}
