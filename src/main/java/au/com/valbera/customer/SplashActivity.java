/*
 * Startup screen that decides where a launch ends up. onCreate stores any push-notification extras
 * on the MainController singleton, then starts a device check with the server once setPermission
 * reports true; a successful check refreshes the Firebase message token and runs auto-login (a
 * fingerprint gate when enabled, then saved login parameters, then a live Facebook token), ending
 * at MainActivity or the login fragment, while a failed check shows the welcome fragment. When
 * permission is granted through the runtime dialog, getRootLink runs instead and ends on the
 * welcome fragment. Every navigation passes through doDelayedTask, which reads mAsyncTime so the
 * splash stays at least DELAY_TASK_TIME after the request began.
 */
package au.com.valbera.customer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.NotifyBean;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.fragment.BaseFragment;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.FingerprintUtil;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

public class SplashActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Start time in milliseconds of the latest device check, set by getRootLink and getMainInfo
     * and read by doDelayedTask; while it is still 0 the elapsed time is huge, so a navigation
     * would run at once.
     */
    private long mAsyncTime = 0;//异步请求的时间
    /**
     * Attempt limit passed to FingerprintIdentify.startIdentify; onNotMatch receives the attempts
     * left out of this.
     */
    private static final int MAX_AVAILABLE_TIMES = 3;//最多尝试次数
    /**
     * Minimum time in milliseconds the splash stays visible, counted from mAsyncTime rather than
     * from the response.
     */
    private static final int DELAY_TASK_TIME = 1000;//启动页停留时间

    /**
     * Tip label inside the fingerprint dialog, assigned only in showFingerDialog, so the identify
     * callbacks depend on that dialog having been shown first.
     */
    private TextView mFingerprintAuthTip;

    /**
     * Created only in checkAutoLogin when fingerprint login is enabled and null otherwise, which
     * is why onDestroy and the dismiss listener null-check it.
     */
    private FingerprintIdentify mFingerprintIdentify;

    /**
     * Dialog from the latest showFingerDialog call; dismissing it fires the listener that cancels
     * identification.
     */
    private Dialog mFingerprintDialog;
    /**
     * Loading bar hidden while the fingerprint dialog is up and shown again by closeFingerDialog.
     */
    private ProgressBar mPbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mPbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        initDynamicLinks();
        // A non-empty "link" extra means the launch came with notification data; its type and
        // result extras travel with it in a NotifyBean, and otherwise the singleton's bean is
        // reset to null so one from an earlier launch is not kept.
        String link = getIntent().getStringExtra("link");
        if (!TextUtils.isEmpty(link)) {
            NotifyBean bean = new NotifyBean();
            bean.setLink(link);
            String type = getIntent().getStringExtra("type");
            String result = getIntent().getStringExtra("result");
            bean.setType(type);
            bean.setResult(result);
            MainController.getInstance(this).setNotifyBean(bean);
        } else {
            MainController.getInstance(this).setNotifyBean(null);
        }
        // The device check starts here only when setPermission returns true; otherwise the flow
        // resumes in onRequestPermissionsResult or onActivityResult.
        if (PermissionUtils.setPermission(this, PermissionUtils.permissionMust, PermissionUtils.REQUESTCODE_MULTI)) {
            getMainInfo();
        }
    }

    /**
     * Device check used after a runtime permission grant: it refreshes the message token only on
     * success, but both outcomes end on the welcome fragment. mAsyncTime is stamped first so the
     * one-second minimum counts from the request.
     */
    private void getRootLink() {
        mAsyncTime = System.currentTimeMillis();
        MainController.getInstance(this).checkDevice(new IBaseCallback<LinkInfo>() {
            @Override
            public void onSuccess(LinkInfo content) {
                updateMsgToken();
                toWelcome();
            }

            @Override
            public void onFailure(String errorNo, String errorMsg) {
                toWelcome();
            }
        });

    }

    /**
     * Device check on the normal start path: success refreshes the token and moves on to
     * checkAutoLogin, while failure skips login entirely and shows the welcome fragment.
     */
    private void getMainInfo() {
        mAsyncTime = System.currentTimeMillis();
        MainController.getInstance(this).checkDevice(new IBaseCallback<LinkInfo>() {
            @Override
            public void onSuccess(LinkInfo content) {
                updateMsgToken();
                checkAutoLogin();

            }

            @Override
            public void onFailure(String errorNo, String errorMsg) {
                toWelcome();
            }
        });
    }

    /**
     * Needs mFingerprintIdentify to exist, as checkAutoLogin ensures. A match closes the dialog
     * and continues to autoLogin; a hard failure or a locked sensor cancels, shows a toast and
     * opens the login screen.
     */
    public void startIdentify() {
        showFingerDialog();
        mFingerprintIdentify.startIdentify(MAX_AVAILABLE_TIMES, new BaseFingerprint.FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {

                closeFingerDialog();
                autoLogin();
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // At zero attempts left, identification is cancelled and the dialog closed; in
                // every case the tip text then changes to the not-matched message and shakes.
                if (availableTimes <= 0) {
                    mFingerprintIdentify.cancelIdentify();
                    closeFingerDialog();
                }
                mFingerprintAuthTip.setText(R.string.my_settings_finger_not_matched);
                mFingerprintAuthTip.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.view_shake));
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                mFingerprintIdentify.cancelIdentify();
                closeFingerDialog();
                UIUtils.showToast(SplashActivity.this, R.string.my_settings_finger_not_matched_2);
                toLogin();
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                mFingerprintIdentify.cancelIdentify();
                closeFingerDialog();
                UIUtils.showToast(SplashActivity.this, R.string.my_settings_finger_to_many_times);
                toLogin();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops any identification still running when the activity is torn down, including one
        // started after the dialog was closed.
        super.onDestroy();
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
        FingerprintUtil.cancel();
    }

    /**
     * Inflates the dialog layout, points mFingerprintAuthTip at its desc view, and shows it.
     * Dismissing by any route cancels identification; the cmd button closes the dialog and
     * switches to the password login screen.
     */
    public void showFingerDialog() {
        mPbLoading.setVisibility(View.GONE);
        final SplashActivity activity = this;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_verify_fingerprint, null, false);

        mFingerprintAuthTip = (TextView) view.findViewById(R.id.desc);
        mFingerprintAuthTip.setText(R.string.my_settings_login_fingerprint_tip);

        mFingerprintDialog = UIUtils.showSimpleDialog(this, view);
        mFingerprintDialog.setOnDismissListener(dialog -> {

            if (activity.mFingerprintIdentify != null) {
                activity.mFingerprintIdentify.cancelIdentify();
            }
            FingerprintUtil.cancel();

        });
        view.findViewById(R.id.cmd)
                .setOnClickListener(v -> {
                    activity.closeFingerDialog();
                    activity.toLogin();
                });
    }

    /**
     * Restores the loading bar before dismissing, because the flow continues with a network login
     * or navigation.
     */
    private void closeFingerDialog() {
        mPbLoading.setVisibility(View.VISIBLE);
        if (mFingerprintDialog != null) {
            mFingerprintDialog.dismiss();
        }
    }

    /**
     * Only the saved value "1" enables the fingerprint gate; any other value, including null, goes
     * straight to autoLogin. A device that cannot use fingerprints gets a toast and logs in
     * without the gate.
     */
    private void checkAutoLogin() {
        String fingerLogin = DataStore.getInternalData(this, Const.SavedKey.LOGIN_BY_FINGER_PRINT);
        if ("1".equals(fingerLogin)) {
            mFingerprintIdentify = new FingerprintIdentify(this, status -> {
            });
            if (!mFingerprintIdentify.isFingerprintEnable()) {
                UIUtils.showToast(this, R.string.my_settings_finger_support_fail);
                autoLogin();
                return;
            }
            startIdentify();
        } else {
            autoLogin();
        }
    }

    /**
     * Replays the saved login parameter string through UserController.login: success opens
     * MainActivity and failure the login screen. With nothing saved, a valid Facebook token is
     * tried, and only without one does the user land on the login screen.
     */
    private void autoLogin() {
        String loginInfoString = DataStore.getInternalData(this, Const.SavedKey.LOGIN_USER_PARAMS);
        if (TextUtils.isEmpty(loginInfoString)) {
            if (tryFacebookLogin()) {
                return;
            }
            toLogin();
            return;
        }
        UserController.getInstance(this).login(loginInfoString, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo content) {
                toMain();
            }

            @Override
            public void onFailure(String errorNo, String errorMsg) {
                toLogin();
            }
        });
    }

    /**
     * 尝试用facebook帐号自动登录。
     *
     * @return true-尝试自动登录，false-不存在有效的facebook登录信息
     */
    private boolean tryFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as absent, so the caller falls through to the login screen.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            loginByFacebook(accessToken.getUserId());
            return true;
        }
        return false;
    }

    /**
     * Even a successful response goes to the login screen when its UserInfo has an empty userId;
     * only a response carrying an id reaches MainActivity.
     */
    private void loginByFacebook(String facebookId) {
        UserController.getInstance(this).loginByFacebook(facebookId, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo content) {
                if (!TextUtils.isEmpty(content.getUserId())) {
                    toMain();
                } else {
                    toLogin();
                }
            }

            @Override
            public void onFailure(String errorNo, String errorMsg) {
                toLogin();
            }
        });
    }

    /**
     * Runs the task once DELAY_TASK_TIME has passed since mAsyncTime. Example: a response 300 ms
     * after the request is posted with a 700 ms delay, and a response after 1500 ms runs at once.
     * new Handler() binds to the calling thread's Looper.
     */
    private void doDelayedTask(Runnable task) {
        long elapsed = System.currentTimeMillis() - mAsyncTime;
        //停留1s
        if (elapsed < DELAY_TASK_TIME) {
            new Handler().postDelayed(task, DELAY_TASK_TIME - elapsed);
        } else {
            task.run();
        }
    }

    /**
     * Finishing after the start keeps the splash out of the back stack.
     */
    private void toMain() {
        doDelayedTask(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    /**
     * Opens the login fragment with its title bar hidden, then finishes the splash.
     */
    private void toLogin() {
        doDelayedTask(() -> {
            startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR), null);
            finish();
        });
    }

    /**
     * Unlike toMain and toLogin, the splash stays alive: the welcome fragment is layered over the
     * content view and pushed on the back stack. commitAllowingStateLoss avoids the exception a
     * plain commit throws when the delayed task runs after state has been saved.
     */
    private void toWelcome() {
        doDelayedTask(() -> {
            BaseFragment fragment = FragmentFactory.createFragment(FragmentFactory.FRAG_SPLASH);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, fragment, "Splash")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity outright, so a welcome fragment on the back stack is not
        // popped first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any grant leads to getRootLink; a denial for REQUESTCODE_MULTI shows an alert that
        // points the user to the settings screen.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                getRootLink();
            }

            @Override
            public void onPermissionFailure(int requestCode) {
                if (requestCode == PermissionUtils.REQUESTCODE_MULTI) {
                    PermissionUtils.showRightsAlertToSettings(permissions, SplashActivity.this);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从权限设置页返回
        if (requestCode == Const.REQUEST_CODE_PERMISSION) {
            // Repeats the onCreate permission check and resumes the normal getMainInfo path; other
            // request codes are ignored.
            if (PermissionUtils.setPermission(this, PermissionUtils.permissionMust, PermissionUtils.REQUESTCODE_MULTI)) {
                getMainInfo();
            }
        }
    }

    /**
     * 比较MessageToken,不相同则更新
     */
    private void updateMsgToken() {
        String tokenNew = FirebaseInstanceId.getInstance().getToken();
        String savedToken = DataStore.getInternalData(this, Const.SavedKey.DEVICE_MSG_TOKEN_KEY);
        // Logs only whether each token is present, never its value.
        Utils.log("Firebase", "tokenNew1:" + (TextUtils.isEmpty(tokenNew) ? "empty" : "present"));
        Utils.log("Firebase", "tokenNew2:" + (TextUtils.isEmpty(savedToken) ? "empty" : "present"));
        // Nothing is sent when no new token is available or it equals the saved one; both
        // callbacks are empty, so an update failure goes unnoticed here.
        if (!TextUtils.isEmpty(tokenNew) && !tokenNew.equals(savedToken)) {
            MainController.getInstance(getBaseContext()).updateMsgToken(tokenNew, new IBaseCallback<String>() {
                @Override
                public void onSuccess(String content) {

                }

                @Override
                public void onFailure(String errorNo, String errorMsg) {

                }
            });
        }
    }

    /**
     * Reads any Firebase dynamic link from the launch intent and only logs it or the failure
     * message. Both listeners are tied to this activity, so the Task API removes them when it
     * stops.
     */
    private void initDynamicLinks() {

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        Utils.log("Firebase", "DeepLink=" + deepLink);
                    }
                })
                .addOnFailureListener(this, e -> Utils.log("Firebase", e.getMessage()));

    }

}
