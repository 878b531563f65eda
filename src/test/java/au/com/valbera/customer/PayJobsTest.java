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
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.valbera.customer.fragment.CustomH5Fragment;
import au.com.valbera.customer.fragment.GenerateQRCodeFragment;
import au.com.valbera.customer.fragment.PayCollectFragment;
import au.com.valbera.customer.fragment.PayNfcFragment;
import au.com.valbera.customer.fragment.QRCodeErrorFragment;
import au.com.valbera.customer.fragment.TransactionDetailFragment;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.Utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    private static final String AID = "A0000002471001";
    private Phone phone;
    private State.User user;

    /** A later start with a saved login; the user set a pay password and has money on the balance (J12, J32). */
    private void start() {
        seed();
        phone.launch();
    }

    private void seed() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        user = phone.savedLogin("0412345678", "secret1");
        user.payPassword = "123456";
        user.balance = new BigDecimal("100.00");
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void payCodeIsScannedAndPaidWithThePayPassword() {
        start();
        phone.tap(R.id.rlPay);
        Rect barCode = new Rect();
        assertTrue(phone.view(R.id.ivBarCode).getGlobalVisibleRect(barCode) && barCode.height() > 0);
        String code = payCode();
        assertEquals(20, code.length());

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
        coupon.offer = phone.server.state.seed.getAsJsonArray("coupons").get(0).getAsJsonObject();
        coupon.receiveTime = System.currentTimeMillis();
        user.coupons.add(coupon);
        tab(2).tap(R.id.txtCoupon).tap(R.id.btnUse);

        String order = MerchantDesk.scanPayCode(phone.server, "M001", payCode(), "30.00");
        keys(R.string.payment_password, "111111");
        assertEquals("Incorrect payment password", phone.toast());
        assertEquals(new BigDecimal("5.00"), phone.server.state.orders.get(order).platformDiscount);
        assertEquals("PREPAY", MerchantDesk.orderStatus(phone.server, order));
        assertEquals(new BigDecimal("100.00"), user.balance);
    }

    @Test
    public void payCodeIsPaidWithAFingerprint() {
        start();
        user.fingerprint = true;
        phone.tap(R.id.rlPay);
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
    public void scanErrorScreenCopiesTheText() throws Exception {
        start();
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
        scan(MerchantDesk.collectCode(phone.server, "M001"));
        assertNotNull(phone.screen(), phone.fragment(PayCollectFragment.class));
        assertTrue(phone.texts().contains("Harbour Cafe"));

        keys(0, "12.5");
        phone.tap(R.id.btnPay).tap(R.id.btn_password_confirm);
        keys(0, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals(new BigDecimal("87.50"), user.balance);
    }

    @Test
    public void amountOnAMerchantsPageTakesOneDotTwoDecimalsAndMoreThanZero() {
        seed();
        user.declined = true;
        phone.launch();
        tapText("Harbour Cafe").tap(R.id.llPayment);
        assertNotNull(phone.screen(), phone.fragment(PayCollectFragment.class));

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
        assertEquals(new BigDecimal("80.00"), user.balance);
    }

    @Test
    public void nfcTerminalsOrderIsPaid() {
        start();
        String order = MerchantDesk.nfcOrder(phone.server, "M001", "15.00");
        byte[] answer = apdu("00A40400" + "07" + AID + Utils.toHex(order.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("9000", Utils.toHex(answer).toUpperCase());

        phone.settle();
        assertNotNull(phone.screen(), phone.fragment(PayNfcFragment.class));
        keys(R.string.payment_password, "123456");
        until(() -> phone.fragment(TransactionDetailFragment.class) != null);
        assertEquals(new BigDecimal("85.00"), user.balance);
    }

    @Test
    public void otherApdusGetTheirStatusWords() {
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
        pay(page, "O404", 8);
        assertEquals("This order was not found", phone.toast());

        String order = MerchantDesk.webOrder(phone.server, "M003", "9.90");
        pay(page, order, 9).tap(R.id.layoutClose);
        until(() -> page.getLastEvaluatedJavascript() != null);
        assertEquals("window.ValbeRa.receive({\"callbackId\":9,\"data\":\"cancelled\"})", page.getLastEvaluatedJavascript());
        assertEquals("PREPAY", MerchantDesk.orderStatus(phone.server, order));
    }

    /** A page opened in the app (Me, How it works): the WebView that runs it. */
    private ShadowWebView webPage() {
        start();
        tab(3).tap(R.id.rlHowItWorks);
        return shadowOf((WebView) phone.fragment(CustomH5Fragment.class).getView().findViewById(R.id.customWebView));
    }

    /** The page's script calls valbera.send for its order. */
    private Phone pay(ShadowWebView page, String order, int callbackId) {
        ((CustomH5Fragment.CustomWebActionEvent) page.getJavascriptInterface("valbera")).send("{\"method\":\"pay\",\"data\":"
                + "\"{\\\"rpay_order_id\\\":\\\"" + order + "\\\"}\",\"callbackId\":" + callbackId + "}");
        return phone.settle();
    }

    private byte[] apdu(String hex) {
        HostCardEmulatorService service = Robolectric.buildService(HostCardEmulatorService.class).create().get();
        return service.processCommandApdu(Utils.hex2Byte(hex), null);
    }

    private String payCode() {
        return ((TextView) phone.view(R.id.txtCodeInfo)).getText().toString();
    }

    private Phone tab(int index) {
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(index).select();
        return phone.settle();
    }

    /** Taps the row or item that shows this text, once it shows. */
    private Phone tapText(String text) {
        until(() -> phone.texts().contains(text));
        return phone.tapText(text);
    }

    /** The QR code held before the camera, from Home's Scan. */
    private void scan(String text) throws Exception {
        phone.tap(R.id.rlScan);
        Camera camera = ReflectionHelpers.getField(phone.activity(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(QRCodeActivityTest.frame(text, size.width, size.height));
        phone.settle();
    }

    /** Presses keypad keys ("\b" = DEL), once the dialog titled by the string (0: any screen) is up. */
    private void keys(int title, String keys) {
        if (title != 0) {
            until(() -> phone.texts().contains(phone.app.getString(title)));
        }
        int[] digits = {R.id.v0, R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7, R.id.v8, R.id.v9};
        for (char c : keys.toCharArray()) {
            phone.view(c == '.' ? R.id.vDot : c == '\b' ? R.id.vDel : digits[c - '0']).performClick();
        }
        phone.settle();
    }

    /** Settles until the condition holds: the app's pollers run on their own threads every 2 s. */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            phone.settle(1000);
        }
        assertTrue(phone.screen() + " " + phone.texts(), condition.getAsBoolean());
    }
}
