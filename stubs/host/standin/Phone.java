// Host part (the phone, not the app): under Robolectric it plays the user's device for the start and the
// tests. It starts the stand-in server, grants the permissions a user would, launches the app's launcher
// activity, follows every activity the app starts or finishes, runs the main looper until the app settles,
// and lets a caller read the screen, type and tap as a user does.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.view.ComplexEditText;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public final StandInServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String lastScreen = "";
    private String lastToast;
    private ShadowActivity.PermissionsRequest lastAsked;
    /** The activities of the device's own apps (and of libraries standing for them) the app started. */
    public final List<Intent> deviceActivities = new ArrayList<>();
    /** Permissions the user refuses when the app asks for them. */
    public final List<String> refuses = new ArrayList<>();
    public boolean print;

    private Phone(StandInServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server and points the app at it; the app is not launched yet. */
    public static Phone boot() {
        freshProcess();
        StandInServer server;
        try {
            server = StandInServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("valbera.server", server.baseUrl());
        Phone phone = new Phone(server);
        // a new phone: none of the app's permissions is granted yet
        try {
            shadowOf(phone.app).denyPermissions(phone.app.getPackageManager().getPackageInfo(
                    phone.app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the phone knows where it is: in Sydney's CBD, a city of the stand-in's seed (a test may move it)
        phone.at(-33.8688, 151.2093);
        // the app's own sounds play, as on a device
        for (java.lang.reflect.Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + phone.app.getPackageName()
                    + "/" + ReflectionHelpers.getStaticField(R.raw.class, sound.getName())), new ShadowMediaPlayer.MediaInfo());
        }
        return phone;
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same class loader; on a phone each
     * start is a new process, so the app's singletons (the Facebook SDK's current token and profile too), its
     * request headers and the event bus start empty.
     */
    private static void freshProcess() {
        String[] singletons = {"controller.UserController", "controller.TransactionController",
                "controller.AccountSettingController", "controller.BusinessController", "controller.ContactsController",
                "controller.MerchantController", "controller.CouponController", "controller.MainController",
                "controller.PaymentController", "controller.JSBridge", "network.base.RequestQueue", "util.ImageUtil"};
        for (String name : singletons) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Phone.class.getClassLoader(),
                    "au.com.valbera.customer." + name), "sInstance", null);
        }
        for (String name : new String[] {"com.facebook.AccessTokenManager", "com.facebook.ProfileManager"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Phone.class.getClassLoader(), name), "instance", null);
        }
        ReflectionHelpers.setStaticField(DataStore.class, "sExternal", null);
        NetManager.X_DEVICE_ID = "";
        NetManager.X_TOKEN = "";
        NetManager.X_GPS = "";
        BaseActivity.activityList = null;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The phone's location providers get a fix here. */
    public Phone at(double latitude, double longitude) {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            shadowOf(location).simulateLocation(fix);
        }
        return this;
    }

    /** The permissions a user granted on an earlier start. */
    public Phone granted(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** A user signed up on the server whose login the app saved, as it does after a password login. */
    public State.User savedLogin(String mobile, String password) {
        State.User user = server.state.addUser("61", mobile, mobile + "@mail.example", password, "Ann", "Lee");
        DataStore.setInternalData(app, "login_user_infos_",
                "{\"account\":\"" + mobile + "\",\"password\":\"" + password + "\"}");
        return user;
    }

    /** Taps the launcher icon: starts the launcher activity and lets the app settle. */
    public Phone launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        settle();
        return this;
    }

    public void stop() {
        server.stop();
    }

    private void start(Intent intent) {
        try {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("au.com.valbera.")) {
                throw new ClassNotFoundException(intent.getAction());
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) {
                top().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            // an activity of the device (a picker, the camera, a crop screen, a share sheet): recorded as started
            deviceActivities.add(intent);
            if (print) {
                System.out.println("[phone] device activity: " + intent);
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on screen. */
    public Activity activity() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Runs the main looper (clock included) until no activity starts or ends and the network is quiet. */
    public Phone settle() {
        return settle(20000);
    }

    public Phone settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        long handled = server.handled();
        while (System.currentTimeMillis() < end && quiet < 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean changed = follow();
            quiet = changed || server.handled() != handled || networkBusy() ? 0 : quiet + 1;
            handled = server.handled();
            report();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** True while an OkHttp call of the app (it makes a client per request) or a Facebook Graph call is on its way. */
    private static boolean networkBusy() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith("okhttp3.RealCall") || e.getClassName().startsWith("com.facebook.GraphRequest")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Settles until the condition holds, up to maxMillis: some of the app's timers run on the wall clock. */
    public Phone settleUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(500);
        }
        return this;
    }

    /** Starts the activities the app asked for, grants what it asks as a user would, drops the finished ones. */
    private boolean follow() {
        boolean changed = false;
        Activity a = activity();
        ShadowActivity.PermissionsRequest asked = a == null ? null : shadowOf(a).getLastRequestedPermission();
        if (asked != null && asked != lastAsked) {
            lastAsked = asked;
            int[] granted = new int[asked.requestedPermissions.length];
            for (int i = 0; i < granted.length; i++) {
                if (refuses.contains(asked.requestedPermissions[i])) {
                    granted[i] = android.content.pm.PackageManager.PERMISSION_DENIED;
                } else {
                    shadowOf(app).grantPermissions(asked.requestedPermissions[i]);
                }
            }
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            changed = true;
        }
        // Robolectric hands back the latest start first: start them in the order the app asked
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        for (Intent next : started) {
            start(next);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
                if (wasTop && !stack.isEmpty()) {
                    top().restart().start().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** The fragments on screen, top activity first. */
    public List<Fragment> fragments() {
        List<Fragment> out = new ArrayList<>();
        Activity a = activity();
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isAdded()) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** The fragment of the given type on screen, or null. */
    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : fragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    /** The open dialog: the latest one shown of the activity on top (a gone activity's windows go with it). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context owner = d.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && owner == activity()) {
                return d;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity a = activity();
        return a == null ? null : a.getWindow().getDecorView();
    }

    /** The texts a user sees: the open dialog's, else the activity's. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = activity();
        s.append(a == null ? "(no activity)" : a.getClass().getSimpleName());
        for (Fragment f : fragments()) {
            s.append(" > ").append(f.getClass().getSimpleName());
        }
        if (dialog() != null) {
            s.append(" + dialog");
        }
        return s.toString();
    }

    private void report() {
        if (!print) {
            return;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("[toast] " + toast);
            lastToast = toast;
        }
        String now = screen() + "\n    " + String.join(" | ", texts());
        if (!now.equals(lastScreen)) {
            System.out.println("[screen] " + now);
            lastScreen = now;
        }
    }

    /** The view with the id on screen (the open dialog first). */
    public <T extends View> T view(int id) {
        View root = root();
        View v = root == null ? null : root.findViewById(id);
        if (v == null && activity() != null) {
            v = activity().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + screen());
        }
        @SuppressWarnings("unchecked")
        T t = (T) v;
        return t;
    }

    public Phone type(int id, String text) {
        View v = view(id);
        EditText e = v instanceof ComplexEditText ? ((ComplexEditText) v).getEditText() : (EditText) v;
        e.requestFocus();
        e.setText(text);
        return settle(1500);
    }

    public Phone tap(int id) {
        View v = view(id);
        if (!v.isEnabled()) {
            throw new AssertionError(app.getResources().getResourceEntryName(id) + " is disabled on " + screen());
        }
        v.performClick();
        return settle();
    }

    /** Taps the shown text (a list row, a label): the nearest view that takes the click gets it. */
    public Phone tapText(String text) {
        return tap(root(), text);
    }

    /** Taps the text shown inside the view with the id (a list of its own). */
    public Phone tapText(int within, String text) {
        return tap(view(within), text);
    }

    private Phone tap(View in, String text) {
        View v = find(in, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to tap showing \"" + text + "\" on " + screen() + ": " + texts());
        }
        v.performClick();
        return settle();
    }

    private static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device activity the app started for a result hands back its result, as Android does. */
    public Phone result(int resultCode, Intent data) {
        ShadowActivity top = shadowOf(activity());
        top.receiveResult(top.getNextStartedActivityForResult().intent, resultCode, data);
        return settle();
    }

    /** Presses the keys of the app's number keypad (MyNumberInputView) on screen, one by one. */
    public Phone keys(String keys) {
        int[] digits = {R.id.v0, R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6, R.id.v7, R.id.v8, R.id.v9};
        for (char c : keys.toCharArray()) {
            view(c == '.' ? R.id.vDot : digits[c - '0']).performClick();
        }
        return settle();
    }

    /** The user taps a notification: its PendingIntent starts the activity it holds, and the app settles. */
    public Phone tap(android.app.Notification notification) {
        return open(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Starts an activity as the system does for another app or a notification, and lets the app settle. */
    public Phone open(Intent intent) {
        start(intent);
        return settle();
    }

    /** Drags a pull-to-refresh layout by dy pixels and lets go: down (dy > 0) refreshes, up loads more. */
    public Phone drag(int id, int dy) {
        View v = view(id);
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {y, y + Math.signum(dy) * 40, y + dy, y + dy};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, at[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        return settle();
    }

    /** Turns the phone: Android makes the activity on top again from its saved state. */
    public Phone rotate() {
        top().recreate();
        return settle();
    }

    /** Presses the back key: its down and up events go to the activity, as the device sends them. */
    public Phone back() {
        Activity a = activity();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
