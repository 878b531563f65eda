/*
 * Collects a four-digit SMS code typed on an on-screen number pad and submits it to bind a social
 * profile to a phone number. onViewCreated reads the region, mobile, two URLs and the profile from
 * the Action passed in, wires the pad to the four digit views, and starts a 60-second countdown
 * that keeps the resend link disabled. Typing the fourth digit calls submit, which sends the
 * joined digits to the verify URL. A failure clears the digits; on success, a reply with no user
 * id opens account creation and any other reply restarts at MainActivity. Resending uses the
 * get-code URL and restarts the countdown.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyNumberInputView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_register_vcode)
public class BindPhoneCheckFragment extends BaseFragment {

    @ViewInject(R.id.txtVerificationCode)
    private TextView txtVerificationCode;
    @ViewInject(R.id.txtGetMessage)
    private TextView txtGetMessage;
    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;
    @ViewInject(R.id.itemCode1)
    private TextView itemCode1;
    @ViewInject(R.id.itemCode2)
    private TextView itemCode2;
    @ViewInject(R.id.itemCode3)
    private TextView itemCode3;
    @ViewInject(R.id.itemCode4)
    private TextView itemCode4;

    private String mRegionNo;
    private String mMobile;
    private String mGetCodeUrl;
    private String mVerifyUrl;

    /**
     * Number of digits entered so far, from 0 to 4; it is also the index of the next empty view in
     * mViews, so the digit at position i goes into mViews[i].
     */
    private int mInputIndex;
    private TextView[] mViews;
    /**
     * Kept so onDestroy can cancel it; it is replaced each time a new countdown starts.
     */
    private CountDownTimer mTimer;
    private UserSocialProfile mSocialProfile;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // arg3 to arg6 hold the region code, mobile, get-code URL and verify URL, in the order
        // BindPhoneFragment fills them.
        Action action = (Action) getSerializable();
        mRegionNo = action.arg3;
        mMobile = action.arg4;
        mGetCodeUrl = action.arg5;
        mVerifyUrl = action.arg6;
        mSocialProfile = (UserSocialProfile) action.obj;

        // mViews must exist before the pad callback can write into it.
        mViews = new TextView[]{itemCode1, itemCode2, itemCode3, itemCode4};
        // The pad reports each key as a string; "." is ignored, "DEL" removes the last digit and
        // anything else is stored as the next digit.
        niKeyboard.setInputCallback(input -> {
            if (".".equals(input))
                return;

            if ("DEL".equals(input)) {
                if (mInputIndex == 0)
                    return;
                // Pre-decrement clears the last filled box: with index 3, the view at index 2 is
                // cleared and the index becomes 2.
                mViews[--mInputIndex].setText("");
            } else {
                // Once four digits are in, further keys are dropped until resetInput sets the
                // index back to 0.
                if (mInputIndex >= 4)
                    return;
                // Post-increment writes into the current empty box and then advances; reaching 4
                // submits the code without a separate button press.
                mViews[mInputIndex++].setText(input);
                if (mInputIndex == 4)
                    submit();
            }
        });

        // The resend link starts disabled because a code has just been sent; onFinish re-enables
        // it.
        txtGetMessage.setClickable(false);
        showMobile();
        startCountDownTimer();
    }

    private void startCountDownTimer() {
        // Counts down 60 seconds in one-second ticks, each showing the remaining whole seconds,
        // e.g. 42500 ms left shows 42.
        mTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String value = Utils.format(getString(R.string.user_register_verify_code_waiting), String.valueOf(millisUntilFinished / 1000));
                txtGetMessage.setText(Html.fromHtml(value));
                txtGetMessage.setTextColor(getResources().getColor(R.color.generic_hint_color));
            }

            @Override
            public void onFinish() {
                txtGetMessage.setText(Html.fromHtml(getString(R.string.user_register_get_message)));
                txtGetMessage.setTextColor(getResources().getColor(R.color.generic_name_color));
                txtGetMessage.setClickable(true);
            }
        }.start();
    }

    @Event(R.id.txtGetMessage)
    private void getVerificationCode(View view) {
        sendVCode();
    }

    private void showMobile() {
        // Shows the region code in brackets with a plus sign, followed by the mobile as returned
        // by Utils.getPrivateStr.
        txtVerificationCode.setText("(+" + mRegionNo + ")" + Utils.getPrivateStr(mMobile, true));
    }

    private void sendVCode() {
        showProgressDialog();
        // Sends a fresh SMS through the same bind call with the get-code URL; on success the link
        // is disabled again and a new countdown replaces mTimer.
        UserController.getInstance(getContext()).bindSocialAccount(mGetCodeUrl, mRegionNo, mMobile, mSocialProfile, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo verifyInfo) {
                closeProgressDialog();
                txtGetMessage.setClickable(false);
                startCountDownTimer();
            }

            @Override
            public void onFailure(String code, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);
            }
        });
    }

    private void confirmSmsCode() {
        showProgressDialog();
        // Joins the four boxes in order into the code, e.g. "1", "2", "3", "4" gives "1234".
        String vCode = "";
        for (TextView textView : mViews) {
            vCode += textView.getText().toString();
        }
        // Region and mobile are sent only when a region code is present; otherwise both go as
        // empty strings.
        String regionNo = "";
        String mobile = "";
        if (!TextUtils.isEmpty(mRegionNo)){
            regionNo = mRegionNo;
            mobile = mMobile;
        }

        UserController.getInstance(getContext()).bindSocialAccountCheck(mVerifyUrl, regionNo, mobile, vCode, mSocialProfile, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                closeProgressDialog();
                // An empty user id leads to account creation, carrying region, mobile, the
                // "register" link and the returned token; a non-empty id clears all activities and
                // opens MainActivity.
                if (TextUtils.isEmpty(userInfo.getUserId())){
                    clearTask(getActivity());
                    FBAnalytics.addEvent("social_verify_phone");
                    Action action = new Action(FragmentFactory.FRAG_CREATE_ACCOUNT);
                    action.arg3 = mRegionNo;
                    action.arg4 = mMobile;
                    action.arg5 = userInfo.getLink("register");
                    action.arg6 = userInfo.getToken();
                    action.obj = mSocialProfile;
                    startFragment(action, R.string.user_register_create_title);
                }else {
                    BaseActivity.destroyAll();
                    startActivity(new Intent(getContext(), MainActivity.class));
                }
            }

            @Override
            public void onFailure(String code, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);
                // Clearing the boxes and the index lets the user type the code again from the
                // first box.
                resetInput();
            }
        });
    }

    private void resetInput() {
        mInputIndex = 0;
        for (TextView view : mViews) {
            view.setText("");
        }
    }

    /**
     * Reached when the fourth digit is entered.
     */
    private void submit() {
        confirmSmsCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating views after the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
