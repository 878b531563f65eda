// Host part (the phone's system, not the app): what a device does before the app's own code runs.
// Robolectric creates this class in place of RPayApplication because of its name.
package au.com.valbera.customer;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import java.io.File;

public class TestRPayApplication extends RPayApplication {

    @Override
    public void onCreate() {
        // a device sets the folder of the native libraries that Fresco's SoLoader reads
        File libs = new File(getFilesDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getPath();
        // on a device the SDKs' own content providers do these
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
