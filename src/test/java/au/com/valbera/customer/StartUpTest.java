package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.com.valbera.customer.fragment.SplashFragment;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void firstStartRegistersTheDeviceAndShowsTheWelcomeScreen() {
        phone = Phone.boot().launch();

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
}
