/*
 * SimpleDraweeView that resizes its own layout params to fit the aspect ratio of the image it
 * loads. setImageURI builds each controller with a shared listener, and that listener calls
 * updateViewSize when an intermediate or final image is set. The view must already have layout
 * params when an image arrives, because updateViewSize reads and writes them directly.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WrapContentDraweeView extends SimpleDraweeView {
    /**
     * One listener instance serves every controller; reacting to intermediate images lets the size
     * adjust early and again when the full image arrives.
     */
    private final ControllerListener listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            updateViewSize(imageInfo);
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            updateViewSize(imageInfo);
        }
    };

    public WrapContentDraweeView(Context context) {
        super(context);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public WrapContentDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }


    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        PipelineDraweeControllerBuilder controller = (PipelineDraweeControllerBuilder)  getControllerBuilder();
        controller.setControllerListener(listener)
                .setCallerContext(callerContext)
                .setUri(uri);
        // Passing the current controller lets the builder reuse it instead of starting from
        // nothing.
        controller.setOldController(getController());
        setController(controller.build());
    }

    /**
     * Example: for an 800x400 image the ratio is 2.0, so a width of 300 with WRAP_CONTENT height
     * gives height 150; a height of 100 with WRAP_CONTENT width gives width 200; if both are
     * WRAP_CONTENT the view takes 800x400.
     */
    void updateViewSize(@Nullable ImageInfo imageInfo) {
        if (imageInfo != null) {

            int w = getLayoutParams().width;
            int h = getLayoutParams().height;

            int iw = imageInfo.getWidth();
            int ih = imageInfo.getHeight();

            // width / height of the loaded image
            float aspectRatio = (float)iw / (float) ih;

            // Only a positive fixed size counts here; MATCH_PARENT and WRAP_CONTENT are negative
            // constants.
            if (w > 0 && h == ViewGroup.LayoutParams.WRAP_CONTENT) {
                getLayoutParams().height = (int)(w / aspectRatio);
            }
            else if (h > 0 && w == ViewGroup.LayoutParams.WRAP_CONTENT) {
                getLayoutParams().width = (int)(h * aspectRatio);
            }
            else if (w == ViewGroup.LayoutParams.WRAP_CONTENT && h == ViewGroup.LayoutParams.WRAP_CONTENT) {
                getLayoutParams().width = iw;
                getLayoutParams().height = ih;
            }

            // The ratio is set whichever branch ran, including when neither dimension was changed.
            setAspectRatio(aspectRatio);
        }
    }
}
