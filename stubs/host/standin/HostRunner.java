// The start: Robolectric plays the phone. Run with
//   mvn -B -q test -Dtest=HostRunner -Dsurefire.failIfNoSpecifiedTests=false
// It starts the stand-in server, lets Robolectric create the app from its manifest, taps the launcher icon
// and prints each screen the app reaches with its visible texts (and each toast) until the app settles.
// -Dhost.login=MOBILE:PASSWORD makes it a later start: that user is signed up on the stand-in, the app's
// login is saved as the app does after a password login, and the permissions were granted before, so the
// start goes on to the main screen.
package standin;

import au.com.valbera.customer.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    @Test
    public void start() {
        Phone phone = Phone.boot();
        phone.print = true;
        String login = System.getProperty("host.login");
        if (login != null && login.contains(":")) {
            phone.granted(PermissionUtils.permissionMust);
            phone.savedLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        System.out.println("[host] stand-in server at " + phone.server.baseUrl());
        phone.launch().settle(20000);
        System.out.println("[host] settled on " + phone.screen());
        phone.stop();
    }
}
