/*
 * Parses account JSON with Gson and checks the lists, flags and default selection that
 * `AccountInfo` derives from each item's status, enable flag and card type. It also checks how
 * `AccountToken` finds a token item by its account item id.
 */
package au.com.valbera.customer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class AccountInfoTest {

    /**
     * The items text is spliced into the JSON array as is, so an empty string yields an account
     * with no items.
     */
    private static AccountInfo account(String status, String items) {
        return new Gson().fromJson("{\"id\":\"a1\",\"status\":\"" + status + "\",\"items\":[" + items + "]}",
                AccountInfo.class);
    }

    /**
     * A credit card that is active but not enabled, an enabled debit card that is not active, and
     * an active, enabled debit card.
     */
    private static final String CREDIT_OFF = "{\"id\":\"c1\",\"status\":\"active\",\"enable\":false,\"cardType\":\"CreditCard\"}";
    private static final String PENDING = "{\"id\":\"p1\",\"status\":\"disabled\",\"enable\":true,\"cardType\":\"DebitCard\"}";
    private static final String DEBIT = "{\"id\":\"d1\",\"status\":\"active\",\"enable\":true,\"cardType\":\"DebitCard\"}";

    @Test
    public void itemListsFollowStatusEnableAndCardType() {
        // Activated counts only status "active" (c1 and d1); payable also needs enable (d1 only).
        // With account status "2" the account counts as active and needs no pay password, while
        // status "1" needs one.
        AccountInfo a = account("2", CREDIT_OFF + "," + PENDING + "," + DEBIT);
        assertEquals(2, a.getActivatedItems().size());
        assertEquals("c1", a.getActivatedItem().getId());
        assertEquals(1, a.getPayableItems().size());
        assertEquals("d1", a.getPayableItems().get(0).getId());
        assertTrue(a.hasPayableAccountItem());
        assertEquals("d1", a.getDebitCard().get(0).getId());
        assertTrue(a.hasActivatedDebitCard());
        assertTrue(a.isActive());
        assertFalse(a.needSetPaymentPassword());
    }

    @Test
    public void noPayableOrDebitItem() {
        AccountInfo a = account("1", CREDIT_OFF + "," + PENDING);
        assertFalse(a.hasPayableAccountItem());
        assertFalse(a.hasActivatedDebitCard());
        assertNull(a.getSelectedItem());
        assertTrue(a.needSetPaymentPassword());
        assertFalse(account("1", "").hasPayableAccountItem());
    }

    @Test
    public void selectedItemDefaultsToFirstPayableThenKeepsTheMarkedOne() {
        // With no item marked, the first payable item (d1) is returned and marked selected. Once
        // only c1 is marked, c1 is returned even though it is not payable.
        AccountInfo a = account("2", CREDIT_OFF + "," + DEBIT);
        AccountInfo.AccountItem first = a.getSelectedItem();
        assertEquals("d1", first.getId());
        assertTrue(first.isSelected);
        first.isSelected = false;
        a.getItems().get(0).isSelected = true;
        assertEquals("c1", a.getSelectedItem().getId());
    }

    @Test
    public void tokenItemIsFoundByAccountItemId() {
        AccountToken t = new Gson().fromJson("{\"token\":\"12345678\",\"items\":[{\"accountItemId\":\"d1\","
                + "\"serialNo\":\"01\",\"token\":\"s\"}]}", AccountToken.class);
        // Lookup goes by accountItemId; an id with no item gives null.
        assertEquals("01", t.getItemById("d1").getSerialNo());
        assertNull(t.getItemById("c1"));
    }
}
