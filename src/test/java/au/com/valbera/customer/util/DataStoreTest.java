/*
 * Checks that a value set through `DataStore` is read back by a new `SyncedStore` over the same
 * file, as on the next start, and that removing it makes `DataStore` return null.
 */
package au.com.valbera.customer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void internalValueIsKeptInTheAppFileUntilRemoved() {
        DataStore.setInternalData(context, "x_device_id_", "device-1");

        // a fresh store over the same file, as on the next start
        SyncedStore.Reader reader = new SyncedStore(context).read();
        assertEquals("device-1", reader.getString("x_device_id_", null));
        reader.complete();

        DataStore.removeInternalData(context, "x_device_id_");
        // Removal is read back through DataStore itself, proving the key is gone rather than set
        // to an empty value.
        assertNull(DataStore.getInternalData(context, "x_device_id_"));
    }
}
