/*
 * Checks that QRCodeActivity hands a decoded scan to GenericActivity with a screen index chosen by
 * the code's kind and the scanned text, then finishes. It also provides frame, which draws a QR
 * code into an NV21 camera preview frame; PayJobsTest reuses frame to scan codes in the running
 * app.
 */
package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import au.com.valbera.customer.bean.Action;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Test
    public void scannedCodeOpensTheScreenForItsKind() throws Exception {
        // A collectcodes link, an ordercodes link and plain text each map to their own fragIndex.
        assertRoute("http://localhost/collectcodes/c1", 40);
        assertRoute("http://localhost/ordercodes/o1", 43);
        assertRoute("hello", 90);
    }

    private void assertRoute(String text, int fragIndex) throws Exception {
        // Grants the camera before building the activity, so setup can open mCamera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent().putExtra("action_type", 0)).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
        Action action = (Action) next.getSerializableExtra("EXTRA_ACTION");
        assertEquals(fragIndex, action.fragIndex);
        assertEquals(text, action.arg3);
        // The scanner finishes itself after handing the result on.
        assertTrue(activity.isFinishing());
    }

    /** An NV21 preview frame showing the QR code of text on white. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane,
        // width × height × 3 / 2 bytes; for 640 × 480 that is 460800.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 255);
        // Chroma 128 carries no colour, so the picture is grey-scale.
        Arrays.fill(data, width * height, data.length, (byte) 128);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Centres the 300-pixel code: for 640 × 480, left is 170 and top is 90; a preview under
        // 300 pixels either way puts indexes out of range.
        int left = (width - 300) / 2;
        int top = (height - 300) / 2;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (matrix.get(x, y)) {
                    // Dark modules become luma 0 on the white background.
                    data[(top + y) * width + left + x] = 0;
                }
            }
        }
        return data;
    }
}
