/*
 * Exercises the coupon screens reached from the Wallet tab: the Available, Used and Expired tabs,
 * a coupon's detail, using a coupon through the pay code, deleting a coupon by long press, and
 * claiming one in the coupon centre. onWallet boots the phone, signs Ann in with a pay password
 * and a 100.00 balance, and lands on the Wallet tab. Coupons are issued straight into the server
 * state through MerchantDesk, and the assertions read both the screen and Ann's records.
 */
package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.fragment.CouponDetailFragment;
import au.com.valbera.customer.fragment.GenerateQRCodeFragment;
import au.com.valbera.customer.fragment.MyCouponsCenterFragment;
import au.com.valbera.customer.fragment.MyCouponsFragment;
import au.com.valbera.customer.fragment.MyCouponsListFragment;
import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.util.PermissionUtils;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MerchantDesk;
import standin.Phone;
import standin.State;

/** My coupons and the coupon centre. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Phone phone;
    private State.User ann;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Ann, signed in with a pay password and a balance, on her Wallet tab. */
    private void onWallet() {
        // Called first in each test instead of a @Before method; tearDown needs the phone it sets.
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        ann = phone.savedLogin("0412345678", "secret1");
        ann.payPassword = "123456";
        ann.balance = new BigDecimal("100.00");
        phone.launch();
        TabLayout menus = phone.view(R.id.tlMenus);
        menus.getTabAt(2).select();
        phone.settle();
    }

    /**
     * Looks inside the given fragment's own view, so its list is used rather than another
     * recyclerView on the back stack.
     */
    private RecyclerView list(Class<? extends android.support.v4.app.Fragment> type) {
        return phone.fragment(type).getView().findViewById(R.id.recyclerView);
    }

    /**
     * The call returns null for a position that is not bound, so the row must be laid out.
     */
    private View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void myCouponsTabsCountDetailShowsABarcodeUseOpensThePayCodeLongPressDeletes() {
        onWallet();
        // Issue times decide tabs and order: C01 and C03 are available, the used C02 counts as
        // Used, and the C02 issued three days ago is expected under Expired, giving Available(2),
        // Used(1), Expired(1).
        long now = System.currentTimeMillis();
        State.UserCoupon cash = MerchantDesk.coupon(phone.server, ann, "C01", now - 2000);
        State.UserCoupon noodles = MerchantDesk.coupon(phone.server, ann, "C03", now - 1000);
        MerchantDesk.coupon(phone.server, ann, "C02", now).state = "used";
        MerchantDesk.coupon(phone.server, ann, "C02", now - 3 * DAY);

        phone.tap(R.id.txtCoupon);
        assertNotNull(phone.screen(), phone.fragment(MyCouponsFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("Available(2)", "Used(1)", "Expired(1)")));

        RecyclerView available = list(MyCouponsListFragment.class);
        // The newest coupon comes first, so row 0 is C03; its detail hides the use button and
        // shows its number with a barcode.
        row(available, 0).performClick();
        phone.settle();
        assertNotNull(phone.screen(), phone.fragment(CouponDetailFragment.class));
        assertEquals(View.GONE, phone.view(R.id.btnUse).getVisibility());
        assertEquals(noodles.number, ((TextView) phone.view(R.id.txtCouponCode)).getText().toString());
        assertNotNull(((ImageView) phone.view(R.id.ivBarCode)).getDrawable());
        phone.back();

        // Row 1 is C01; its use button opens the pay code, carrying an Action whose obj is that
        // coupon's CouponInfo.
        row(available, 1).findViewById(R.id.btnUse).performClick();
        phone.settle(2000);
        GenerateQRCodeFragment payCode = phone.fragment(GenerateQRCodeFragment.class);
        assertNotNull(phone.screen(), payCode);
        assertEquals(cash.number, ((CouponInfo) ((Action) payCode.getSerializable()).obj).getCouponNumber());
        phone.back();

        // The first menu item deletes the coupon, dropping the count to Available(1).
        row(available, 1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        phone.settle();
        assertFalse(ann.coupons.contains(cash));
        assertTrue(phone.texts().toString(), phone.texts().contains("Available(1)"));
    }

    @Test
    public void aCouponClaimedInTheCentreTakesItsValueOffAPayCodePayment() {
        onWallet();
        // Claims the first coupon in the centre; the dialog's positive button leads to the pay
        // code, which merchant M001 scans for 30.00.
        phone.tap(R.id.txtCoupon).tap(R.id.btnMore);
        RecyclerView centre = list(MyCouponsCenterFragment.class);
        row(centre, 0).findViewById(R.id.btnGet).performClick();
        phone.settle();
        assertEquals(1, ann.coupons.size());
        assertTrue(phone.texts().contains("Coupon received"));

        phone.view(android.R.id.button1).performClick();
        phone.settle(2000);
        TextView code = phone.view(R.id.txtCodeInfo);
        String order = MerchantDesk.scanPayCode(phone.server, "M001", code.getText().toString(), "30.00");
        // Waits up to 10 seconds for a dialog, then enters the pay password 123456.
        phone.settleUntil(() -> phone.screen().endsWith("+ dialog"), 10000);
        for (int key : new int[]{R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6}) {
            phone.view(key).performClick();
        }
        phone.settleUntil(() -> phone.fragment(TransactionDetailFragment.class) != null, 10000);
        assertNotNull(phone.screen(), phone.fragment(TransactionDetailFragment.class));
        assertEquals("SUCCESS", MerchantDesk.orderStatus(phone.server, order));
        // Paying 30.00 from 100.00 would leave 70.00; 75.00 means the coupon took 5.00 off, and
        // the coupon is then marked used.
        assertEquals(new BigDecimal("75.00"), ann.balance);
        assertEquals("used", ann.coupons.get(0).state);
    }

    @Test
    public void deletingTheLastUnusedCouponClearsItsCounts() {
        onWallet();
        // Read while on the wallet, so that the same view can be checked after returning.
        TextView walletCount = phone.view(R.id.txtUnusedCount);
        phone.tap(R.id.txtCoupon).tap(R.id.btnMore);
        row(list(MyCouponsCenterFragment.class), 0).findViewById(R.id.btnGet).performClick();
        // The negative button declines to go on to pay, and back returns to the coupon list.
        phone.settle().tap(android.R.id.button2).back();
        assertEquals("1", walletCount.getText().toString());

        row(list(MyCouponsListFragment.class), 0).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        phone.settle();
        assertTrue(ann.coupons.isEmpty());
        // With no unused coupon left, the wallet count is cleared to empty text rather than 0, and
        // the tab title loses its number.
        assertEquals("", walletCount.getText().toString());
        assertTrue(phone.texts().toString(), phone.texts().contains("Available"));
    }
}
