// Stand-in for SmartRefreshLayout 1.x: a vertical layout whose content, dragged down (or up) past a threshold, starts a refresh (or load-more).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Children: an optional ClassicsHeader, the content, an optional ClassicsFooter (default ones are
 * added). Header and footer are closed (height 0) at rest and grow with the drag.
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private final int threshold;
    private final int touchSlop;
    private ClassicsHeader header;
    private ClassicsFooter footer;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean noMoreData;
    private float downY;
    private int offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // The library's default header height is larger; here a 60dp drag is the threshold for
        // both refresh and load-more.
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ClassicsHeader) header = (ClassicsHeader) child;
            else if (child instanceof ClassicsFooter) footer = (ClassicsFooter) child;
            else if (content == null) content = child;
        }
        if (header == null) {
            header = new ClassicsHeader(getContext());
            addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
        if (footer == null) {
            footer = new ClassicsFooter(getContext());
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
        if (content != null) {
            LayoutParams lp = (LayoutParams) content.getLayoutParams();
            lp.height = 0;
            lp.weight = 1;
        }
        setHeight(header, 0);
        setHeight(footer, 0);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * The refresh starts at once and the listener runs inside this call, whereas the library
     * animates the header open first.
     */
    @Override
    public void autoRefresh() {
        drag(threshold);
        release();
    }

    /**
     * The header closes at once, whereas the library waits a short delay and animates it shut.
     */
    @Override
    public void finishRefresh() {
        if (!refreshing) return;
        refreshing = false;
        header.onFinish(this);
        setHeight(header, 0);
        header.onReleasing(0, 0, threshold, threshold);
    }

    @Override
    public void finishLoadMore() {
        if (!loading) return;
        loading = false;
        footer.setText(noMoreData ? ClassicsFooter.REFRESH_FOOTER_ALLLOADED : ClassicsFooter.REFRESH_FOOTER_FINISH);
        setHeight(footer, 0);
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && !loading) {
            float dy = ev.getY() - downY;
            return dy > touchSlop && !canScroll(content, -1)
                    || dy < -touchSlop && loadMoreListener != null && !canScroll(content, 1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The header grows one to one with the finger, whereas the library damps the drag
                // so the header moves less than the finger.
                drag((int) (ev.getY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** dy > 0 pulls the header down, dy < 0 pulls the footer up. */
    private void drag(int dy) {
        if (refreshing || loading || header == null) return;
        if (dy < 0 && loadMoreListener == null) dy = 0;
        offset = dy;
        setHeight(header, Math.max(dy, 0));
        setHeight(footer, Math.max(-dy, 0));
        if (dy >= 0) {
            header.onPulling(dy / (float) threshold, dy, threshold, threshold);
        } else {
            footer.setText(noMoreData ? ClassicsFooter.REFRESH_FOOTER_ALLLOADED
                    : -dy >= threshold ? ClassicsFooter.REFRESH_FOOTER_RELEASE : ClassicsFooter.REFRESH_FOOTER_PULLUP);
        }
    }

    private void release() {
        if (refreshing || loading || header == null) return;
        int released = offset;
        offset = 0;
        if (released >= threshold) {
            refreshing = true;
            setHeight(header, threshold);
            header.onReleased(this, threshold, threshold);
            if (refreshListener != null) refreshListener.onRefresh(this);
        } else if (released <= -threshold && !noMoreData) {
            loading = true;
            setHeight(footer, threshold);
            footer.setText(ClassicsFooter.REFRESH_FOOTER_LOADING);
            loadMoreListener.onLoadMore(this);
        } else {
            setHeight(header, 0);
            setHeight(footer, 0);
            if (released > 0) header.onReleasing(0, 0, threshold, threshold);
        }
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    private static boolean canScroll(View view, int direction) {
        if (view == null || view.getVisibility() != VISIBLE) return false;
        if (view.canScrollVertically(direction)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) return true;
            }
        }
        return false;
    }
}
