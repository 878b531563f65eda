/*
 * Process-wide setup that runs before any activity. onCreate stores the application in a static
 * field and then, in order, initialises xUtils, the default EventBus, Fresco, the pull-to-refresh
 * label strings, the RSA key and analytics.
 */
package au.com.valbera.customer;

import android.app.Application;

import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.util.RSAUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import de.greenrobot.event.EventBus;

import org.xutils.x;

public class RPayApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before then.
     */
    private static RPayApplication instance;

    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        // Called only for its side effect of creating the default bus now; the returned bus is
        // discarded.
        EventBus.getDefault();
        Fresco.initialize(this);
        initRefreshText();
        RSAUtil.initKey(this);
        FBAnalytics.init(this);
    }

    public static RPayApplication getInstance() {
        return instance;
    }

    /**
     * Replaces the static label text of ClassicsHeader and ClassicsFooter with localised strings.
     * Because the fields are static, the text applies to every header and footer in the process.
     * Several strings are reused for more than one state.
     */
    private void initRefreshText() {
        ClassicsHeader.REFRESH_HEADER_PULLDOWN = getResources().getString(R.string.refresh_pull_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getResources().getString(R.string.refresh_refreshing);
        ClassicsHeader.REFRESH_HEADER_LOADING = getResources().getString(R.string.refresh_header_hint_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getResources().getString(R.string.refresh_header_hint_ready);
        ClassicsHeader.REFRESH_HEADER_FINISH = getResources().getString(R.string.refresh_completed);
        ClassicsHeader.REFRESH_HEADER_FAILED = getResources().getString(R.string.refresh_failed);
        // A fixed date pattern, not localised: month-day then 24-hour time, for example 03-14
        // 09:05.
        ClassicsHeader.REFRESH_HEADER_LASTTIME = "MM-dd HH:mm";
        ClassicsHeader.REFRESH_HEADER_SECOND_FLOOR = getResources().getString(R.string.refresh_footer_hint_ready);
        ClassicsFooter.REFRESH_FOOTER_PULLUP = getResources().getString(R.string.refresh_footer_hint_normal);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getResources().getString(R.string.refresh_footer_hint_ready);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getResources().getString(R.string.refresh_header_hint_loading);
        ClassicsFooter.REFRESH_FOOTER_REFRESHING = getResources().getString(R.string.refresh_refreshing);
        ClassicsFooter.REFRESH_FOOTER_FINISH = getResources().getString(R.string.refresh_footer_loading_complete);
        ClassicsFooter.REFRESH_FOOTER_FAILED = getResources().getString(R.string.refresh_footer_loading_failed);
        ClassicsFooter.REFRESH_FOOTER_ALLLOADED = getResources().getString(R.string.refresh_footer_hint_finished);
    }

    /**
     * Only calls super. The platform does not call onTerminate on real devices, so cleanup placed
     * here would not run there.
     */
    public void onTerminate() {
        super.onTerminate();
    }
}
