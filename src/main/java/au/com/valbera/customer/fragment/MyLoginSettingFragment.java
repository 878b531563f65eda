/*
 * Lets the signed-in user manage login. It shows either a set-password row or a change-password
 * row, depending on whether the profile already has a login password, and it toggles fingerprint
 * login. The fingerprint choice is stored as "1" or "0" under LOGIN_BY_FINGER_PRINT through
 * DataStore and mirrored on the switch. Turning fingerprint login on needs a matching scan in a
 * dialog; turning it off needs confirmation in a system dialog. Both the set and forgot actions
 * build a UserSettingInfo from the cached profile and pass it to UserController.verifyIdentity.
 */
package au.com.valbera.customer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.FingerprintUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MySwitchView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_settings_login)
public class MyLoginSettingFragment extends BaseFragment {

    @ViewInject(R.id.swFingerPrint)
    private MySwitchView swFingerPrint;
    @ViewInject(R.id.llSetLoginPassword)
    private ViewGroup llSetLoginPassword;
    @ViewInject(R.id.llResetLoginPassword)
    private ViewGroup llResetLoginPassword;

    /**
     * Passed to startIdentify as the number of scan attempts allowed. onNotMatch receives how many
     * of these remain.
     */
    private static final int MAX_AVAILABLE_TIMES = 3;
    /**
     * This is created only when enabling is tried, so it can be null. Every use outside the
     * identify callbacks checks for null first.
     */
    private FingerprintIdentify mFingerprintIdentify;
    /**
     * Both this tip and the dialog below are set by showFingerDialog and are replaced each time it
     * runs.
     */
    private TextView mFingerprintAuthTip;
    private Dialog mFingerprintDialog;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept and returned on every path, including the not-logged-in one, where
        // the activity is finished before the rows are touched.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        UserInfo info = UserController.getInstance(getContext()).getUser();
        if (info == null || info.getProfile() == null) {
            UIUtils.showToast(getContext(), R.string.user_login_need);
            getActivity().finish();
            return mRootView;
        }
        // Exactly one of the two rows is visible: reset when a login password exists, set
        // otherwise.
        if (info.getProfile().hasLoginPassword()) {
            llResetLoginPassword.setVisibility(View.VISIBLE);
            llSetLoginPassword.setVisibility(View.GONE);
        } else {
            llResetLoginPassword.setVisibility(View.GONE);
            llSetLoginPassword.setVisibility(View.VISIBLE);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String loginByFingerprint = DataStore.getInternalData(getContext(), Const.SavedKey.LOGIN_BY_FINGER_PRINT);
        // Only the exact string "1" turns the switch on. A missing or any other stored value
        // leaves it off.
        swFingerPrint.setSwitch("1".equals(loginByFingerprint));
    }

    @Event(R.id.rlFingerPrint)
    private void useFingerPrint(View view) {
        fingerPrintCheck();
    }

    @Event(R.id.rlSetLoginPassword)
    private void setLoginPassword(View view) {
        // Setting a first password goes through the same identity check as a forgotten one.
        forgetPassword();
    }

