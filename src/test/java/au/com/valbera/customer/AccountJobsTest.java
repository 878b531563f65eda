/*
 * Robolectric end-to-end tests of the account screens: each test boots a phone with a saved login,
 * opens the Me tab or the payment settings, and drives them by taps, typed text and the on-screen
 * keypad. It then checks the user record on the server, stored app data, the screen shown or the
 * intents sent out. Verification codes are read from the last code the server sent to a mobile or
 * email, and the fingerprint sensor and results from other apps are simulated through Robolectric
 * shadows.
 */
package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import au.com.valbera.customer.fragment.LoginFragment;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.ComplexEditText;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWebView;

import standin.Phone;
import standin.State;

/** Account, security and settings, from a later start with a saved login. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Keypad buttons indexed by digit, so KEYS[7] is the key for '7'.
     */
    private static final int[] KEYS = {R.id.v0, R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7,
            R.id.v8, R.id.v9};

    private Phone phone;
    private State.User user;

    /**
     * Runs before each test, so every test starts on a fresh phone with the permissions in
     * PermissionUtils.permissionMust granted and this user's login already saved.
     */
    @Before
    public void boot() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        user = phone.savedLogin("0412345678", "secret1");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /**
     * Launches the app, selects the menu tab at this index and lets pending work finish before the
     * test goes on.
     */
    private void startOnTab(int tab) {
        phone.launch();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(tab).select();
        phone.settle();
    }

    private void startOnMe() {
        startOnTab(3);
    }

    private void startOnPaymentSettings() {
        startOnTab(2);
        phone.tap(R.id.paymentSettings);
    }

    /**
     * The text goes into the EditText inside the ComplexEditText, then settle(1000) gives the
     * screen time to react before the next step.
     */
    private void enter(int id, String text) {
        ((ComplexEditText) phone.view(id)).getEditText().setText(text);
        phone.settle(1000);
    }

    /** Presses the on-screen keypad's keys. */
    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns a digit character into its index, '4' giving 4; any non-digit
            // character falls outside the array.
            phone.view(KEYS[c - '0']).performClick();
        }
        phone.settle();
    }

    /** The device's fingerprint sensor, with one finger enrolled. */
    private ShadowFingerprintManager sensor() {
        // Configures the shadow of the app's FingerprintManager so the app finds sensor hardware
        // with one fingerprint enrolled; tests then call authenticationSucceeds to simulate a
        // touch.
        ShadowFingerprintManager sensor = Shadow.extract(phone.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    private Intent lastDeviceActivity() {
        // The last entry in phone.deviceActivities, read as the intent the app most recently sent
        // out to another app.
        return phone.deviceActivities.get(phone.deviceActivities.size() - 1);
    }

    @Test
    public void changeLoginPassword() {
        startOnMe();
        phone.tap(R.id.rlSetting);
        // The settings screen is recognised by its toolbar title.
        assertEquals(phone.app.getString(R.string.my_others_setting), ((Toolbar) phone.view(R.id.toolbar)).getTitle());
        phone.tap(R.id.layoutLoginSetting).tap(R.id.rlResetLoginPassword);
        enter(R.id.cxOldPassword, "secret1");
        enter(R.id.cxNewPassword, "secret2");
        enter(R.id.cxConfirmPassword, "secret2");
        phone.tap(R.id.btn_go_submit).tap(R.id.btn_go_backHome);
        // The server record holds the new password, and the app ends on the login fragment;
        // phone.screen() is the failure message.
        assertEquals("secret2", user.password);
        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
    }

    @Test
    public void fingerprintLogin() {
        ShadowFingerprintManager sensor = sensor();
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutLoginSetting).tap(R.id.rlFingerPrint);
        // A successful touch turns fingerprint login on, stored as "1"; turning it off goes
        // through the dialog's positive button (button1) and stores "0".
        sensor.authenticationSucceeds();
        phone.settle();
        assertEquals("1", DataStore.getInternalData(phone.app, "login_by_fingerprint_"));
        phone.tap(R.id.rlFingerPrint).tap(android.R.id.button1);
        assertEquals("0", DataStore.getInternalData(phone.app, "login_by_fingerprint_"));
    }

    @Test
    public void changePhone() {
        // Marked verified before the flow starts; the first code is then read from the email, the
        // second from the new mobile number.
        user.emailVerified = true;
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutChangePhoneSetting).tap(R.id.btnSubmit);
        keys(phone.server.lastCode(user.email));
        phone.type(R.id.edtMobile, "0498765432").tap(R.id.btnRegister);
        keys(phone.server.lastCode("0498765432"));
        phone.tap(R.id.btn_go_backHome);
        assertEquals("0498765432", user.mobile);
        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
    }

    @Test
    public void changeEmail() {
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutChangeEmailSetting).tap(R.id.btnSubmit);
        // The first code goes to the current mobile, the second to the new address.
        keys(phone.server.lastCode(user.mobile));
        enter(R.id.cxNewEmail, "new@mail.example");
        phone.tap(R.id.btn_go_submit);
        keys(phone.server.lastCode("new@mail.example"));
        phone.tap(R.id.btn_go_backHome);
        assertEquals("new@mail.example", user.email);
        // Settings then shows the new address in the masked form Utils.getPrivateStr returns with
        // false.
        assertTrue(phone.texts().contains(Utils.getPrivateStr("new@mail.example", false)));
    }

    @Test
    public void verifyEmail() {
        startOnMe();
        phone.tap(R.id.rlAccountSecurity).tap(R.id.layout_verify_email).tap(R.id.btnSubmit);
        // Entering the emailed code verifies the address, and the ivComplete4 mark on the account
        // security screen appears.
        keys(phone.server.lastCode(user.email));
        phone.tap(R.id.btn_go_backHome);
        assertTrue(user.emailVerified);
        assertTrue(phone.view(R.id.ivComplete4).isShown());
    }

    @Test
    public void setPayPassword() {
        startOnPaymentSettings();
        phone.tap(R.id.layoutSetPaymentPassword);
        keys("123456");
        phone.tap(R.id.btnSubmit);
        assertEquals("123456", user.payPassword);
        // Once a pay password exists, the entry's label becomes the user_change_pay_pwd string.
        assertTrue(phone.texts().contains(phone.app.getString(R.string.user_change_pay_pwd)));
    }

    @Test
    public void changePayPassword() {
        user.payPassword = "123456";
        startOnPaymentSettings();
        // With a pay password already set, the entry first asks for confirmation through
        // btnAppYes, then takes the old six digits and then the new ones.
        phone.tap(R.id.layoutSetPaymentPassword).tap(R.id.btnAppYes);
        keys("123456");
        keys("654321");
        phone.tap(R.id.btnSubmit);
        assertEquals("654321", user.payPassword);
    }

    @Test
    public void fingerprintPayment() {
        user.payPassword = "123456";
        ShadowFingerprintManager sensor = sensor();
        startOnPaymentSettings();
        phone.tap(R.id.swFingerPrint);
        // Turning the switch on takes a successful touch followed by the pay password; turning it
        // off takes the dialog's positive button.
        sensor.authenticationSucceeds();
        phone.settle();
        keys("123456");
        assertTrue(user.fingerprint);
        phone.tap(R.id.swFingerPrint).tap(android.R.id.button1);
        assertFalse(user.fingerprint);
    }

    @Test
    public void payPriority() {
        // The expected order after moving the first row down one place puts this card before the
        // balance, so the balance row starts on top.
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
        // The touch starts at the handle's horizontal centre and the first row's vertical centre;
        // below is one row height lower, the centre of the second row when rows are equal in
        // height.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        float below = y + first.getHeight();
        // Down, move and up at 0, 50 and 100 ms form one drag; back is pressed before the order is
        // read from the server.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, below, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, below, 0));
        phone.back();
        assertEquals(Arrays.asList("C1", "BAL" + user.accountId), user.payPriorities);
    }

    @Test
    public void changePhotoFromAlbum() throws Exception {
        startOnMe();
        phone.tap(R.id.ivHeadImage).tap(R.id.rlAlbum);
        Activity main = phone.activity();
        // The album's result is a content Uri; the app answers by starting the crop screen with an
        // output Uri.
        shadowOf(main).receiveResult(lastDeviceActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        phone.settle();
        Intent crop = lastDeviceActivity();
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The test plays the crop screen: it writes these bytes to the output file before
        // returning the crop result.
        Files.write(new File(out.getPath()).toPath(), photo);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        phone.settle();
        // The photo id is the part of user.photo after its last '/', and the server must hold
        // exactly the written bytes under it.
        String photoId = user.photo.substring(user.photo.lastIndexOf('/') + 1);
        assertTrue(Arrays.equals(photo, phone.server.state.photos.get(photoId)));
    }

    /** A new profile photo by camera: the camera permission is asked for first; the photo is written where the app asked. */
    @Test
    public void changePhotoByCamera() throws Exception {
        startOnMe();
        phone.tap(R.id.ivHeadImage).tap(R.id.rlCamera);
        Intent camera = lastDeviceActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Activity main = phone.activity();
        // A null result Intent is enough, because the photo is not carried in the result.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        phone.settle();
        Intent crop = lastDeviceActivity();
        Uri photo = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // the camera's photo (under its content Uri) is this file, and the crop writes over it
        Files.write(new File(photo.getPath()).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF});
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, photo));
        phone.settle();
        assertNotNull(user.photo);
    }

    @Test
    public void accountOverview() {
        user.emailVerified = true;
        startOnMe();
        // The Me tab shows the user's name from the server record.
        assertTrue(phone.texts().contains("Ann Lee"));
        phone.tap(R.id.rlAccountSecurity);
        assertTrue(phone.view(R.id.ivComplete4).isShown());
        phone.back().tap(R.id.rlSetting);
        // Settings shows the mobile and email only in masked form.
        assertTrue(phone.texts().containsAll(Arrays.asList("041****678", "04********@mail.example")));
    }

    @Test
    public void informationPages() {
        startOnMe();
        phone.tap(R.id.rlHowItWorks);
        ShadowWebView web = shadowOf((WebView) phone.view(R.id.customWebView));
        assertEquals("https://static.walletapp.example/howitworks.html", web.getLastLoadedUrl());
        // The web view loads the page with the X-Token header set to NetManager.X_TOKEN.
        assertEquals(NetManager.X_TOKEN, web.getLastAdditionalHttpHeaders().get("X-Token"));
        phone.back().tap(R.id.rlSetting).tap(R.id.txtAbout);
        web = shadowOf((WebView) phone.view(R.id.customWebView));
        assertEquals("https://static.app.example/about.html", web.getLastLoadedUrl());
    }

    @Test
    public void inviteFriends() {
        startOnMe();
        phone.tap(R.id.rlInviteFriends);
        // The intent sent out carries the share intent in Intent.EXTRA_INTENT, as a chooser does;
        // its text includes the app's package name.
        Intent send = lastDeviceActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(phone.app.getPackageName()));
    }

    /** Login password and email input rules: Submit stays off while the entries are wrong; a wrong old password is refused. */
    @Test
    public void loginPasswordAndEmailRules() {
        startOnMe();
        phone.tap(R.id.rlSetting).tap(R.id.layoutLoginSetting).tap(R.id.rlResetLoginPassword);
        enter(R.id.cxOldPassword, "wrong1");
        enter(R.id.cxNewPassword, "secret2");
        enter(R.id.cxConfirmPassword, "secret3");
        // New and confirm entries differ, so Submit stays disabled.
        assertFalse(phone.view(R.id.btn_go_submit).isEnabled());
        enter(R.id.cxConfirmPassword, "secret2");
        phone.tap(R.id.btn_go_submit);
        // With matching entries Submit goes through, but the server refuses the wrong old password
        // and the stored one stays as it was.
        assertEquals("The current password is incorrect", phone.toast());
        assertEquals("secret1", user.password);

        // Two back presses return to the settings screen, where the email change starts with a
        // code sent to the mobile.
        phone.back().back().tap(R.id.layoutChangeEmailSetting).tap(R.id.btnSubmit);
        keys(phone.server.lastCode(user.mobile));
        enter(R.id.cxNewEmail, "new@mail");
        // This address is not accepted, so Submit stays disabled.
        assertFalse(phone.view(R.id.btn_go_submit).isEnabled());
    }

    /** Pay password rules: six digits or Submit stays off (DEL turns it off again); a wrong old pay password is refused. */
    @Test
    public void payPasswordRules() {
        startOnPaymentSettings();
        phone.tap(R.id.layoutSetPaymentPassword);
        keys("12345");
        assertFalse(phone.view(R.id.btnSubmit).isEnabled());
        keys("6");
        assertTrue(phone.view(R.id.btnSubmit).isEnabled());
        // vDel removes the last digit, leaving five.
        phone.tap(R.id.vDel);
        assertFalse(phone.view(R.id.btnSubmit).isEnabled());
        keys("6");
        // The first Submit sets 123456; reopening the entry then asks for the old pay password,
        // where 000000 is refused.
        phone.tap(R.id.btnSubmit).tap(R.id.layoutSetPaymentPassword).tap(R.id.btnAppYes);
        keys("000000");
        assertEquals("Incorrect payment password", phone.toast());
        assertEquals("123456", user.payPassword);
    }
}
