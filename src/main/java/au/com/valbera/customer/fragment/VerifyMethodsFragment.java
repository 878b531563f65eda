/*
 * Shows one button for each verification method that the user's settings give a link for (email,
 * payment password or SMS). Tapping a button starts the matching verification screen and carries
 * the target page along. onViewCreated hides all three buttons, then shows each one whose link in
 * UserSettingInfo is non-empty. If the settings object is null, no button shows. Each click
 * handler builds an Action with arg0 set to mTargetPage plus the chosen link.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserSettingInfo;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_verify_select)
public class VerifyMethodsFragment extends BaseFragment {

    @ViewInject(R.id.btn_verify_email)
    private Button mBtnVerifyEmail;
    @ViewInject(R.id.btn_verify_payment)
    private Button mBtnVerifyPayment;
    @ViewInject(R.id.btn_verify_sms)
    private Button mBtnVerifySms;
    private String linkEmail;
    private String linkPayPassword;
    private String linkSMS;
    /**
     * Read from action.obj; its link getters decide which buttons are visible.
     */
    UserSettingInfo mUserSettings;

    private int mTargetPage;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();
        mTargetPage = action.arg0;
        mUserSettings = (UserSettingInfo) action.obj;

        // Hiding everything first means any method without a link stays hidden.
        mBtnVerifySms.setVisibility(View.GONE);
        mBtnVerifyEmail.setVisibility(View.GONE);
        mBtnVerifyPayment.setVisibility(View.GONE);
        if(mUserSettings != null){
            linkEmail = mUserSettings.getVerifyEmailUrl();
            linkPayPassword = mUserSettings.getVerifyPayPwdUrl();
            linkSMS = mUserSettings.getVerifyPhoneUrl();
            if (!TextUtils.isEmpty(linkEmail)) {
                mBtnVerifyEmail.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(linkPayPassword)) {
                mBtnVerifyPayment.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(linkSMS)) {
                mBtnVerifySms.setVisibility(View.VISIBLE);
            }
        }
    }

    @Event(R.id.btn_verify_email)
    private void verifyEmail(View view) {
        //by email
        Action action = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_CHECK);
        action.arg0 = mTargetPage;
        // arg3 carries the email link and arg4 the account email.
        action.arg3 = linkEmail;
        action.arg4 = mUserSettings.getEmail();
        startFragment(action, R.string.user_verify_by_email);
    }

    @Event(R.id.btn_verify_sms)
    private void verifySMS(View view) {
        //by sms
        Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
        action.arg0 = mTargetPage;
        // For SMS, the link goes in arg5 rather than arg3, and arg10 is set to true.
        action.arg5 = linkSMS;
        action.arg10 = true;
        startFragment(action, R.string.verification_code);
    }

    @Event(R.id.btn_verify_payment)
    private void verifyPayment(View view) {
        //by payPassword
        Action action = new Action(FragmentFactory.FRAG_VERIFY_PAY_PASSWORD);
        action.arg0 = mTargetPage;
        action.arg3 = linkPayPassword;
        // The payment-password screen gets the link in arg3 and the user id in arg4.
        action.arg4 = mUserSettings.getUserId();
        startFragment(action, R.string.user_verify_pay_pwd);
    }

}
