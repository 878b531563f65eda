package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import au.com.valbera.customer.manager.NetManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.shadows.ShadowWebView;

import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.view.ComplexEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Phone phone;
    private State.User user;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Before
    public void boot() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        user = phone.savedLogin("0412345678", "secret1");
        phone.print = true;
    }

    /** A later start with the saved login, on the Me tab. */
    private void startOnMe() {
        phone.launch();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(3).select();
        phone.settle();
    }

    private void enter(int id, String text) {
        ((ComplexEditText) phone.view(id)).getEditText().setText(text);
        phone.settle(1000);
    }

    private static final int[] KEYS = {R.id.v0, R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7,
            R.id.v8, R.id.v9};

    /** Presses the on-screen keypad's keys. */
    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            phone.view(KEYS[c - '0']).performClick();
        }
        phone.settle();
    }

    @Test
    public void changePhone() {
        user.emailVerified = true;
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutChangePhoneSetting).tap(R.id.btnSubmit);
        keys(phone.server.lastCode(user.email));
        ((android.widget.EditText) phone.view(R.id.edtMobile)).setText("0498765432");
        phone.settle(1000);
        phone.tap(R.id.btnRegister);
        keys(phone.server.lastCode("0498765432"));
        phone.tap(R.id.btn_go_backHome);
        assertEquals("0498765432", user.mobile);
    }

    @Test
    public void changeEmail() {
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutChangeEmailSetting).tap(R.id.btnSubmit);
        keys(phone.server.lastCode(user.mobile));
        enter(R.id.cxNewEmail, "new@mail.example");
        phone.tap(R.id.btn_go_submit);
        keys(phone.server.lastCode("new@mail.example"));
        phone.tap(R.id.btn_go_backHome);
        assertEquals("new@mail.example", user.email);
    }

    @Test
    public void verifyEmail() {
        startOnMe();
        phone.tap(R.id.rlAccountSecurity).tap(R.id.layout_verify_email).tap(R.id.btnSubmit);
        keys(phone.server.lastCode(user.email));
        phone.tap(R.id.btn_go_backHome);
        assertTrue(user.emailVerified);
    }

    @Test
    public void fingerprintLogin() {
        startOnMe();
        org.robolectric.shadows.ShadowFingerprintManager fm = org.robolectric.shadow.api.Shadow.extract(
                phone.app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        phone.tap(R.id.rlSetting).tap(R.id.layoutLoginSetting).tap(R.id.rlFingerPrint);
        fm.authenticationSucceeds();
        phone.settle();
        assertEquals("1", au.com.valbera.customer.util.DataStore.getInternalData(phone.app, "login_by_fingerprint_"));
        phone.tap(R.id.rlFingerPrint);
        phone.view(android.R.id.button1).performClick();
        phone.settle();
        assertEquals("0", au.com.valbera.customer.util.DataStore.getInternalData(phone.app, "login_by_fingerprint_"));
    }

    @Test
    public void changePhotoFromAlbum() throws Exception {
        startOnMe();
        phone.tap(R.id.ivHeadImage).tap(R.id.rlAlbum);
        Intent picker = phone.deviceActivities.get(phone.deviceActivities.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Activity main = phone.activity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        phone.settle();
        Intent crop = phone.deviceActivities.get(phone.deviceActivities.size() - 1);
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(new File(out.getPath()).toPath(), photo);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        phone.settle();
        assertNotNull(user.photo);
        assertTrue(phone.server.state.photos.values().stream().anyMatch(p -> Arrays.equals(p, photo)));
    }

    @Test
    public void overview() {
        startOnMe();
        assertTrue(phone.texts().contains("Ann Lee"));
        phone.tap(R.id.rlSetting);
        assertTrue(phone.texts().containsAll(Arrays.asList("041****678", "04********@mail.example")));
    }

    @Test
    public void informationPages() {
        startOnMe();
        phone.tap(R.id.rlHowItWorks);
        ShadowWebView web = shadowOf((WebView) phone.view(R.id.customWebView));
        assertEquals("https://static.walletapp.example/howitworks.html", web.getLastLoadedUrl());
        assertEquals(NetManager.X_TOKEN, web.getLastAdditionalHttpHeaders().get("X-Token"));
    }

    @Test
    public void inviteFriends() {
        startOnMe();
        phone.tap(R.id.rlInviteFriends);
        Intent share = phone.deviceActivities.get(phone.deviceActivities.size() - 1);
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(phone.app.getPackageName()));
    }

    /** Payment settings, from the Wallet tab. */
    private void startOnPaymentSettings() {
        startOnMe();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(2).select();
        phone.settle();
        phone.tap(R.id.paymentSettings);
    }

    @Test
    public void setPayPassword() {
        startOnPaymentSettings();
        phone.tap(R.id.layoutSetPaymentPassword);
        keys("12345");
        keys("6");
        phone.tap(R.id.btnSubmit);
        assertEquals("123456", user.payPassword);
    }

    @Test
    public void changePayPassword() {
        user.payPassword = "123456";
        startOnPaymentSettings();
        phone.tap(R.id.layoutSetPaymentPassword).tap(R.id.btnAppYes);
        keys("123456");
        keys("654321");
        phone.tap(R.id.btnSubmit);
        assertEquals("654321", user.payPassword);
    }

    @Test
    public void fingerprintPayment() {
        user.payPassword = "123456";
        startOnPaymentSettings();
        org.robolectric.shadows.ShadowFingerprintManager fm = org.robolectric.shadow.api.Shadow.extract(
                phone.app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        phone.tap(R.id.swFingerPrint);
        fm.authenticationSucceeds();
        phone.settle();
        keys("123456");
        assertTrue(user.fingerprint);
        phone.tap(R.id.swFingerPrint);
        phone.view(android.R.id.button1).performClick();
        phone.settle();
        assertTrue(!user.fingerprint);
    }

    @Test
    public void payPriority() {
        State.Card card = new State.Card();
        card.id = "C1";
        card.serialNo = "02";
        card.number = "4111111111111111";
        card.bank = "Test Bank";
        card.scheme = "visa";
        card.type = "debit";
        card.status = "active";
        user.cards.add(card);
        startOnPaymentSettings();
        phone.tap(R.id.layoutPaymentOrder);
        ListView list = phone.view(R.id.draglist);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.dl_plugin_move);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + first.getHeight(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + first.getHeight(), 0));
        phone.settle();
        phone.back();
        assertEquals(Arrays.asList("C1", "BAL" + user.accountId), user.payPriorities);
    }

    @Test
    public void changeLoginPassword() {
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutLoginSetting).tap(R.id.rlResetLoginPassword);
        enter(R.id.cxOldPassword, "secret1");
        enter(R.id.cxNewPassword, "secret2");
        enter(R.id.cxConfirmPassword, "secret2");
        phone.tap(R.id.btn_go_submit);
        assertEquals("secret2", user.password);
    }
}
