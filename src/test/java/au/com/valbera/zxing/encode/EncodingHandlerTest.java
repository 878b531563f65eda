/*
 * Renders a QR code and a barcode with `EncodingHandler` and reads each bitmap back with ZXing's
 * own reader. Passing means the images are decodable and hold the given text.
 */
package au.com.valbera.zxing.encode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncodingHandlerTest {

    @Test
    public void qrCodeReadsBackAsItsText() throws Exception {
        // A 20-digit numeric text in a QR code of size 300.
        assertEquals("18123456789012345678", decode(EncodingHandler.createQRCode("18123456789012345678", 300)));
    }

    @Test
    public void barCodeReadsBackAsItsText() throws Exception {
        // Text with letters and dashes, so the barcode format must carry more than digits.
        assertEquals("CP-0042-7731", decode(EncodingHandler.createBarCode("CP-0042-7731", 600, 150)));
    }

    /**
     * Copies the ARGB pixels row by row with stride w, then binarizes and decodes them.
     * MultiFormatReader tries every format and throws NotFoundException when no code is found,
     * which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