    @Event(R.id.rlResetLoginPassword)
    private void resetLoginPassword(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING_CHANGE_LOGIN_PWD), R.string.my_settings_login_password);
    }

    @Event(R.id.rlForgetLoginPassword)
    private void forgotLoginPassword(View view) {
        forgetPassword();
    }

    /**
     * Needs a logged-in user with a profile; otherwise it only shows a toast. The three links are
     * looked up on the profile by name and give the phone-code, email-code and pay-password
     * routes. verifyIdentity receives the ordinal of changeLoginPwd as its target.
     */
    private void forgetPassword() {
        UserInfo info = UserController.getInstance(getContext()).getUser();
        if (info == null || info.getProfile() == null) {
            UIUtils.showToast(getContext(), R.string.user_login_need);
            return;
        }
        UserSettingInfo userSettingInfo = new UserSettingInfo();
        userSettingInfo.setMobile(info.getProfile().getMobile());
        userSettingInfo.setEmail(info.getProfile().getEmail());
        userSettingInfo.setUserId(info.getUserId());
        userSettingInfo.setVerifyPhoneUrl(info.getProfile().getLink("resetLoginPasswordBySendVCode"));
        userSettingInfo.setVerifyEmailUrl(info.getProfile().getLink("resetLoginPasswordBySendEmailVerifyCode"));
        userSettingInfo.setVerifyPayPwdUrl(info.getProfile().getLink("resetLoginPasswordByValidPaymentPassword"));
        UserController.get().verifyIdentity(this, userSettingInfo, Const.AuthTarget.changeLoginPwd.ordinal());
    }

    private void fingerPrintCheck() {
        /**
         * 如果设置了指纹
         */
        if (swFingerPrint.isSwitchOn()) {
            // The switch is on in this branch, so this passes false and asks to turn fingerprint
            // login off.
            goSettingFinger(!swFingerPrint.isSwitchOn());
        } else {
            // A new FingerprintIdentify is made on each attempt to enable. This is the instance
            // the dismiss listener and onDestroy cancel.
            mFingerprintIdentify = new FingerprintIdentify(getContext(), new BaseFingerprint.ExceptionListener() {
                @Override
                public void onCatchException(Throwable exception) {
                }
            });

            // When the library reports fingerprint as not usable, no dialog or scan is started.
            if (!mFingerprintIdentify.isFingerprintEnable()) {
                UIUtils.showToast(getContext(), R.string.my_settings_finger_support_fail);
                return;
            }
            startIdentify();
        }
    }

    /**
     * 显示指纹dialog
     */
    public void showFingerDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_verify_fingerprint, null, false);
        mFingerprintAuthTip = (TextView) view.findViewById(R.id.desc);
        mFingerprintDialog = UIUtils.showSimpleDialog(getContext(), view);
        // Every dismissal, whether by the button or by a callback, cancels the running scan and
        // FingerprintUtil. Closing the dialog is therefore enough to stop identification.
        mFingerprintDialog.setOnDismissListener(dialog -> {
            if (mFingerprintIdentify != null) {
                mFingerprintIdentify.cancelIdentify();
            }
            FingerprintUtil.cancel();
        });
        view.findViewById(R.id.cmd).setOnClickListener(v -> {
            mFingerprintDialog.dismiss();
        });
    }

    private void closeFingerDialog() {
        if (mFingerprintDialog != null) {
            mFingerprintDialog.dismiss();
        }
    }

    /**
     * 修改指纹设置
     *
     * @param open true : 打开指纹  false : 关闭指纹
     */
    private void goSettingFinger(boolean open) {
        if (open) {
            setLoginFingerprint(true); // 设置打开状态
        } else {
            // 设置关闭状态
            UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, getString(R.string.my_settings_login_fingerprint_close), (dialogInterface, i) -> {
                setLoginFingerprint(false);
            });
        }
    }

    /**
     * The value is stored before the switch is updated, so the two agree. "1" means on and "0"
     * means off; onViewCreated reads the value back.
     */
    private void setLoginFingerprint(boolean isOpen) {
        if (!isOpen) {
            DataStore.setInternalData(getContext(), Const.SavedKey.LOGIN_BY_FINGER_PRINT, "0");
            swFingerPrint.setSwitch(false);
        } else {
            DataStore.setInternalData(getContext(), Const.SavedKey.LOGIN_BY_FINGER_PRINT, "1");
            swFingerPrint.setSwitch(true);
        }
    }

    /**
     * 显示指纹dialog并开始识别指纹。
     */
    public void startIdentify() {
        // The dialog is shown before scanning starts so that the callbacks can write to
        // mFingerprintAuthTip.
        showFingerDialog();
        mFingerprintIdentify.startIdentify(MAX_AVAILABLE_TIMES, new BaseFingerprint.FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {
                closeFingerDialog();
                // When reached from fingerPrintCheck the switch is off, so this passes true and
                // turns fingerprint login on.
                goSettingFinger(!swFingerPrint.isSwitchOn());
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // Reaching zero remaining attempts ends the scan and closes the dialog. Earlier
                // mismatches keep the dialog open and shake the tip so the user can try again.
                if (availableTimes <= 0) {
                    //关闭Fingerprint模块
                    mFingerprintIdentify.cancelIdentify();
                    if (mFingerprintDialog != null) mFingerprintDialog.dismiss();
                }
                mFingerprintAuthTip.setText(R.string.my_settings_finger_not_matched);
                mFingerprintAuthTip.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.view_shake));
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                // Any failure ends the scan and the dialog with one generic toast; isDeviceLocked
                // is not checked.
                mFingerprintIdentify.cancelIdentify();
                if (mFingerprintDialog != null) {
                    mFingerprintDialog.dismiss();
                }
                UIUtils.showToast(getContext(), R.string.my_settings_finger_not_matched_2);
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                // Uses the same teardown as onFailed but shows the too-many-attempts message.
                mFingerprintIdentify.cancelIdentify();
                if (mFingerprintDialog != null) mFingerprintDialog.dismiss();
                UIUtils.showToast(getContext(), R.string.my_settings_finger_to_many_times);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A scan still running when the fragment is destroyed is cancelled, along with
        // FingerprintUtil, as the dialog's dismiss listener does.
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
        FingerprintUtil.cancel();
    }
}
