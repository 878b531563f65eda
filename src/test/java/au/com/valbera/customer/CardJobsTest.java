package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;

import au.com.valbera.customer.fragment.CardInfoFragment;
import au.com.valbera.customer.fragment.CardVerifyFragment;
import au.com.valbera.customer.fragment.MyBankCardFragment;
import au.com.valbera.customer.fragment.PayPasswordFragment;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.view.ComplexEditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import standin.Phone;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private Phone phone;
    private State.User user;

    @Before
    public void setUp() {
        // Each test starts from a fresh boot with a signed-in user; tearDown stops the phone after
        // every test.
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        user = phone.savedLogin("0412345678", "secret1");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A card bound earlier, as the add-card call leaves it. */
    private State.Card bound(String number, String status) {
        State.Card c = new State.Card();
        c.id = phone.server.state.newId("CA");
        // Serial numbers follow the list size: the first bound card gets "02", the second "03".
        c.serialNo = "0" + (user.cards.size() + 2);
        c.number = number;
        c.name = "ANN LEE";
        c.expiryMonth = "03";
        // Two-digit expiry year three years ahead, for example "33" when YEAR % 100 is 30.
        c.expiryYear = String.valueOf(YEAR % 100 + 3);
        c.bank = "Harbour Bank";
        c.scheme = "VISA";
        c.type = "DebitCard";
        c.color = "BLUE";
        c.status = status;
        user.cards.add(c);
        return c;
    }

    /**
     * Tab index 2 is the Wallet tab.
     */
    private void wallet() {
        phone.launch();
        TabLayout tabs = phone.view(R.id.tlMenus);
        tabs.getTabAt(2).select();
        phone.settle();
    }

    private void fill(int id, String text) {
        ComplexEditText field = phone.view(id);
        field.getEditText().requestFocus();
        field.setEditText(text);
    }

    /**
     * Each digit d presses the keypad view whose resource name is "v" + d, looked up at run time,
     * so "1234" clicks v1, v2, v3 and v4; it settles once after all presses.
     */
    private void keys(String digits) {
        for (char d : digits.toCharArray()) {
            phone.view(phone.app.getResources().getIdentifier("v" + d, "id", phone.app.getPackageName())).performClick();
        }
        phone.settle();
    }

    private void myCards() {
        wallet();
        phone.tap(R.id.txtCards);
    }

    /**
     * findViewById on the list returns the first matching descendant, which is the badge of the
     * first row.
     */
    private View badgeOfFirstCard() {
        return phone.<View>view(R.id.recyclerView).findViewById(R.id.rlCardActionStatus);
    }

    @Test
    public void addATypedCard() {
        wallet();
        phone.tap(R.id.addCard);
        fill(R.id.cxCardNumber, "4111111111111111");
        fill(R.id.cxCardName, "ANN LEE");
        phone.tap(R.id.cxExpireDate);
        // DatePicker months are zero-based, so 2 is March and is stored as "03"; the year is
        // stored as (YEAR + 2) % 100.
        phone.<DatePicker>view(R.id.datePickerStart).updateDate(YEAR + 2, 2, 1);
        phone.tap(R.id.dialog_ok);
        fill(R.id.cxSecurityCode, "123");
        phone.tap(R.id.btn_go_submit);

        assertNotNull(phone.screen(), phone.fragment(CardVerifyFragment.class));
        State.Card card = user.cards.get(0);
        assertEquals("4111111111111111", card.number);
        assertEquals("03", card.expiryMonth);
        assertEquals(String.valueOf((YEAR + 2) % 100), card.expiryYear);
        assertEquals("created", card.status);
    }

    @Test
    public void addAScannedCard() {
        wallet();
        phone.tap(R.id.addCard);
        phone.tap(R.id.btnScan);
        // Stands in for the card.io result; month 7 must come back zero-padded as "07", and the
        // bank is filled in without being typed.
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5500000000000004", 7, YEAR + 3, null, null, null));
        phone.result(Activity.RESULT_OK, scanned);
        fill(R.id.cxCardName, "ANN LEE");
        fill(R.id.cxSecurityCode, "321");
        phone.tap(R.id.btn_go_submit);

        assertNotNull(phone.screen(), phone.fragment(CardVerifyFragment.class));
        State.Card card = user.cards.get(0);
        assertEquals("5500000000000004", card.number);
        assertEquals("07", card.expiryMonth);
        assertEquals("Southern Credit Union", card.bank);
    }

    @Test
    public void onlyVisaAndMastercardNumbersCanBeSubmitted() {
        wallet();
        phone.tap(R.id.addCard);
        // The number is outside the Visa and Mastercard ranges, so the supported-cards notice
        // shows and submit stays disabled even though the other fields are filled.
        fill(R.id.cxCardNumber, "371449635398431");
        fill(R.id.cxCardName, "ANN LEE");
        fill(R.id.cxSecurityCode, "123");

        assertTrue(phone.texts().contains(phone.app.getString(R.string.card_bind_supported)));
        assertFalse(phone.view(R.id.btn_go_submit).isEnabled());
    }

    @Test
    public void activateACardWithItsCode() {
        State.Card card = bound("4111111111111111", "created");
        myCards();
        // The success text must show before its dialog is dismissed; the code typed is the one
        // held on the card record.
        phone.tap(R.id.tv_activate);
        phone.tap(R.id.btnGetCode);
        assertTrue(phone.texts().contains(phone.app.getString(R.string.card_verify_get_ok)));
        phone.tap(android.R.id.button1);
        keys(card.code);

        assertEquals("active", card.status);
        assertNotNull(phone.screen(), phone.fragment(PayPasswordFragment.class));
    }

    @Test
    public void wrongCodesAreRefusedAndThenLockTheCard() {
        State.Card card = bound("4111111111111111", "created");
        // With the code fixed, 0000, 0001 and 0002 are all wrong: the first sets failed and shows
        // a toast, the third locks the card, and the list badge goes from GONE to VISIBLE.
        card.code = "1234";
        myCards();
        assertEquals(View.GONE, badgeOfFirstCard().getVisibility());
        phone.tap(R.id.tv_activate);
        keys("0000");
        assertEquals("The verification code is incorrect", phone.toast());
        assertEquals("failed", card.status);
        keys("0001");
        keys("0002");

        assertEquals("locked", card.status);
        phone.back();
        assertNotNull(phone.screen(), phone.fragment(MyBankCardFragment.class));
        assertEquals(View.VISIBLE, badgeOfFirstCard().getVisibility());
    }

    @Test
    public void myCardsListsTheCardsAndOpensADetail() {
        // Only the created card counts as waiting for verification; rows show the last three
        // digits.
        bound("4111111111111111", "active");
        bound("5500000000000004", "created");
        wallet();
        assertTrue(phone.texts().contains("1 card(s) to be verified"));
        phone.tap(R.id.txtCards);
        assertTrue(phone.texts().containsAll(Arrays.asList("111", "004")));
        // Child 1 is the created card ending 004, so its detail offers activation.
        phone.<RecyclerView>view(R.id.recyclerView).getChildAt(1).performClick();
        phone.settle();

        assertNotNull(phone.screen(), phone.fragment(CardInfoFragment.class));
        assertTrue(phone.texts().contains("004"));
        assertEquals(View.VISIBLE, phone.view(R.id.tv_activate).getVisibility());
    }

    @Test
    public void removeACardAfterTheIdentityCheck() {
        bound("4111111111111111", "active");
        myCards();
        phone.<RecyclerView>view(R.id.recyclerView).getChildAt(0).performClick();
        phone.settle();
        phone.tap(R.id.txtCmd);
        phone.tap(android.R.id.button1);
        // The identity check takes the code the server last issued for this phone number.
        keys(phone.server.lastCode("0412345678"));

        assertTrue(user.cards.isEmpty());
        assertEquals(phone.app.getString(R.string.card_un_bind_success), phone.toast());
        assertNotNull(phone.screen(), phone.fragment(MyBankCardFragment.class));
    }

    @Test
    public void myCardsTurnedShowOneListAndKeepNoDestroyedScreen() {
        bound("4111111111111111", "active");
        myCards();
        // After recreation exactly one fragment remains, and no activity still tracked in
        // BaseActivity.activityList is destroyed.
        phone.rotate();

        assertEquals(phone.screen(), 1, phone.fragments().size());
        for (Activity a : BaseActivity.activityList) {
            assertFalse(a.isDestroyed());
        }
    }
}
