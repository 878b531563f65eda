/*
 * Shows the payment settings screen: a fingerprint-payment switch and an entry that either sets or
 * changes the payment password. onCreateView shows a loading view and fetches the account profile.
 * Only on success does it swap in the real layout, with the switch state and password label filled
 * in; on failure it shows a failed view. Turning the switch off asks for confirmation and then
 * sends a disable request. Turning it on needs a device fingerprint match (at most
 * MAX_AVAILABLE_TIMES attempts) and then a six-digit payment password, which is sent with the
 * enable request. An EventBus event updates the password entry once a password has been set
 * elsewhere.
 */
package au.com.valbera.customer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountProfile;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.AccountSettingController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.FingerprintUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.AlertDialog;
import au.com.valbera.customer.view.MyNumberInputView;
import au.com.valbera.customer.view.MySwitchView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_settings_payment)
public class MyPaymentSettingFragment extends BaseFragment {
    @ViewInject(R.id.swFingerPrint)
    private MySwitchView swFingerPrint;
    @ViewInject(R.id.txtSetPaymentPassword)
    private TextView txtSetPaymentPassword;

    /**
     * True while the account still has no payment password; it picks both the entry label and
     * whether a tap opens the set flow or the change flow.
     */
    private boolean needSetPayPwd;

    /**
     * Six digit cells of the password dialog, filled left to right; mPwdInputIdx counts the filled
     * cells and stays within 0..6.
     */
    TextView[] views;
    private int mPwdInputIdx = 0;
    private Dialog mFingerprintDialog;
    private TextView mFingerprintAuthTip;
    /**
     * Number of fingerprint attempts handed to startIdentify before identification ends.
     */
    private static final int MAX_AVAILABLE_TIMES = 3;
    private FingerprintIdentify mFingerprintIdentify;

