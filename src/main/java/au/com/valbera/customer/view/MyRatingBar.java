/*
 * Row of star images built at construction from XML attributes and recolored later by setStars.
 * getAttrs fills the fields from the MyRatingBar styleable, then init adds maxStars ImageViews.
 * The first stars of them show selectRes and the rest show unSelectRes. The one-argument
 * constructor runs neither step, so that bar stays empty.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.valbera.customer.R;

public class MyRatingBar extends LinearLayout {

    private Context mContext;

    private int maxStars;
    private int stars;
    private int unSelectRes;
    private int selectRes;
    private int starHeight;
    private int starWidth;
    private int starSpacing;

    public MyRatingBar(Context context) {
        super(context);
        mContext = context;
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // If attrs is null the fields stay at zero, so init adds no stars.
        getAttrs(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds one star of starWidth by starHeight, stretched to fill. Only stars after the first
     * get a left margin of starSpacing.
     */
    private ImageView getImageView(boolean space, boolean isSelected) {
        ImageView imageView = new ImageView(mContext);
        LayoutParams params = new LayoutParams(starWidth, starHeight);
        if (space) {
            params.leftMargin = starSpacing;
        }
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(isSelected ? selectRes : unSelectRes);
        return imageView;
    }

    private void init(Context context) {
        this.setGravity(Gravity.CENTER);
        this.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (maxStars > 0) {
            for (int i = 0, a = 0; i < maxStars; i++) {
                boolean space = i > 0;
                // The counter a always equals i, so with maxStars 5 and stars 3 the first three
                // stars are selected and the last two are not.
                boolean isSelected = a++ < stars;
                this.addView(getImageView(space, isSelected));
            }
        }
    }

    private void getAttrs(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.MyRatingBar, 0, 0);
            // Defaults are five stars, none selected, the theme star drawables, and zero for size
            // and spacing.
            maxStars = a.getInt(R.styleable.MyRatingBar_maxStars, 5);
            stars = a.getInt(R.styleable.MyRatingBar_stars, 0);
            selectRes = a.getResourceId(R.styleable.MyRatingBar_selectRes, R.drawable.star_theme);
            unSelectRes = a.getResourceId(R.styleable.MyRatingBar_unSelectRes, R.drawable.star_theme_revert);
            starWidth = a.getDimensionPixelSize(R.styleable.MyRatingBar_starWidth, 0);
            starHeight = a.getDimensionPixelSize(R.styleable.MyRatingBar_starHeight, 0);
            starSpacing = a.getDimensionPixelSize(R.styleable.MyRatingBar_starSpacing, 0);
            a.recycle();
        }
    }

    /**
     * Recolors the existing children only; it adds no stars and leaves the stars field unchanged.
     * With five children, setStars(2) selects indices 0 and 1, zero or less selects none, and five
     * or more selects all. Every child is cast to ImageView.
     */
    public void setStars(int stars) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            if (i < stars) {
                imageView.setImageResource(selectRes);
            } else {
                imageView.setImageResource(unSelectRes);
            }

        }
    }

}
