/*
 * Every subclass registers with EventBus and xUtils view injection on create, and joins a static
 * list of live activities. It also joins a static task stack, but only once createTask has started
 * one. destroyAll finishes every listed activity and drops both collections, while clearTask
 * finishes only the stacked ones. A token-failure event shows one alert whose confirm signs out,
 * finishes everything and opens the login fragment through startFragment. Both collections are
 * static and shared by all subclasses.
 */
package au.com.valbera.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xutils.x;

/**
 * Tracks every activity until it is destroyed, so that destroyAll can finish them all at once, for
 * example on sign-out.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until the first onCreate and again after destroyAll; onCreate recreates it lazily.
     */
    public static List<Activity> activityList;

    /**
     * Null means no task is running, and onCreate pushes only while one exists.
     */
    private static Stack<Activity> taskQueue;
    /**
     * Kept so a second token-failure event while the alert is showing opens no further dialog.
     */
    private Dialog m401Dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; events arrive at onEventMainThread.
        EventBus.getDefault().register(this);
        x.view().inject(this);

        if (null == activityList) {
            activityList = new ArrayList<>();
        }
        activityList.add(this);

        if (null != taskQueue) {
            taskQueue.push(this);
        }

        // 禁用自动填充功能（AutoFillService）
        disableAutoFill();

    }

    /**
     * 禁用自动填充功能 - 如果支持
     */
    private void disableAutoFill() {
        // setImportantForAutofill exists from API 26, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decorView = getWindow().getDecorView();
            decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public static void destroyAll() {
        if (null != activityList) {
            // finish() only requests the close, so onDestroy runs later, after the list has been
            // nulled below.
            for (Activity item : activityList) {

                if (null != item) {
                    item.finish();

                }
            }
            if (taskQueue != null) {
                taskQueue.clear();
                taskQueue = null;
            }

            activityList.clear();
            // Later onDestroy calls see null and skip removal; the next onCreate starts a fresh
            // list.
            activityList = null;
        }
    }

    /**
     * Starts a new task with this activity as its bottom entry; entries of an earlier task are
     * dropped without being finished.
     */
    public void createTask(Activity activity) {
        if (null == taskQueue) {
            taskQueue = new Stack<>();
        } else {
            taskQueue.clear();
        }
        taskQueue.push(this);
    }

    /**
     * Removes the top entry without finishing it; does nothing when no task exists.
     */
    public void popTask() {
        if (null == taskQueue || taskQueue.empty()) {
            return;
        }
        taskQueue.pop();
    }

    public void clearTask() {
        if (null == taskQueue || taskQueue.empty()) {
            return;
        }
        // The size is captured first because each pop shrinks the stack; activities already
        // finishing are not finished again.
        for (int i = taskQueue.size(), temp = 0; temp < i; temp++) {
            Activity activity = taskQueue.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        taskQueue.clear();
        // Nulling stops onCreate from pushing until createTask runs again.
        taskQueue = null;
    }

    public void onEventMainThread(Object event) {
        // EventBus delivers every posted object here, so anything other than a BaseEvent is
        // ignored.
        if (!(event instanceof BaseEvent)) {
            return;
        }

        BaseEvent msg = (BaseEvent) event;
        if (msg.what == EventType.WHAT_USER_TOKEN_FAIL) {

            if (null != m401Dialog && m401Dialog.isShowing()) {
                return;
            }

            // 用户登录过时, 登出应用
            m401Dialog = UIUtils.showAlertDialog(this, getString(R.string.user_login_timeout),
                    (dialog, which) -> {
                        // The reference is captured before destroyAll finishes every activity,
                        // including this one. A failed sign-out shows its message.
                        final BaseActivity activity = this;
                        UserController.getInstance(activity).signOut(new IBaseCallback() {
                            @Override
                            public void onSuccess(Object obj) {
                                // The finishing activity still serves as the context for
                                // startFragment, so the login screen opens after all tracked
                                // activities are finished.
                                BaseActivity.destroyAll();
                                // A null title means no title extra is added.
                                activity.startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR), null);
                            }

                            @Override
                            public void onFailure(String errCode, String errInfo) {
                                UIUtils.showToast(activity, errInfo);
                            }
                        });
                    });
        }
    }

    /**
     * Opens GenericActivity with the given action and an optional title.
     */
    public void startFragment(Action action, String title) {
        Intent intent = new Intent(this, GenericActivity.class);
        intent.putExtra(GenericActivity.EXTRA_ACTION, action);
        // Null or empty titles are left out of the intent.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, title);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy; the null check covers activities destroyed after
        // destroyAll nulled the list.
        EventBus.getDefault().unregister(this);
        if (null != activityList) {
            activityList.remove(this);
        }
        super.onDestroy();
    }
}
