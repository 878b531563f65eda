package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.fragment.OrderDetailFragment;
import au.com.valbera.customer.fragment.TransactionFragment;
import au.com.valbera.customer.service.RPayFirebaseMessagingService;
import au.com.valbera.customer.util.PermissionUtils;

import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.MerchantDesk;
import standin.Phone;
import standin.State;

/** Transaction history and order details, payment notifications. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    /**
     * Launch is left to the caller, so payments can be recorded first.
     */
    private State.User signedIn() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        State.User ann = phone.savedLogin("0412345678", "secret1");
        ann.balance = new BigDecimal("100.00");
        return ann;
    }

    @Test
    public void historyPagesByMonthFromHomesLatestPaymentAndOpensAnOrder() {
        State.User ann = signedIn();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A 7.00 payment dated a month back, so it belongs to the previous month's page.
        String older = MerchantDesk.paid(phone.server, ann, "M002", "7.00", lastMonth.getTimeInMillis());
        long now = System.currentTimeMillis();
        // Ten payments a millisecond apart, with the 4.50 one last and so the latest: home shows
        // -4.50, and the month's total is 9 × 2.50 + 4.50 = 27.00.
        for (int i = 0; i < 10; i++) {
            MerchantDesk.paid(phone.server, ann, "M001", i == 9 ? "4.50" : "2.50", now - 1000 + i);
        }
        phone.launch();
        assertTrue(phone.texts().toString(), phone.texts().contains("-4.50"));

        phone.tap(R.id.rlLatestMessage);
        assertNotNull(phone.screen(), phone.fragment(TransactionFragment.class));
        RecyclerView list = phone.view(R.id.recyclerView);
        // 11 rows for this month's ten payments; after the pull-up the list holds 13, so last
        // month's single payment adds two rows, and its total reads $7.00.
        assertEquals(11, list.getAdapter().getItemCount());
        assertTrue(phone.texts().contains("Spent $27.00"));

        list.scrollToPosition(10);
        phone.settle(1000).drag(R.id.srTransaction, -400);
        assertEquals(13, list.getAdapter().getItemCount());
        list.scrollToPosition(12);
        phone.settle(1000);
        assertTrue(phone.texts().contains("Spent $7.00"));

        // Position 12 is the older payment; its detail shows the order id, the merchant name and
        // 7.00.
        list.findViewHolderForAdapterPosition(12).itemView.performClick();
        phone.settle();
        assertNotNull(phone.screen(), phone.fragment(OrderDetailFragment.class));
        assertTrue(phone.texts().containsAll(Arrays.asList(older, "Noodle House", "7.00")));
    }

    @Test
    public void recipientPushPostsANotificationWhoseTapOpensTheOrder() {
        State.User ann = signedIn();
        // Bob is added straight into the server state and sends Ann 12.00, so she receives the
        // push as recipient.
        State.User bob = phone.server.state.addUser("61", "0498765432", "bob@mail.example", "secret2", "Bob", "Ray");
        bob.balance = new BigDecimal("50.00");
        String order = MerchantDesk.transfer(phone.server, bob, ann, "12.00");
        phone.launch();
        Events events = new Events();
        EventBus.getDefault().register(events);

        push("recipient", order);
        // A recipient push posts 145 then 144, and one notification on channel 123456.
        assertEquals(Arrays.asList(145, 144), events.seen);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("123456", notification.getChannelId());

        phone.tap(notification);
        assertNotNull(phone.screen(), phone.fragment(OrderDetailFragment.class));
        assertTrue(phone.texts().containsAll(Arrays.asList(order, "12.00")));
    }

    @Test
    public void otherPushesPostOnlyTheirEventAndOtherTypesOpenNoDetail() {
        State.User ann = signedIn();
        String order = MerchantDesk.paid(phone.server, ann, "M001", "3.00", System.currentTimeMillis());
        Events events = new Events();
        EventBus.getDefault().register(events);

        push("payment", order);
        // A payment push posts only 145 and no notification.
        assertEquals(Arrays.asList(145), events.seen);
        assertEquals(0, shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Opening the splash with type notice ends on MainActivity without an order detail.
        phone.open(new Intent(phone.app, SplashActivity.class)
                .putExtra("link", MerchantDesk.orderLink(phone.server, order)).putExtra("type", "notice"));
        assertEquals(MainActivity.class, phone.activity().getClass());
        assertFalse(phone.fragments().toString(), phone.fragment(OrderDetailFragment.class) != null);
    }

    /** A push delivered as Firebase does: data keys plus a notification title and body. */
    private void push(String type, String order) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("link", MerchantDesk.orderLink(phone.server, order));
        data.putString("result", "SUCCESS");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Payment");
        data.putString("gcm.n.body", "Your payment went through");
        // Creates and starts the service through Robolectric, then calls onMessageReceived
        // directly, as an arriving message would.
        Robolectric.setupService(RPayFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The greenrobot EventBus finds the handler by the public onEvent method name; it records each
     * BaseEvent's what in order of arrival.
     */
    public static class Events {
        final List<Integer> seen = new ArrayList<>();

        public void onEvent(BaseEvent e) {
            seen.add(e.what);
        }
    }
}
