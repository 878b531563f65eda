package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;

import au.com.valbera.customer.fragment.LoginFragment;
import au.com.valbera.customer.fragment.SplashFragment;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void firstStartRegistersTheDeviceAndShowsTheWelcomeScreen() {
        // A first start: no permissions are granted and nothing is saved before launch.
        phone = Phone.boot().launch();

        // The first argument of assertNotNull is the failure message, so a failing check reports
        // the screen that was shown instead.
        assertNotNull(phone.screen(), phone.fragment(SplashFragment.class));
        String deviceId = DataStore.getInternalData(phone.app, "x_device_id_");
        assertTrue(phone.server.state.devices.containsKey(deviceId));
    }

    @Test
    public void laterStartWithASavedLoginOpensTheMainScreen() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        phone.launch();

        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void laterStartWithADeviceIdTheServerForgotRegistersAgain() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        DataStore.setInternalData(phone.app, "x_device_id_", "forgotten");
        phone.launch();

        String deviceId = DataStore.getInternalData(phone.app, "x_device_id_");
        assertFalse(deviceId.equals("forgotten"));
        assertTrue(phone.server.state.devices.containsKey(deviceId));
        assertNotNull(phone.screen(), phone.fragment(LoginFragment.class));
    }

    @Test
    public void fingerprintLoginWhenItIsOn() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        // Fingerprint login is switched on by the internal value "1". The shadow sensor must
        // report hardware and one enrolled fingerprint before launch, or the prompt tip is not
        // shown.
        DataStore.setInternalData(phone.app, "login_by_fingerprint_", "1");
        ShadowFingerprintManager sensor = Shadow.extract(phone.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        phone.launch();
        assertTrue(phone.texts().contains(phone.app.getString(R.string.my_settings_login_fingerprint_tip)));

        // The shadow fires the success callback; settle lets the resulting work finish before the
        // activity is checked.
        sensor.authenticationSucceeds();
        phone.settle();
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    @Test
    public void laterStartTakesNoUnsignedAnswer() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        // An empty signature header on the latest-transaction reply. The main screen still opens,
        // but the amount in that reply must never reach the screen.
        phone.server.override("GET", "/customer/v1/transactions/latest", req -> {
            req.replyHeader("X-Response-Sign", "");
            return StandInServer.obj("amount", "-5.00", "content", "Harbour Cafe", "complete_time", 0L);
        });
        phone.launch();

        assertEquals(MainActivity.class, phone.activity().getClass());
        assertFalse(phone.texts().contains("-5.00"));
    }
}
