package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.fragment.TransferConfirmFragment;
import au.com.valbera.customer.fragment.TransferRecordDetailFragment;
import au.com.valbera.customer.util.PermissionUtils;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInServer;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private Phone phone;
    private State.User me;
    private State.User friend;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A later start of a user who added a debit card and set the pay password; a friend holds an account too. */
    private void start() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        me = phone.savedLogin("0412345678", "secret1");
        seed(phone.server.state, me, "100.00");
        friend = phone.server.state.addUser("61", "0498765432", "bo@mail.example", "secret2", "Bo", "Chan");
        seed(phone.server.state, friend, "5.00");
        phone.launch();
    }

    /**
     * Gives the user one active debit card with serial "02", pay password "123456" and a balance.
     * The balance is parsed from text so its scale is kept, e.g. "100.00".
     */
    static void seed(State state, State.User u, String balance) {
        State.Card c = new State.Card();
        c.id = state.newId("CA");
        c.serialNo = "02";
        c.number = "4111111111111111";
        c.name = u.firstName;
        c.bank = "Harbour Bank";
        c.scheme = "VISA";
        c.type = "DebitCard";
        c.logo = "bank-harbour.png";
        c.status = "active";
        u.cards.add(c);
        u.payPassword = "123456";
        u.balance = new BigDecimal(balance);
    }

    static void wallet(Phone phone) {
        TabLayout tabs = phone.view(R.id.tlMenus);
        // Selects the third tab of the menu and settles so the wallet screen is laid out before
        // the next tap.
        tabs.getTabAt(2).select();
        phone.settle();
    }

    /** Taps the row of a list on screen that shows this text. */
    static void tapRow(Phone phone, String text) {
        // Searches the whole window's view tree for a TextView whose text equals the given text
        // exactly.
        View v = find(phone.activity().getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " on " + phone.screen(), v);
        // Climbs from the matched text to the view directly under a list, which is the row. If no
        // RecyclerView or AdapterView is an ancestor, the cast fails once it reaches a parent that
        // is not a View.
        while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        ViewParent list = v.getParent();
        // An AdapterView row must go through performItemClick with its position and id so the
        // list's item listener fires. A RecyclerView row carries its own click listener, so
        // performClick is enough.
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            int at = a.getPositionForView(v);
            a.performItemClick(v, at, a.getItemIdAtPosition(at));
        } else {
            v.performClick();
        }
        phone.settle();
    }

    private static View find(View v, String text) {
        // Depth-first in child order, so the first match found wins when the same text appears
        // twice.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Pays the order in the open payment dialog with the pay password. */
    static void payWithPassword(Phone phone, String password) {
        // Taps the password confirm button, then types the password digits on the keypad that
        // opens.
        phone.tap(R.id.btn_password_confirm).keys(password);
    }

    private static boolean same(String amount, BigDecimal value) {
        // compareTo ignores scale, so "87.50" matches 87.5; BigDecimal.equals would not.
        return new BigDecimal(amount).compareTo(value) == 0;
    }

    @Test
    public void transferToAnAccountByPhoneNumber() {
        start();
        wallet(phone);
        phone.tap(R.id.tvTransfer).tap(R.id.llTransfer2Account);
        phone.type(R.id.cxPhoneNumber, "0498765432").tap(R.id.btnNext);
        phone.keys("12.5").type(R.id.edtRemark, "lunch").tap(R.id.btnPay);
        payWithPassword(phone, "123456");

        assertNotNull(phone.screen(), phone.fragment(TransactionDetailFragment.class));
        // 100.00 − 12.5 = 87.50 for the sender and 5.00 + 12.5 = 17.50 for the friend: the full
        // amount moves with no fee.
        assertTrue(same("87.50", me.balance));
        assertTrue(same("17.50", friend.balance));
    }

    /** The device's contacts as Android's contacts provider gives them: id, name, number, email. */
    public static class Contacts extends ContentProvider {
        /**
         * Bo Chan has no email and his number is the friend's, with spaces. Cy Dunn has an email
         * but his number belongs to no user.
         */
        static final String[][] PEOPLE = {{"1", "Bo Chan", "0498 765 432", null}, {"2", "Cy Dunn", "0411 222 333", "cy@mail.example"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                // Every path without "emails" returns a row per person: id, id, name, number,
                // name. MatrixCursor.addRow requires the array length to equal the projection's
                // column count, so the caller must ask for exactly five columns.
                if (!uri.getPath().contains("emails")) {
                    c.addRow(new Object[]{p[0], p[0], p[1], p[2], p[1]});
                } else if (p[3] != null && p[0].equals(args[0])) {
                    c.addRow(new Object[]{p[3]});
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void transferToAPhoneContactOrInviteOneWithoutAnAccount() {
        // The provider is set up before start so that it is in place when the app first queries
        // contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        wallet(phone);
        phone.tap(R.id.tvTransfer).tap(R.id.llTransfer2Friend);

        // Cy has no account, so tapping him offers an invite. The positive button fires an intent
        // whose EXTRA_INTENT is a mailto to Cy's address, read from the last activity the device
        // started.
        tapRow(phone, "Cy Dunn");
        phone.tap(android.R.id.button1);
        assertEquals("mailto:cy@mail.example",
                phone.deviceActivities.get(phone.deviceActivities.size() - 1).<android.content.Intent>getParcelableExtra(
                        android.content.Intent.EXTRA_INTENT).getDataString());

        // Bo's number matches the friend's account, so the confirm screen opens: 100.00 − 3 =
        // 97.00 and 5.00 + 3 = 8.00.
        tapRow(phone, "Bo Chan");
        assertNotNull(phone.screen(), phone.fragment(TransferConfirmFragment.class));
        phone.keys("3").tap(R.id.btnPay);
        payWithPassword(phone, "123456");
        assertTrue(same("97.00", me.balance));
        assertTrue(same("8.00", friend.balance));

        // Three back presses return to the screen with the contact list; Bo's row there must show
        // his number with only the first three and last three digits kept.
        phone.back().back().back();
        tapRow(phone, "Bo Chan");
        assertTrue(phone.texts().contains("049****432"));
    }

    /** A transfer the stand-in settled earlier between two users. */
    private void settled(State.User from, State.User to, String amount, String remark, long at) {
        State.Order o = new State.Order();
        o.id = phone.server.state.newId("O");
        o.kind = "transfer";
        o.userId = from.id;
        o.toUserId = to.id;
        o.amount = new BigDecimal(amount);
        o.title = "Transfer to " + to.firstName + " " + to.lastName;
        o.remark = remark;
        o.status = "TRANSFER_SUCCESS";
        o.createTime = at;
        synchronized (phone.server.state) {
            phone.server.state.orders.put(o.id, o);
        }
        from.contacts.put(to.id, at);
        to.contacts.put(from.id, at);
    }

    @Test
    public void transferRecordsWithAFriendFilteredAndInDetail() {
        start();
        long now = System.currentTimeMillis();
        // From the sender's side the list must show the outgoing 10.00 as "-10.00" and the
        // incoming 4.00 as "+4.00".
        settled(me, friend, "10.00", "rent", now - 2000);
        settled(friend, me, "4.00", "coffee", now - 1000);
        wallet(phone);
        phone.tap(R.id.tvTransfer);
        tapRow(phone, "Bo Chan");
        phone.tap(R.id.txtCmd);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.Arrays.asList("-10.00", "+4.00")));

        // The incomes filter must drop the outgoing transfer, leaving the "+4.00" row to open in
        // detail.
        phone.tap(R.id.txtBillType).tap(R.id.layout_select_incomes);
        assertFalse(phone.texts().contains("-10.00"));
        tapRow(phone, "+4.00");
        assertNotNull(phone.screen(), phone.fragment(TransferRecordDetailFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().contains("coffee"));
    }

    @Test
    public void transferRecipientAmountAndPasswordRules() {
        start();
        wallet(phone);
        phone.tap(R.id.tvTransfer).tap(R.id.llTransfer2Account);
        phone.type(R.id.cxPhoneNumber, "0412345678").tap(R.id.btnNext);
        // The user's own number is refused with the self-transfer error; an unknown number gives
        // the no-account error, whose dialog the positive button closes.
        assertTrue(phone.texts().contains(phone.app.getString(R.string.transfer_to_self_error)));
        phone.type(R.id.cxPhoneNumber, "0400000000").tap(R.id.btnNext);
        assertTrue(phone.texts().contains(phone.app.getString(R.string.transfer_to_friend_account_error)));
        phone.tap(android.R.id.button1);

        // Keypad trace: "0" leaves Pay disabled; ".5." gives "0.5" and the second dot is refused
        // with payment_input_error; "55" gives "0.55" and a third decimal is refused with
        // payment_input_max_digits, so the field reads "0.55".
        phone.type(R.id.cxPhoneNumber, "0498765432").tap(R.id.btnNext).keys("0");
        assertFalse(phone.view(R.id.btnPay).isEnabled());
        phone.keys(".5.");
        assertEquals(phone.app.getString(R.string.payment_input_error), phone.toast());
        phone.keys("55");
        assertEquals(phone.app.getString(R.string.payment_input_max_digits), phone.toast());
        assertEquals("0.55", ((TextView) phone.view(R.id.edtMoney)).getText().toString());

        phone.tap(R.id.btnPay);
        // A wrong pay password shows the server's message as a toast and leaves the 100.00 balance
        // untouched.
        payWithPassword(phone, "654321");
        assertEquals("Incorrect payment password", phone.toast());
        assertTrue(same("100.00", me.balance));
    }

    @Test
    public void aFailedFilterReloadOfTheRecordsClosesItsDialogAndTheTitleNamesTheListShown() {
        start();
        settled(friend, me, "4.00", "coffee", System.currentTimeMillis());
        wallet(phone);
        phone.tap(R.id.tvTransfer);
        tapRow(phone, "Bo Chan");
        phone.tap(R.id.txtCmd);
        // The path is matched as a regular expression, so every friend's transfer list fails.
        failedFilter(phone, "/customer/v1/transfers/with/.*", R.id.txtBillType, R.id.layout_select_expenses);
    }

    @Test
    public void payBeforeTheBalanceAccountLoadedMakesNoOrder() {
        start();
        // The balance call always fails, so the balance account never loads before Pay is tapped.
        busy(phone, "GET", "/customer/v1/balance");
        // Opens the amount screen directly in GenericActivity, passing the friend's id and mobile
        // as JSON in arg3.
        Action friendAmount = new Action(82);
        friendAmount.arg3 = "{\"userId\":\"" + friend.id + "\",\"accountMobile\":\"0498765432\"}";
        phone.activity().startActivity(new Intent(phone.activity(), GenericActivity.class).putExtra("EXTRA_ACTION", friendAmount));
        phone.settle().keys("3").tap(R.id.btnPay);
        // No payment dialog may open, and the friend's balance must stay 5.00, so no order was
        // made.
        assertNull(phone.screen(), phone.dialog());
        assertTrue(same("5.00", friend.balance));
    }

    /** The server answers every call of this method and path with an error. */
    static void busy(Phone phone, String method, String path) {
        phone.server.override(method, path, req -> {
            throw new StandInServer.Fail(500, "500", "Server busy");
        });
    }

    /** A filter picked on a list whose reload fails: its dialog closes, the error shows and the title names the list shown. */
    static void failedFilter(Phone phone, String path, int filters, int filter) {
        busy(phone, "GET", path);
        phone.tap(filters).tap(filter);
        assertNull(phone.screen(), phone.dialog());
        assertEquals("Server busy", phone.toast());
        // After the failed reload the title must name the full wallet record list, not the filter
        // that was picked.
        assertEquals(phone.app.getString(R.string.my_wallet_record), ((TextView) phone.view(R.id.txtFilterTitle)).getText().toString());
    }
}
