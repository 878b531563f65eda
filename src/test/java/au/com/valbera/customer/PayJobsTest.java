package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.fragment.CustomH5Fragment;
import au.com.valbera.customer.fragment.GenerateQRCodeFragment;
import au.com.valbera.customer.fragment.PayCollectFragment;
import au.com.valbera.customer.fragment.PayConfirmFragment;
import au.com.valbera.customer.fragment.PayNfcFragment;
import au.com.valbera.customer.fragment.QRCodeErrorFragment;
import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.service.RPayFirebaseMessagingService;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.Utils;

import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.MerchantDesk;
import standin.Phone;
import standin.StandInServer;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * Seven-byte application ID written as 14 hex digits; select places it after the length byte
     * 07 of a SELECT command, and otherApdusGetTheirStatusWords varies it to check refusals.
     */
    private static final String AID = "A0000002471001";
    /**
     * Set by seed and read by every helper; it stays null in tests that only send APDUs.
     */
    private Phone phone;
    private State.User user;

    /** A later start with a saved login; the user set a pay password and has money on the balance. */
    private void start() {
        seed();
        phone.launch();
    }

    /**
     * Boots with the required permissions already granted and a saved login, so launch skips the
     * login screen; seed does not launch, so a test can change the user before the app starts.
     */
    private void seed() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        user = phone.savedLogin("0412345678", "secret1");
        user.payPassword = "123456";
        user.balance = new BigDecimal("100.00");
    }

    @After
    public void tearDown() {
        // otherApdusGetTheirStatusWords never calls seed, so phone can be null here.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void payCodeIsScannedAndPaidWithThePayPassword() {
        start();
        phone.tap(R.id.rlPay);
        Rect barCode = new Rect();
        // getGlobalVisibleRect returns false for a view that is off screen, and the height check
        // rejects a view laid out with zero height, so together they show the bar code is drawn.
        assertTrue(phone.view(R.id.ivBarCode).getGlobalVisibleRect(barCode) && barCode.height() > 0);
        String code = payCode();
        assertEquals(20, code.length());

        // The merchant charges 12.50 against the shown code and the app asks for the pay password;
        // 100.00 − 12.50 leaves 87.50.
        String order = MerchantDesk.scanPayCode(phone.server, "M001", code, "12.50");
        keys(R.string.payment_password, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals("SUCCESS", MerchantDesk.orderStatus(phone.server, order));
        assertEquals(new BigDecimal("87.50"), user.balance);

        // a used code is not shown again, and the merchant can't take it twice
        phone.back().tap(R.id.rlPay);
        assertNotEquals(code, payCode());
        try {
            MerchantDesk.scanPayCode(phone.server, "M001", code, "12.50");
            fail("a used pay code was taken again");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void payCodeWithACouponChargesLessAndAWrongPayPasswordIsRefused() {
        start();
        State.UserCoupon coupon = new State.UserCoupon();
        coupon.number = "CN1";
        // Takes the first coupon offer from the server's seed data, so the discount checked below
        // comes from that offer.
        coupon.offer = phone.server.state.seed.getAsJsonArray("coupons").get(0).getAsJsonObject();
        coupon.receiveTime = System.currentTimeMillis();
        user.coupons.add(coupon);
        // Tab 2 holds the coupons; choosing Use applies the coupon before the merchant scans.
        tab(2).tap(R.id.txtCoupon).tap(R.id.btnUse);

        String order = MerchantDesk.scanPayCode(phone.server, "M001", payCode(), "30.00");
        // 111111 differs from the set password 123456, so the payment must be refused.
        keys(R.string.payment_password, "111111");
        assertEquals("Incorrect payment password", phone.toast());
        // The 5.00 discount is recorded on the 30.00 order even though payment fails, while the
        // status stays PREPAY and the balance is untouched.
        assertEquals(new BigDecimal("5.00"), phone.server.state.orders.get(order).platformDiscount);
        assertEquals("PREPAY", MerchantDesk.orderStatus(phone.server, order));
        assertEquals(new BigDecimal("100.00"), user.balance);
    }

    @Test
    public void payCodeIsPaidWithAFingerprint() {
        start();
        user.fingerprint = true;
        phone.tap(R.id.rlPay);
        // With fingerprint on and the shadow sensor reporting hardware and one enrolled finger,
        // the app offers a fingerprint dialog instead of the keypad; the test waits for that
        // dialog before the sensor succeeds.
        ShadowFingerprintManager sensor = Shadow.extract(phone.activity().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        String order = MerchantDesk.scanPayCode(phone.server, "M001", payCode(), "5.00");
        until(() -> phone.screen().endsWith("+ dialog"));
        sensor.authenticationSucceeds();
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals("SUCCESS", MerchantDesk.orderStatus(phone.server, order));
    }

    @Test
    public void payCodeIsRenewedEachMinuteAndAFailedPaymentStaysShown() throws Exception {
        start();
        phone.tap(R.id.rlPay);
        // Two rounds check that the code changes at each renewal, not only at the first.
        for (int minute = 1; minute <= 2; minute++) {
            String code = payCode();
            // the code is made from the wall clock's second, the renewal is timed by the main looper's clock
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertNotEquals("minute " + minute, code, payCode());
        }

        // After the renewals, the GET of this order is made to fail through TransferJobsTest.busy,
        // and the test waits until the failure text is on screen.
        String order = MerchantDesk.scanPayCode(phone.server, "M001", payCode(), "12.50");
        TransferJobsTest.busy(phone, "GET", ".*/orders/" + order);
        keys(R.string.payment_password, "123456");
        until(() -> phone.texts().contains("Server busy"));
    }

    @Test
    public void payDialogsStayShownWhenThePhoneIsTurned() throws Exception {
        start();
        // ivPayMethod opens the method chooser; rotate recreates the activity, and the chooser's
        // title must still show.
        phone.tap(R.id.rlPay).tap(R.id.ivPayMethod);
        assertTrue(phone.rotate().texts().contains(phone.app.getString(R.string.payment_choose_method)));

        // Two backs close the chooser and the pay code screen before scanning.
        phone.back().back();
        scan(MerchantDesk.orderCode(phone.server, "M002", "20.00"));
        // The order confirm screen must keep the amount 20.00 after rotating.
        assertTrue(phone.rotate().texts().contains("20.00"));
    }

    @Test
    public void scanErrorScreenCopiesTheText() throws Exception {
        start();
        // Text that is no link the app routes leads to the error screen, which shows the raw text.
        scan("hello there");
        assertNotNull(phone.screen(), phone.fragment(QRCodeErrorFragment.class));
        assertTrue(phone.texts().contains("hello there"));

        phone.tap(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clipboard.getText().toString());
        assertEquals(phone.app.getString(R.string.copy_content), phone.toast());
    }

    @Test
    public void scannedCollectCodeIsPaidWithATypedAmount() throws Exception {
        start();
        // A collect code names only the merchant M001, so its screen shows the merchant's name and
        // asks for an amount.
        scan(MerchantDesk.collectCode(phone.server, "M001"));
        assertNotNull(phone.screen(), phone.fragment(PayCollectFragment.class));
        assertTrue(phone.texts().contains("Harbour Cafe"));

        // Title 0 skips the wait; 12.5 is charged, leaving 87.50 of 100.00.
        keys(0, "12.5");
        phone.tap(R.id.btnPay).tap(R.id.btn_password_confirm);
        keys(0, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals(new BigDecimal("87.50"), user.balance);
    }

    @Test
    public void amountOnAMerchantsPageTakesOneDotTwoDecimalsAndMoreThanZero() {
        seed();
        // declined is set before launch, so the refusal at the end comes from this flag once the
        // amount passes its rules.
        user.declined = true;
        phone.launch();
        tapText("Harbour Cafe").tap(R.id.llPayment);
        assertNotNull(phone.screen(), phone.fragment(PayCollectFragment.class));

        // Trace of the amount box: 0.00 is not more than zero, so Pay is disabled; a third decimal
        // digit 1 is refused with the max-digits toast; a second dot is refused as an input error;
        // two deletes turn 0.00 into 0. and 5 makes 0.5.
        keys(0, "0.00");
        assertFalse(phone.view(R.id.btnPay).isEnabled());
        keys(0, "1");
        assertEquals(phone.app.getString(R.string.payment_input_max_digits), phone.toast());
        keys(0, ".");
        assertEquals(phone.app.getString(R.string.payment_input_error), phone.toast());
        keys(0, "\b\b5");
        assertEquals("0.5", ((TextView) phone.view(R.id.edtMoney)).getText().toString());
        phone.tap(R.id.btnPay);
        assertEquals(phone.app.getString(R.string.payment_account_restricted), phone.toast());
    }

    @Test
    public void scannedOrderCodeIsPaid() throws Exception {
        start();
        String code = MerchantDesk.orderCode(phone.server, "M002", "20.00");
        scan(code);
        phone.tap(R.id.btn_password_confirm);
        keys(0, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        // 100.00 − 20.00 leaves 80.00 once the password confirms the scanned order.
        assertEquals(new BigDecimal("80.00"), user.balance);
    }

    @Test
    public void orderCodeWithoutAFingerprintSensorStaysOnTheOrderUntilThePassword() throws Exception {
        start();
        user.fingerprint = true;
        scan(MerchantDesk.orderCode(phone.server, "M002", "20.00"));
        // user.fingerprint is on but the shadow sensor was given no hardware, so the app reports
        // no fingerprint support.
        assertEquals(phone.app.getString(R.string.my_settings_finger_support_fail), phone.toast());
        // Closing the keypad must return to the order rather than leave it; the test then confirms
        // again with the password.
        phone.tap(R.id.btn_password_confirm).tap(R.id.layoutClose);
        assertTrue(phone.view(R.id.btn_password_confirm).isShown());
        phone.tap(R.id.btn_password_confirm);
        keys(0, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
    }

    @Test
    public void orderCodesResultClosedAtOnceOpensNothingMore() throws Exception {
        start();
        String code = MerchantDesk.orderCode(phone.server, "M002", "20.00");
        // The order ID is the last path segment of the code's link.
        String order = code.substring(code.lastIndexOf('/') + 1);
        // The status poll keeps answering PAYING, so only the push below reports the result.
        phone.server.override("GET", ".*/orders/" + order, req -> StandInServer.obj("order_id", order, "status", "PAYING"));
        scan(code);
        phone.tap(R.id.btn_password_confirm);
        keys(0, "123456");
        Bundle push = new Bundle();
        push.putString("orderId", order);
        push.putString("result", "success");
        // Delivers the push as a Firebase message whose data holds the order ID and result.
        Robolectric.setupService(RPayFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // Closing the result at once must leave the app on MainActivity with no further screen.
        phone.tap(R.id.layoutClose);
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void payScreensLeftBeforeTheirCallAnswersCloseQuietly() throws Exception {
        seed();
        // the account can't be had at the start, nor later
        phone.server.override("GET", ".*/account", req -> {
            Thread.sleep(1500);
            throw new StandInServer.Fail(500, "500", "Server busy");
        });
        // The order code's POST is also delayed, so the confirm screen is still waiting when it is
        // left.
        phone.server.override("POST", ".*/ordercodes/.*", req -> {
            Thread.sleep(1500);
            return null;
        });
        phone.launch();
        // leave goes back as soon as each screen appears, before the delayed calls answer; both
        // screens must close without taking the app off MainActivity.
        leave(MerchantDesk.orderCode(phone.server, "M002", "20.00"), PayConfirmFragment.class);
        leave(MerchantDesk.collectCode(phone.server, "M001"), PayCollectFragment.class);
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void nfcPaymentShowsAFailedRiskCheckAndAnEarlyConfirmWaitsForTheOrder() {
        start();
        // The POST to pay fails as busy, so the first NFC order ends on the Server busy text.
        TransferJobsTest.busy(phone, "POST", ".*/pay");
        apdu(select(MerchantDesk.nfcOrder(phone.server, "M001", "15.00")));
        assertTrue(phone.settle().texts().contains("Server busy"));

        phone.back();
        String order = MerchantDesk.nfcOrder(phone.server, "M001", "15.00");
        // For the second order the status GET is delayed 1.5 s and then fails, so a confirm tapped
        // before it answers must wait for it and show its error.
        phone.server.override("GET", ".*/orders/" + order.substring(order.lastIndexOf('/') + 1), req -> {
            Thread.sleep(1500);
            throw new StandInServer.Fail(500, "500", "Order not found");
        });
        apdu(select(order));
        // settleUntil waits up to 10000 for the NFC screen, then the password dialog is cancelled
        // so the confirm button can be tapped early.
        phone.settleUntil(() -> phone.fragment(PayNfcFragment.class) != null, 10000).dialog().cancel();
        assertTrue(phone.tap(R.id.btnConfirmPay).texts().contains("Order not found"));
    }

    @Test
    public void nfcTerminalsOrderIsPaid() {
        start();
        String order = MerchantDesk.nfcOrder(phone.server, "M001", "15.00");
        // The same SELECT that select builds, spelled out: CLA 00, INS A4, P1 04, P2 00, length
        // 07, the AID, then the order's URL in ASCII hex; 9000 is the success status word.
        byte[] answer = apdu("00A40400" + "07" + AID + Utils.toHex(order.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("9000", Utils.toHex(answer).toUpperCase());

        phone.settle();
        assertNotNull(phone.screen(), phone.fragment(PayNfcFragment.class));
        keys(R.string.payment_password, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        // 100.00 − 15.00 leaves 85.00.
        assertEquals(new BigDecimal("85.00"), user.balance);
    }

    @Test
    public void otherApdusGetTheirStatusWords() {
        // No phone is started; the service answers from the command bytes alone. A command cut
        // after P1 gives 6F00, class byte 80 gives 6E00, instruction B0 gives 6D00, and a SELECT
        // whose AID is shorter or differs in its last digit gives 6F00.
        assertEquals("6F00", Utils.toHex(apdu("00A404")).toUpperCase());
        assertEquals("6E00", Utils.toHex(apdu("80A4040007" + AID)).toUpperCase());
        assertEquals("6D00", Utils.toHex(apdu("00B0040007" + AID)).toUpperCase());
        assertEquals("6F00", Utils.toHex(apdu("00A4040007A00000")).toUpperCase());
        assertEquals("6F00", Utils.toHex(apdu("00A4040007A0000002471002")).toUpperCase());
    }

    @Test
    public void webPagesPayCallIsPaidAndAnswered() {
        ShadowWebView page = webPage();
        String order = MerchantDesk.webOrder(phone.server, "M003", "9.90");
        // Callback ID 7 is echoed in the answer the app evaluates in the page.
        pay(page, order, 7).tap(R.id.btn_password_confirm);
        keys(0, "123456");
        until(() -> page.getLastEvaluatedJavascript() != null);
        assertEquals("window.ValbeRa.receive({\"callbackId\":7,\"data\":\"success\"})", page.getLastEvaluatedJavascript());
        assertEquals("SUCCESS", MerchantDesk.orderStatus(phone.server, order));
    }

    @Test
    public void webPagesBadCallsAreDroppedOrRefusedAndACancelIsAnswered() {
        ShadowWebView page = webPage();
        ((CustomH5Fragment.CustomWebActionEvent) page.getJavascriptInterface("valbera")).send("{\"method\":\"pay\"");
        assertFalse(phone.settle().screen().endsWith("+ dialog"));
        // O404 is no order on the server, so the app refuses it with a toast.
        pay(page, "O404", 8);
        assertEquals("This order was not found", phone.toast());

        String order = MerchantDesk.webOrder(phone.server, "M003", "9.90");
        // Closing the keypad answers the page with cancelled and leaves the order PREPAY.
        pay(page, order, 9).tap(R.id.layoutClose);
        until(() -> page.getLastEvaluatedJavascript() != null);
        assertEquals("window.ValbeRa.receive({\"callbackId\":9,\"data\":\"cancelled\"})", page.getLastEvaluatedJavascript());
        assertEquals("PREPAY", MerchantDesk.orderStatus(phone.server, order));
    }

    @Test
    public void webPagesLinksToOtherSitesOpenOutsideIt() {
        ShadowWebView page = webPage();
        WebView view = phone.view(R.id.customWebView);
        // Links are handed to the WebViewClient directly: a link on the app's own static site
        // loads in the page, while another site's link starts an outside activity, the last one
        // recorded in deviceActivities.
        view.getWebViewClient().shouldOverrideUrlLoading(view, "https://static.walletapp.example/fees.html");
        view.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/offer.html");
        phone.settle();
        assertEquals("https://static.walletapp.example/fees.html", page.getLastLoadedUrl());
        assertEquals("https://other.example/offer.html", phone.deviceActivities.get(phone.deviceActivities.size() - 1).getDataString());
    }

    @Test
    public void webPagesPayCallIsAnsweredByAPushThatComesBeforeTheStatus() {
        ShadowWebView page = webPage();
        String order = MerchantDesk.webOrder(phone.server, "M003", "9.90");
        pay(page, order, 10).tap(R.id.btn_password_confirm);
        // the push service posts the result on its own thread while the status call is on its way; that call then fails
        phone.server.override("GET", ".*/orders/" + order, req -> {
            // The push is a BaseEvent posted on EventBus carrying the order ID, result and link;
            // the status call then fails after 1 s, so success can only come from this push.
            BaseEvent push = new BaseEvent(145);
            push.map = Map.of("orderId", order, "result", "success", "link", MerchantDesk.orderLink(phone.server, order));
            EventBus.getDefault().post(push);
            Thread.sleep(1000);
            throw new StandInServer.Fail(500, "500", "Server busy");
        });
        keys(0, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals("window.ValbeRa.receive({\"callbackId\":10,\"data\":\"success\"})", page.getLastEvaluatedJavascript());
    }

    /** A page opened in the app (Me, How it works): the WebView that runs it. */
    private ShadowWebView webPage() {
        start();
        // Tab 3 is Me; How it works opens the CustomH5Fragment whose WebView carries the valbera
        // interface.
        tab(3).tap(R.id.rlHowItWorks);
        return shadowOf((WebView) phone.fragment(CustomH5Fragment.class).getView().findViewById(R.id.customWebView));
    }

    /** The page's script calls valbera.send for its order. */
    private Phone pay(ShadowWebView page, String order, int callbackId) {
        ((CustomH5Fragment.CustomWebActionEvent) page.getJavascriptInterface("valbera")).send("{\"method\":\"pay\",\"data\":"
                + "\"{\\\"rpay_order_id\\\":\\\"" + order + "\\\"}\",\"callbackId\":" + callbackId + "}");
        // Example: order O1 with callback 7 sends
        // {"method":"pay","data":"{\"rpay_order_id\":\"O1\"}","callbackId":7}; data is a JSON
        // string holding JSON, hence the doubled escapes. Settling lets the dialog open before the
        // caller taps.
        return phone.settle();
    }

    /** A terminal's SELECT of the app's AID with the order's URL. */
    private String select(String order) {
        // The length byte 07 counts only the AID; the order's URL bytes follow it as ASCII hex.
        return "00A40400" + "07" + AID + Utils.toHex(order.getBytes(StandardCharsets.US_ASCII));
    }

    private byte[] apdu(String hex) {
        // A new service is built and created for every command, so no instance state carries over
        // between APDUs; the extras Bundle is passed as null.
        HostCardEmulatorService service = Robolectric.buildService(HostCardEmulatorService.class).create().get();
        return service.processCommandApdu(Utils.hex2Byte(hex), null);
    }

    private String payCode() {
        // The pay code as its digits are shown on screen.
        return ((TextView) phone.view(R.id.txtCodeInfo)).getText().toString();
    }

    private Phone tab(int index) {
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(index).select();
        return phone.settle();
    }

    /** Taps the row or item that shows this text, once it shows. */
    private Phone tapText(String text) {
        // Waits through until first, since the list may still be loading.
        until(() -> phone.texts().contains(text));
        return phone.tapText(text);
    }

    /** The QR code held before the camera, from Home's Scan. */
    private void scan(String text) throws Exception {
        show(text);
        phone.settle();
    }

    /** The same, the app not yet settled. */
    private void show(String text) throws Exception {
        phone.tap(R.id.rlScan);
        // The scanning activity keeps its camera in the private field mCamera; its preview size
        // decides the frame's dimensions.
        Camera camera = ReflectionHelpers.getField(phone.activity(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one frame to the preview callback, as if the camera had seen the code.
        shadowOf(camera).invokePreviewCallback(QRCodeActivityTest.frame(text, size.width, size.height));
    }

    /** Scans the code and goes back as soon as its screen shows, before the screen's first call answers. */
    private void leave(String code, Class<? extends Fragment> screen) throws Exception {
        show(code);
        // Waits up to 10000 for the screen, then goes back at once.
        phone.settleUntil(() -> phone.fragment(screen) != null, 10000).back();
    }

    /** Presses keypad keys ("\b" = DEL), once the dialog titled by the string (0: any screen) is up. */
    private void keys(int title, String keys) {
        // Title 0 skips the wait, for keypads that are already up.
        if (title != 0) {
            until(() -> phone.texts().contains(phone.app.getString(title)));
        }
        // Index i holds the key for digit i, so c - '0' picks it; any character other than a
        // digit, '.' or '\b' falls outside the array.
        int[] digits = {R.id.v0, R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7, R.id.v8, R.id.v9};
        for (char c : keys.toCharArray()) {
            // Example: "\b\b5" clicks DEL twice, then 5.
            phone.view(c == '.' ? R.id.vDot : c == '\b' ? R.id.vDel : digits[c - '0']).performClick();
        }
        phone.settle();
    }

    /** Settles until the condition holds: the app's pollers run on their own threads every 2 s. */
    private void until(BooleanSupplier condition) {
        // Up to 20 rounds of one second each, checking before each round, so a condition that
        // already holds costs no settling.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            phone.settle(1000);
        }
        // The message carries the screen and its texts, to show where the flow stopped.
        assertTrue(phone.screen() + " " + phone.texts(), condition.getAsBoolean());
    }
}