    private AccountProfile mAccountProfile;
    /**
     * The inflated layout is held here while the loading view is shown and is added to the wrapper
     * only after the profile loads.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper is returned instead of this layout, so the loading, failed and real views
        // can be swapped inside it.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so a view created again registers
        // once.
        EventBus.getDefault().register(this);
        getWrapper().addView(createLoadingView());
        getAccountProfile();
        return getWrapper();
    }

    /**
     * On success, mAccountProfile is set before the layout is shown, so handlers on that layout
     * can read it.
     */
    private void getAccountProfile() {
        AccountSettingController.getInstance(getContext()).getAccountProfile(new IBaseCallback<AccountProfile>() {
            @Override
            public void onSuccess(AccountProfile r) {
                mAccountProfile = r;
                // The switch follows the server's fingerprint state, not any local setting.
                swFingerPrint.setSwitch(r.getFingerprint_state());

                // The password state comes from the cached user in UserController, not from the
                // profile just fetched.
                needSetPayPwd = UserController.getInstance(getContext()).getUser().getAccount().needSetPaymentPassword();
                if (needSetPayPwd)
                    txtSetPaymentPassword.setText(R.string.user_pay_password);
                else
                    txtSetPaymentPassword.setText(R.string.user_change_pay_pwd);

                // Replaces the loading view with the real settings layout.
                getWrapper().removeAllViews();
                getWrapper().addView(mRootView);
            }

            @Override
            public void onFailure(String code, String content) {
                getWrapper().removeAllViews();
                getWrapper().addView(createFailedView());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Event(R.id.swFingerPrint)
    private void useFingerPrint(View view) {
        fingerPrintCheck();
    }

    @Event(R.id.layoutPaymentOrder)
    private void paymentOrder(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING_PAYMENT_ORDER), R.string.my_settings_payment_priority);
    }

    @Event(R.id.layoutSetPaymentPassword)
    private void toSetPayPassword(View view) {
        if (needSetPayPwd) {
            startFragment(new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD), R.string.user_pay_password);
        } else {
            Action action = new Action(FragmentFactory.FRAG_CHANGE_PAY_PWD_TIP);
            action.newStack = true;
            // The link comes from the profile stored in onSuccess; this entry is only visible
            // after that assignment.
            action.arg3 = mAccountProfile.getLink("validPaymentPassword");
            startFragment(action, R.string.user_change_pay_pwd_title);
        }
    }

    /**
     * Turning the switch off needs no fingerprint. Turning it on needs a fingerprint match first
     * and then the password dialog.
     */
    private void fingerPrintCheck() {
        if (swFingerPrint.isSwitchOn()) {
            goSettingFinger(!swFingerPrint.isSwitchOn());
            return;
        }
        // A new instance is made for each attempt and kept, so that dismissing the dialog and
        // onDestroy can cancel it.
        mFingerprintIdentify = new FingerprintIdentify(getContext(), new BaseFingerprint.ExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            }
        });
        // If the library reports fingerprint unavailable, a toast is shown and the switch stays
        // off.
        if (!mFingerprintIdentify.isFingerprintEnable()) {
            UIUtils.showToast(getContext(), R.string.my_settings_finger_support_fail);
            return;
        }
        startIdentify();
    }

    /**
     * Any dismissal of this dialog, whether by its button, by closeFingerDialog or by the identify
     * callbacks, cancels the running identification through the dismiss listener.
     */
    public void showFingerDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_verify_fingerprint, null, false);
        mFingerprintAuthTip = (TextView) v.findViewById(R.id.desc);
        mFingerprintDialog = UIUtils.showSimpleDialog(getContext(), v);
        mFingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mFingerprintIdentify != null) {
                    mFingerprintIdentify.cancelIdentify();
                }
                FingerprintUtil.cancel();
            }
        });
        v.findViewById(R.id.cmd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFingerprintDialog.dismiss();
            }
        });
    }

    private void closeFingerDialog() {
        if (mFingerprintDialog != null) mFingerprintDialog.dismiss();
    }

    /**
     * switchOn is the target state. For example, if the switch is on, fingerPrintCheck passes
     * false; the user confirms, setFingerPrint("", false) is sent, and on success the switch is
     * set to false.
     */
    private void goSettingFinger(final boolean switchOn) {
        if (switchOn) {
            inputPassword();
        } else {
            UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, getString(R.string.setting_switch_off), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog();
                    AccountSettingController.getInstance(getContext()).setFingerPrint("", false, new IBaseCallback<String>() {
                        @Override
                        public void onSuccess(String r) {
                            swFingerPrint.setSwitch(switchOn);
                            closeProgressDialog();
                        }

                        @Override
                        public void onFailure(String code, String content) {
                            UIUtils.showToast(getContext(), content);
                            closeProgressDialog();
                        }
                    });
                }
            });
        }
    }

    public void startIdentify() {
        // Must run before identification starts, because the callbacks write to
        // mFingerprintAuthTip and dismiss mFingerprintDialog.
        showFingerDialog();
        mFingerprintIdentify.startIdentify(MAX_AVAILABLE_TIMES, new BaseFingerprint.FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {
                closeFingerDialog();
                // Identification only starts while the switch is off, so this passes true and
                // opens the password dialog.
                goSettingFinger(!swFingerPrint.isSwitchOn());
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // Once no attempts remain, identification is cancelled and the dialog closed; the
                // mismatch text and shake below are still applied to the tip view.
                if (availableTimes <= 0) {
                    mFingerprintIdentify.cancelIdentify();
                    if (null != mFingerprintDialog) mFingerprintDialog.dismiss();
                }
                mFingerprintAuthTip.setText(R.string.my_settings_finger_not_matched);
                mFingerprintAuthTip.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.view_shake));
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                mFingerprintIdentify.cancelIdentify();
                if (null != mFingerprintDialog) mFingerprintDialog.dismiss();
                UIUtils.showToast(getContext(), R.string.my_settings_finger_not_matched_2);
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                mFingerprintIdentify.cancelIdentify();
                if (null != mFingerprintDialog) mFingerprintDialog.dismiss();
                UIUtils.showToast(getContext(), R.string.my_settings_finger_to_many_times);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops identification that is still running when the fragment goes away.
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
        FingerprintUtil.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void inputPassword() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_pay_password, null, false);
        views = new TextView[6];
        views[0] = (TextView) v.findViewById(R.id.txtCode1);
        views[1] = (TextView) v.findViewById(R.id.txtCode2);
        views[2] = (TextView) v.findViewById(R.id.txtCode3);
        views[3] = (TextView) v.findViewById(R.id.txtCode4);
        views[4] = (TextView) v.findViewById(R.id.txtCode5);
        views[5] = (TextView) v.findViewById(R.id.txtCode6);
        // Reset so a reopened dialog starts filling at the first cell.
        mPwdInputIdx = 0;
        final AlertDialog dialog = UIUtils.showViewDialog(getContext(), getString(R.string.my_settings_payment_password), v);
        MyNumberInputView niKeyboard = (MyNumberInputView) v.findViewById(R.id.niKeyboard);
        niKeyboard.setInputCallback(new MyNumberInputView.IInputResult() {
            @Override
            public void input(String code) {
                // The decimal key is ignored; the password is digits only.
                if (".".equals(code)) return;
                if ("DEL".equals(code)) {
                    // DEL on empty cells does nothing; otherwise it steps back and clears the last
                    // filled cell.
                    if (mPwdInputIdx == 0) return;
                    views[--mPwdInputIdx].setText("");
                } else {
                    if (mPwdInputIdx >= 6) return;
                    views[mPwdInputIdx++].setText(code);
                    // The sixth digit submits at once, joining the cells in order. For example,
                    // 1,2,3,4,5,6 gives "123456". Further digits are ignored until clearPassword
                    // resets the index.
                    if (mPwdInputIdx == 6) {
                        String pwd = "";
                        for (TextView textView : views) {
                            pwd += textView.getText().toString();
                        }
                        authPayPassword(pwd, dialog);
                    }
                }
            }
        });
    }

    /**
     * Does nothing if the password dialog was never opened.
     */
    public void clearPassword() {
        if (views != null) {
            for (int i = 0; i < views.length; i++) {
                views[i].setText("");
            }
            mPwdInputIdx = 0;
        }
    }

    /**
     * The enable request carries the password. On success it closes the dialog and turns the
     * switch on.
     */
    private void authPayPassword(String payPassword, final AlertDialog dialog) {
        showProgressDialog();
        AccountSettingController.getInstance(getContext()).setFingerPrint(payPassword, true, new IBaseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                closeProgressDialog();
                if (dialog != null) dialog.dismiss();
                UIUtils.showToast(getContext(), R.string.setting_switch_succeed);
                swFingerPrint.setSwitch(true);
            }

            @Override
            public void onFailure(String code, String content) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), content);
                // For any code other than "-1" the cells are cleared for another try. With "-1"
                // the digits stay, the index stays at 6, and only DEL changes the input.
                if (!"-1".equals(code)) {
                    clearPassword();
                }
            }
        });
    }

    /**
     * Switches the entry to "change payment password" once a payment password has been set.
     */
    public void onEventMainThread(Object obj) {
        // Objects that are not BaseEvent are ignored.
        if (!(obj instanceof BaseEvent))
            return;
        BaseEvent event = (BaseEvent) obj;
        switch (event.what) {
            // A new pay password flips the entry to the change flow without reloading the profile.
            case EventType.WHAT_SET_PAY_PASSWORD_OK:
                needSetPayPwd = false;
                txtSetPaymentPassword.setText(R.string.user_change_pay_pwd);
                break;
            default:

                break;
        }
    }

}
