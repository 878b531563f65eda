package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.fragment.CardAddTipFragment;
import au.com.valbera.customer.fragment.GenerateQRCodeFragment;
import au.com.valbera.customer.fragment.LoginBySMSFragment;
import au.com.valbera.customer.fragment.LoginFragment;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.view.ComplexEditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Facebook;
import standin.Phone;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private Phone phone;
    private State.User ann;
    /**
     * Started only by the Facebook tests; tearDown stops it when set.
     */
    private Facebook facebook;

    @After
    public void tearDown() {
        // Every test boots a phone, so phone is set here.
        phone.stop();
        if (facebook != null) facebook.stop();
    }

    /** A later start without a saved login: the login screen, with Ann signed up on the server. */
    private Phone loginScreen() {
        // Ann exists only on the server, with no login saved on the device, so the app opens on
        // the login screen.
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        ann = phone.server.state.addUser("61", "0412345678", "ann@mail.example", "secret1", "Ann", "Lee");
        return phone.launch();
    }

    private Phone signedIn() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        // The returned user is the one whose login is saved, so launch skips the login screen.
        ann = phone.savedLogin("0412345678", "secret1");
        return phone.launch();
    }

    private Phone signIn(String account, String password) {
        // Types the account then the password before tapping; logInRules shows the button stays
        // disabled until both are filled.
        return phone.type(R.id.tiAccount, account).type(R.id.tiPassword, password).tap(R.id.btnSignIn);
    }

    private String text(int id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void signUpWithAPhoneNumber() {
        phone = Phone.boot().launch();
        phone.tap(R.id.btnRegister).tap(R.id.createAccount).type(R.id.edtMobile, "0412345678").tap(R.id.btnRegister);
        // The code the server recorded for this number goes onto the code keypad.
        phone.keys(phone.server.lastCode("0412345678"));
        phone.type(R.id.cxFirstName, "Ann").type(R.id.cxLastName, "Lee").type(R.id.cxEmail, "ann@mail.example")
                .type(R.id.cxPassword, "secret1").tap(R.id.btnSubmit);

        assertNotNull(phone.screen(), phone.fragment(CardAddTipFragment.class));
        // The server keeps the password as typed.
        assertEquals("secret1", phone.server.state.findUser("ann@mail.example").password);
    }

    @Test
    public void signUpTakesAWholeNumberAndRefusesAWrongCode() {
        phone = Phone.boot().launch();
        phone.tap(R.id.btnRegister).tap(R.id.createAccount).type(R.id.edtMobile, "041234567");
        // Nine digits are not a whole number, so Register stays disabled.
        assertFalse(phone.view(R.id.btnRegister).isEnabled());

        phone.type(R.id.edtMobile, "0412345678").tap(R.id.btnRegister);
        String code = phone.server.lastCode("0412345678");
        // Picks a wrong code that cannot match, since its first digit differs from the real code's
        // first digit.
        phone.keys(code.charAt(0) == '9' ? "0000" : "9999");
        assertEquals("The verification code is incorrect", phone.toast());
        // The wrong code clears the boxes, so the first and fourth are empty.
        assertEquals("", text(R.id.itemCode1) + text(R.id.itemCode4));
        phone.keys(code);
        assertEquals(R.id.cxFirstName, phone.view(R.id.cxFirstName).getId());
    }

    @Test
    public void signUpWithFacebook() throws Exception {
        phone = Phone.boot().launch();
        facebook = Facebook.start();
        phone.tap(R.id.btnRegister).tap(R.id.login_button)
                .result(Activity.RESULT_OK, facebook.login("100200301", "Bob", "Stone", "bob@mail.example"));
        phone.type(R.id.edtMobile, "0498765432").tap(R.id.btnRegister).keys(phone.server.lastCode("0498765432"));
        assertEquals("Bob", ((ComplexEditText) phone.view(R.id.cxFirstName)).getEditTextStr());
        assertEquals("bob@mail.example", ((ComplexEditText) phone.view(R.id.cxEmail)).getEditTextStr());
        phone.type(R.id.cxPassword, "secret1").tap(R.id.btnSubmit);

        assertNotNull(phone.screen(), phone.fragment(CardAddTipFragment.class));
        // The new account is linked to the Facebook ID.
        assertEquals("[facebook:100200301]", phone.server.state.findUser("0498765432").social.toString());
    }

    @Test
    public void logInWithFacebookAfterACancel() throws Exception {
        loginScreen();
        // Ann's account is linked to this Facebook ID, so the OK result signs her in.
        ann.social.add("facebook:100200302");
        facebook = Facebook.start();
        phone.tap(R.id.login_button).result(Activity.RESULT_CANCELED, null);
        assertEquals("Facebook Login Canceled", phone.toast());
        phone.tap(R.id.login_button).result(Activity.RESULT_OK, facebook.login("100200302", "Ann", "Lee", "ann@fb.example"));

        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void logInWithAccountAndPassword() {
        loginScreen();
        signIn("ann@mail.example", "secret1");

        assertEquals(MainActivity.class, phone.activity().getClass());
        // The saved login kept under login_user_infos_ includes the password.
        assertTrue(DataStore.getInternalData(phone.app, "login_user_infos_").contains("secret1"));
    }

    @Test
    public void logInOnANewDeviceTakesAnSmsCode() {
        loginScreen();
        // A device unknown to Ann's account makes the password alone not enough; the app moves to
        // an SMS code with the number filled in.
        ann.devices.add("another phone");
        signIn("0412345678", "secret1");
        assertEquals("0412345678", ((ComplexEditText) phone.view(R.id.edtMobile)).getEditTextStr());

        phone.tap(R.id.txtGetCode).type(R.id.edtVCode, phone.server.lastCode("0412345678")).tap(R.id.btnSignIn);
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void logInOnANewDeviceTakesThePayPassword() {
        loginScreen();
        ann.devices.add("another phone");
        ann.payPassword = "135790";
        signIn("0412345678", "secret1");

        // The first entry is not the pay password, so it is refused and the six boxes clear; the
        // correct one then completes the log-in.
        phone.keys("1357.91");
        assertEquals("Incorrect payment password", phone.toast());
        assertEquals("", text(R.id.txtCode1) + text(R.id.txtCode6));
        phone.keys("135790");
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void logInRules() {
        loginScreen();
        phone.type(R.id.tiAccount, "0412345678");
        // The password is still empty, so Sign in is disabled.
        assertFalse(phone.view(R.id.btnSignIn).isEnabled());
        signIn("0412345678", "wrong");
        assertEquals("Incorrect account or password", phone.toast());

        // Asking for an SMS code with an empty number shows the need-number message.
        phone.type(R.id.tiAccount, "").tap(R.id.tvSMSVerification).tap(R.id.txtGetCode);
        assertTrue(phone.texts().contains(phone.app.getString(R.string.user_register_input_number_need)));
    }

    @Test
    public void logInWithAnSmsCode() {
        loginScreen();
        phone.tap(R.id.tvSMSVerification).type(R.id.edtMobile, "0412345678").tap(R.id.txtGetCode)
                .type(R.id.edtVCode, phone.server.lastCode("0412345678")).tap(R.id.btnSignIn);

        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void resetAForgottenLoginPassword() {
        loginScreen();
        phone.tap(R.id.txtForgotPwd).type(R.id.cp_mobile_email, "ann@mail.example").tap(R.id.btnSubmit);
        phone.keys(phone.server.lastCode("0412345678"));
        phone.type(R.id.cxNewPassword, "secret2").type(R.id.cxConfirmPassword, "secret3");
        // Mismatched new and confirm passwords keep submit disabled.
        assertFalse(phone.view(R.id.btn_go_submit).isEnabled());
        phone.type(R.id.cxConfirmPassword, "secret2").tap(R.id.btn_go_submit).tap(R.id.btn_go_backHome);

        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
        // The reset password reaches the server's user.
        assertEquals("secret2", ann.password);
    }

    @Test
    public void signOut() {
        signedIn();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(3).select();
        phone.settle().tap(R.id.rlSetting).tap(R.id.btnSignOut);

        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
        // Signing out removes the saved login.
        assertNull(DataStore.getInternalData(phone.app, "login_user_infos_"));
    }

    @Test
    public void anExpiredLoginSignsOut() {
        signedIn();
        // Clearing the server's tokens makes Ann's saved token unknown, so the Me tab's call is
        // refused and a dialog offers to sign in again; button1 is its positive button.
        phone.server.state.tokens.clear();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(3).select();
        phone.settle().tap(android.R.id.button1);

        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
    }

    @Test
    public void backOnTheMainScreenExitsTheApp() {
        signedIn();
        // Back on the main screen asks to exit; confirming leaves no activity.
        phone.back().tap(android.R.id.button1);

        assertNull(phone.screen(), phone.activity());
    }

    @Test
    public void theNextUserToSignInGetsTheirOwnPayCode() {
        signedIn();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(3).select();
        phone.settle().tap(R.id.rlSetting).tap(R.id.btnSignOut);
        State.User bob = phone.server.state.addUser("61", "0498765432", "bob@mail.example", "secret2", "Bob", "Stone");
        bob.devices.add("another phone");
        bob.payPassword = "135790";
        // Bob signs in on a new device with his pay password; the pay code screen must open for
        // him.
        signIn("0498765432", "secret2").keys("135790").tap(R.id.rlPay);

        assertNotNull(phone.screen(), phone.fragment(GenerateQRCodeFragment.class));
    }

    @Test
    public void signUpResendsTheCodeOnlyAfterTheCountdown() throws Exception {
        phone = Phone.boot().launch();
        phone.tap(R.id.btnRegister).tap(R.id.createAccount).type(R.id.edtMobile, "0412345678").tap(R.id.btnRegister);
        // Checks the resend on the phone sign-up code screen, then again for a Facebook sign-up.
        resendsOnceAfterTheCountdown("0412345678");

        facebook = Facebook.start();
        phone.back().back().tap(R.id.login_button)
                .result(Activity.RESULT_OK, facebook.login("100200301", "Bob", "Stone", "bob@mail.example"));
        phone.type(R.id.edtMobile, "0498765432").tap(R.id.btnRegister);
        resendsOnceAfterTheCountdown("0498765432");
    }

    /** On the code screen: the resend link takes a finger's tap once the countdown ends, and none while the next runs. */
    private void resendsOnceAfterTheCountdown(String mobile) {
        // Clearing the recorded codes lets lastCode show whether a tap sent a new one.
        phone.server.state.codes.clear();
        // 61 s of main-looper time runs out the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        touch(R.id.txtGetMessage);
        assertNotNull(phone.server.lastCode(mobile));
        phone.server.state.codes.clear();
        // A second tap right away falls within the new countdown and sends nothing.
        touch(R.id.txtGetMessage);
        assertNull(phone.server.lastCode(mobile));
    }

    /** A finger's tap: unlike a click, a view that takes no clicks ignores it. */
    private void touch(int id) {
        View v = phone.view(id);
        // Down at 0 ms and up at 10 ms, both at (1, 1) inside the view, form a tap that goes
        // through the view's own touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        phone.settle();
    }
}
