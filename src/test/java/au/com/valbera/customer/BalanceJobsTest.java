/*
 * Robolectric end-to-end tests of the balance: top ups with a gift card or by amount, its
 * transaction list with paging, filtering and detail, the debit card check on gift card top ups,
 * and how failed or slow server calls are handled. Each test calls start itself, uses
 * TransferJobsTest's helpers to seed, tap rows, pay with a password and provoke failures, then
 * checks the balance on the server, the fragment shown or the texts on screen.
 */
package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.fragment.BalanceTranDetailFragment;
import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.fragment.TransferFragment;
import au.com.valbera.customer.util.PermissionUtils;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class BalanceJobsTest {
    private Phone phone;
    private State.User me;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A later start of a user with a debit card, a pay password and $100.00 on the balance, on the Wallet tab. */
    private void start() {
        // Each test calls this itself instead of a @Before method, and tearDown stops the phone it
        // made.
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        me = phone.savedLogin("0412345678", "secret1");
        TransferJobsTest.seed(phone.server.state, me, "100.00");
    }

    private void wallet() {
        phone.launch();
        TransferJobsTest.wallet(phone);
    }

    /**
     * Counts the adapter's items, so rows loaded but off screen are included.
     */
    private int rows() {
        RecyclerView list = phone.view(R.id.recyclerView);
        return list.getAdapter().getItemCount();
    }

    /** The user pulls the list up past its end. */
    private void pullUp(SmartRefreshLayout list) {
        // One gesture at x = 10 from y = 800 to y = 0, all stamped with the same time, drags the
        // list upward past its end so the next page loads.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 800}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        phone.settle();
    }

    @Test
    public void topUpWithAGiftCardAndSeeTheGiftCardRecords() {
        start();
        wallet();
        phone.tap(R.id.tvRecharge);
        TransferJobsTest.tapRow(phone, "$50");
        TransferJobsTest.payWithPassword(phone, "123456");

        assertNotNull(phone.screen(), phone.fragment(TransactionDetailFragment.class));
        // $50 on top of the seeded 100.00 gives 150.00; compareTo ignores scale, so 150 and 150.00
        // both pass.
        assertEquals(0, new BigDecimal("150.00").compareTo(me.balance));
        phone.back().tap(R.id.txtCmd);
        // txtCmd opens the gift card records, which must list the 50 just bought; the texts are
        // the failure message.
        assertTrue(phone.texts().toString(), phone.texts().contains("50"));
    }

    @Test
    public void topUpTheBalanceByAmount() {
        start();
        wallet();
        Intent open = new Intent(phone.activity(), GenericActivity.class);
        // The screen opened by Action(56) takes 20 as the amount and is paid with the password, so
        // 100.00 becomes 120.00.
        phone.activity().startActivity(open.putExtra("EXTRA_ACTION", new Action(56)));
        phone.settle().keys("20").tap(R.id.btnPay);
        TransferJobsTest.payWithPassword(phone, "123456");

        assertNotNull(phone.screen(), phone.fragment(TransactionDetailFragment.class));
        assertEquals(0, new BigDecimal("120.00").compareTo(me.balance));
    }

    @Test
    public void theBalanceAndItsTransactionsFilteredPagedAndInDetail() {
        start();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            State.BalanceTx t = new State.BalanceTx();
            t.id = phone.server.state.newId("BT");
            // Twelve transactions: the first, a -5.00 payment with a remark, is the oldest at 12
            // minutes before now; the rest are 1.00 top ups a minute apart. Adding each at index 0
            // leaves the newest first.
            t.amount = new BigDecimal(i == 0 ? "-5.00" : "1.00");
            t.title = i == 0 ? "Harbour Cafe" : "Top up";
            t.type = i == 0 ? "Payment" : "Top up";
            t.flow = i == 0 ? "outflow" : "inflow";
            t.payMethod = "Balance";
            t.postBalance = new BigDecimal(89 + i);
            t.remark = i == 0 ? "lunch" : null;
            t.createTime = now - 60000 * (12 - i);
            me.balanceTxs.add(0, t);
        }
        wallet();
        // The shown balance is the seeded 100.00, not a sum of these transactions.
        assertEquals("100.00", ((TextView) phone.view(R.id.tv_balance)).getText().toString());

        phone.tap(R.id.flBalance);
        // The first page holds 10 rows; pulling up loads the remaining 2.
        assertEquals(10, rows());
        pullUp(phone.view(R.id.srTransaction));
        assertEquals(12, rows());

        phone.tap(R.id.ivFilter).tap(R.id.tv_Recharge);
        // Choosing tv_Recharge in the filter leaves one row, the -5.00 payment, whose detail
        // screen shows its remark.
        assertEquals(1, rows());
        TransferJobsTest.tapRow(phone, "-5.00");
        assertNotNull(phone.screen(), phone.fragment(BalanceTranDetailFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().contains("lunch"));
    }

    @Test
    public void giftCardTopUpNeedsAnActivatedDebitCardWhereATransferDoesNot() {
        start();
        // With the first card a credit card, the top up shows the payment_need_debit_card message;
        // dismissing it with button2 still lets a transfer open.
        me.cards.get(0).type = "CreditCard";
        wallet();
        phone.tap(R.id.tvRecharge);
        assertTrue(phone.texts().contains(phone.app.getString(R.string.payment_need_debit_card)));
        phone.tap(android.R.id.button2).tap(R.id.tvTransfer);
        assertNotNull(phone.screen(), phone.fragment(TransferFragment.class));
    }

    @Test
    public void aFailedFilterReloadClosesItsDialogAndTheTitleNamesTheListShown() {
        start();
        wallet();
        phone.tap(R.id.flBalance);
        TransferJobsTest.failedFilter(phone, "/customer/v1/balance/transactions", R.id.ivFilter, R.id.tv_Recharge);
    }

    @Test
    public void pullingTheTransactionsOfAnAccountThatFailedToLoadEndsTheRefresh() {
        start();
        // TransferJobsTest.busy is applied to the balance GET before launch; dragging the
        // transactions list down 400 must not leave the header in its refreshing state.
        TransferJobsTest.busy(phone, "GET", "/customer/v1/balance");
        phone.launch();
        phone.activity().startActivity(new Intent(phone.activity(), GenericActivity.class).putExtra("EXTRA_ACTION", new Action(57, 1)));
        phone.settle().drag(R.id.srTransaction, 400);
        assertFalse(phone.texts().toString(), phone.texts().contains(ClassicsHeader.REFRESH_HEADER_REFRESHING));
    }

    @Test
    public void leavingTheTopUpWhileItsOrderIsMadeOpensNoPayment() {
        start();
        wallet();
        phone.activity().startActivity(new Intent(phone.activity(), GenericActivity.class).putExtra("EXTRA_ACTION", new Action(56)));
        phone.settle().keys("20");
        // The order request now takes 500 ms, so back is pressed while it is still pending; the
        // app must be back on MainActivity with no dialog open.
        phone.server.override("POST", "/customer/v1/balance/top-ups", req -> {
            Thread.sleep(500);
            return null;
        });
        phone.view(R.id.btnPay).performClick();
        phone.back();
        assertEquals(MainActivity.class, phone.activity().getClass());
        assertNull(phone.screen(), phone.dialog());
    }
}
