/*
 * Loads images into Fresco SimpleDraweeViews through one lazily made, process-wide instance, and
 * getInstance ignores its context. Plain and circle loads only set the URI, the circle load first
 * setting the view's rounding to a circle. Gray loads build a controller whose request runs
 * GrayPostprocessor on the decoded bitmap.
 */
package au.com.valbera.customer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Loads images into Fresco views: as they are, in gray, or cut to a circle.
 */
public class ImageUtil {

    private static ImageUtil sInstance;

    public static synchronized ImageUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageUtil();
        }
        return sInstance;
    }

    public void loadImage(String url, SimpleDraweeView view) {
        view.setImageURI(url);
    }

    public void loadCircleDraweeImage(String url, SimpleDraweeView view) {
        // The rounding stays on the view's hierarchy, so later loads into the same view are round
        // too.
        view.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        view.setImageURI(url);
    }

    public void loadGrayImage(String url, SimpleDraweeView view) {
        // Uri.parse never gets a null or empty url; that url goes straight to setImageURI without
        // the postprocessor.
        if (TextUtils.isEmpty(url)) {
            view.setImageURI(url);
            return;
        }
        // setOldController lets Fresco reuse the view's current controller instead of making a new
        // one.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setPostprocessor(new GrayPostprocessor())
                        .build())
                .setOldController(view.getController())
                .build());
    }

    public void loadRes(SimpleDraweeView view, int resId) {
        view.setActualImageResource(resId);
    }

    private static class GrayPostprocessor extends BasePostprocessor {
        @Override
        public void process(Bitmap dest, Bitmap source) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns each pixel into its gray luminance and keeps alpha. Drawing
            // source onto dest at 0,0 fills the output bitmap.
            matrix.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(dest).drawBitmap(source, 0, 0, paint);
        }
    }
}
