// Stand-in for SmartRefreshLayout's ClassicsHeader: a title showing the pull state and the last update time.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends LinearLayout {
    public static String REFRESH_HEADER_PULLDOWN = "Pull down to refresh";
    public static String REFRESH_HEADER_REFRESHING = "Refreshing...";
    public static String REFRESH_HEADER_LOADING = "Loading...";
    public static String REFRESH_HEADER_RELEASE = "Release to refresh";
    public static String REFRESH_HEADER_FINISH = "Refresh finished";
    public static String REFRESH_HEADER_FAILED = "Refresh failed";
    /** Date pattern of the last update line. */
    public static String REFRESH_HEADER_LASTTIME = "'Last update' MM-dd HH:mm";
    public static String REFRESH_HEADER_SECOND_FLOOR = "Release to second floor";

    private final TextView title;
    private final TextView lastTime;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        title.setText(REFRESH_HEADER_PULLDOWN);
        addView(title);
        lastTime = new TextView(context);
        lastTime.setVisibility(GONE);
        addView(lastTime);
    }

    /** The header is dragged to offset; percent is offset / headerHeight. */
    public void onPulling(float percent, int offset, int headerHeight, int extendHeight) {
        title.setText(percent >= 1 ? REFRESH_HEADER_RELEASE : REFRESH_HEADER_PULLDOWN);
    }

    /** The header moves back after a release; offset 0 means it is closed. */
    public void onReleasing(float percent, int offset, int headerHeight, int extendHeight) {
        if (offset == 0) title.setText(REFRESH_HEADER_PULLDOWN);
    }

    /** Released past headerHeight: the refresh starts. */
    public void onReleased(RefreshLayout layout, int headerHeight, int extendHeight) {
        title.setText(REFRESH_HEADER_REFRESHING);
    }

    /** The refresh ended. */
    public void onFinish(RefreshLayout layout) {
        title.setText(REFRESH_HEADER_FINISH);
        lastTime.setText(new SimpleDateFormat(REFRESH_HEADER_LASTTIME, Locale.getDefault()).format(new Date()));
        lastTime.setVisibility(VISIBLE);
    }
}
