/*
 * Turns text into a black-and-white ARGB bitmap through ZXing's MultiFormatWriter, either as a
 * square QR code or as a CODE_128 barcode, encoding the text as UTF-8 with a one-module margin.
 */
package au.com.valbera.zxing.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the QR code and the barcode of a text. Each returns null when the text can't be encoded.
 */
public class EncodingHandler {

    public static Bitmap createQRCode(String contents, int widthAndHeight) {
        return encode(contents, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
    }

    public static Bitmap createBarCode(String contents, int width, int height) {
        return encode(contents, BarcodeFormat.CODE_128, width, height);
    }

    private static Bitmap encode(String contents, BarcodeFormat format, int width, int height) {
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The size is read back from the matrix, because the writer can return a matrix larger
        // than the size requested.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major fill: with a width of 200, module (3, 2) lands at index 2 * 200 + 3 =
                // 403; set modules become black and the rest white.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
