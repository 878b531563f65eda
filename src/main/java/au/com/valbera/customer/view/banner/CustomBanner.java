/*
 * Wraps a ViewPager in a FrameLayout and fills it from setPages, where a ViewCreator builds and
 * fills each page from its item of the copied data list. Automatic turning is a self-reposting
 * Runnable: startTurning sets the interval and schedules it, each run moves one page on and
 * schedules the next, attaching to a window restarts it once an interval is set, and detaching
 * removes it. setScrollDuration swaps the pager's scroller so a slide takes a chosen time.
 */
package au.com.valbera.customer.view.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Carousel of pages built by a ViewCreator from a list of data, turning to the next page on a timer
 * and back to the first after the last.
 */
public class CustomBanner<T> extends FrameLayout {

    /**
     * instantiateItem always calls createView first and then updateUI on the view it returned,
     * passing that position's item.
     */
    public interface ViewCreator<T> {
        View createView(Context context, int position);

        void updateUI(Context context, View view, int position, T data);
    }

    private final ViewPager mPager;
    private final List<T> mData = new ArrayList<>();
    private ViewCreator<T> mCreator;
    /**
     * Zero until startTurning is called; onAttachedToWindow only restarts turning when it is above
     * zero.
     */
    private long mTurningTime;

    private final Runnable mTurning = new Runnable() {
        @Override
        public void run() {
            if (mData.size() > 1) {
                // The modulo wraps to the start: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
                // With one page or none the pager is left alone, but the run is still rescheduled.
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mData.size(), true);
            }
            postDelayed(this, mTurningTime);
        }
    };

    public CustomBanner(Context context) {
        this(context, null);
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPages(ViewCreator<T> creator, List<T> data) {
        mCreator = creator;
        // The items are copied into the banner's own list, so later adds or removals on the
        // caller's list are not seen; a null list leaves the banner with no pages.
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity works because instantiateItem returns the page view itself as its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mCreator.createView(getContext(), position);
                mCreator.updateUI(getContext(), view, position, mData.get(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Turns to the next page every turningTime ms while the banner is attached.
     */
    public void startTurning(long turningTime) {
        mTurningTime = turningTime;
        // Removing any pending run first keeps a single chain of turns, so calling this again does
        // not make pages turn faster.
        removeCallbacks(mTurning);
        postDelayed(mTurning, turningTime);
    }

    /**
     * Sets how long the slide to another page takes. ViewPager keeps its scroller private, so it is
     * swapped through reflection; if that fails the default duration stays.
     */
    public void setScrollDuration(final int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(mPager, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    // The five-argument startScroll drops the duration ViewPager asks for and uses
                    // the one given here.
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // the default duration stays
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTurningTime > 0) {
            startTurning(mTurningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTurning);
        super.onDetachedFromWindow();
    }
}
