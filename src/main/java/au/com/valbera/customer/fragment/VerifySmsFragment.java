/*
 * Collects a four-digit SMS code on a custom keypad, verifies it with the server, and then opens
 * the next screen chosen by mTargetPage. onViewCreated unpacks the incoming Action and wires the
 * keypad. It then either starts the 60-second resend countdown or asks for a new code first.
 * Typing the fourth digit calls confirmSmsCode, which joins the digits and sends them to
 * mVerifyUrl. A successful check clears the task and passes the server's link and token on to the
 * next fragment. A failed check shows the message and empties the cells, so mInputIndex and mViews
 * must always be reset together.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.bean.VerifyResult;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UICallback;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyNumberInputView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_register_vcode)
public class VerifySmsFragment extends BaseFragment {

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
    @ViewInject(R.id.txtVerificationCode)
    private TextView txtVerificationCode;
    @ViewInject(R.id.txtVerificationCodeTip)
    private TextView txtVerificationCodeTip;
    @ViewInject(R.id.txtGetMessage)
    private TextView txtGetMessage;

    /**
     * The four digit cells, in typing order; mInputIndex points into this array.
     */
    private TextView[] mViews;
    /**
     * Sent with every code request; it is an empty string when action.obj is null.
     */
    private String mToken;
    private String mGetCodeUrl;
    /**
     * May arrive empty; in that case it is filled from the "verifyVCode" link of the first
     * successful send.
     */
    private String mVerifyUrl;
    private int mTargetPage; // 该页面最为中转页面，具体的操作在mTargetPage中
    private String mCallbackId;
    private String mRegionNo;
    private String mMobile;
    /**
     * Replaced on each successful send, and cancelled and cleared in onDestroy.
     */
    private CountDownTimer mTimer;

    /**
     * The next cell to fill, from 0 to 4; it also equals the number of digits shown.
     */
    private int mInputIndex;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment argument must be an Action; the arg slots carry target, region, mobile,
        // send URL and verify URL.
        Action action = (Action) getSerializable();
        mTargetPage = action.arg0;
        mRegionNo = action.arg3;
        mMobile = action.arg4;
        mGetCodeUrl = action.arg5;
        mVerifyUrl = action.arg6;
        mToken = action.obj != null ? action.obj.toString() : "";
        mCallbackId = action.callbackId;
        // arg10 only chooses which tip text is shown above the cells.
        if (action.arg10) {
            txtVerificationCodeTip.setText(R.string.user_verify_by_sms_tip);
        } else {
            txtVerificationCodeTip.setText(R.string.user_register_verify_code_tip);
        }

        mViews = new TextView[]{itemCode1, itemCode2, itemCode3, itemCode4};
        // "." is ignored, DEL clears the last filled cell, and any other key fills the next cell;
        // for example keys 1, 2, DEL move mInputIndex 1, 2, 1 and blank the second cell.
        niKeyboard.setInputCallback(key -> {
            if (".".equals(key)) {
                return;
            }
            if ("DEL".equals(key)) {
                if (mInputIndex == 0) {
                    return;
                }
                mViews[--mInputIndex].setText("");
            } else {
                if (mInputIndex >= 4) {
                    return;
                }
                mViews[mInputIndex++].setText(key);
                // The code is submitted as soon as the fourth cell is filled; there is no confirm
                // button.
                if (mInputIndex == 4) {
                    submit();
                }
            }
        });
        // The resend link stays disabled until a countdown finishes, so a second request can't
        // start while one is pending.
        txtGetMessage.setClickable(false);
        showMobile(mMobile);

        if (action.arg9) { // 已经发送过了，只需要开始计时
            startCountDownTimer();
        } else {
            sendVCode();
        }
    }

    private void startCountDownTimer() {
        // Ticks every second for 60 seconds; the second count is truncated, so 59,400 ms left
        // shows 59.
        mTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long untilFinished) {
                int second = (int) (untilFinished / 1000);
                String tip = Utils.format(getString(R.string.user_register_verify_code_waiting), new String[]{String.valueOf(second)});
                txtGetMessage.setText(Html.fromHtml(tip));
                txtGetMessage.setTextColor(getResources().getColor(R.color.generic_hint_color));
            }

            @Override
            public void onFinish() {
                // Puts back the resend prompt and colour, and re-enables the link.
                txtGetMessage.setText(Html.fromHtml(getString(R.string.user_register_get_message)));
                txtGetMessage.setTextColor(getResources().getColor(R.color.generic_name_color));
                txtGetMessage.setClickable(true);
            }
        }.start();
    }

    @Event(R.id.txtGetMessage)
    private void getVerificationCode(View view){
        sendVCode();
    }

    private void showMobile(String mobile) {
        // Without a region only the processed number is shown; with region 61 the text starts with
        // "(+61)".
        if (TextUtils.isEmpty(mRegionNo)) {
            txtVerificationCode.setText(Utils.getPrivateStr(mobile, true));
        } else {
            txtVerificationCode.setText("(+" + mRegionNo + ")" + Utils.getPrivateStr(mobile, true));
        }
    }

    private void sendVCode() {
        showProgressDialog();
        // A stored mobile that Utils.isNumberStr rejects is sent as an empty string.
        String mobile = Utils.isNumberStr(mMobile) ? mMobile : "";
        UserController.getInstance(getContext()).sendSmsCode(mGetCodeUrl, mRegionNo, mobile, mToken, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo result) {
                closeProgressDialog();
                // The server's number is stored only when none was known and it is numeric;
                // otherwise it is displayed but mMobile keeps its value.
                if (TextUtils.isEmpty(mMobile) && Utils.isNumberStr(result.getMobile())) {
                    mMobile = result.getMobile();
                    showMobile(mMobile);
                } else {
                    showMobile(result.getMobile());
                }

                if (TextUtils.isEmpty(mVerifyUrl)) {
                    mVerifyUrl = result.getLink("verifyVCode");
                }

                // The link is turned off and the countdown restarts only after a successful send.
                // A failed send leaves the link as it is.
                txtGetMessage.setClickable(false);
                startCountDownTimer();
            }

            @Override
            public void onFailure(String error, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void confirmSmsCode() {
        showProgressDialog();
        // The cells are joined in order, so cells 1, 2, 3, 4 give "1234".
        String code = "";
        for (TextView tv : mViews) {
            code += tv.getText().toString();
        }

        // 区号和手机号仅在有区号时提交
        String mobile = "";
        String region = "";
        if (!TextUtils.isEmpty(mRegionNo)) {
            region = mRegionNo;
            mobile = mMobile;
        }

        UserController.getInstance(getContext()).verifySmsCode(mVerifyUrl, region, mobile, code, new IBaseCallback<VerifyResult>() {
            @Override
            public void onSuccess(VerifyResult result) {
                closeProgressDialog();

                // The task is cleared before the next fragment starts; if mTargetPage matches no
                // branch below, nothing is started.
                clearTask(getActivity()); // 清除任务栈

                if (Const.AuthTarget.register.ordinal() == mTargetPage) { // 注册流程
                    FBAnalytics.addEvent("reg_verify_phone");
                    // Registration passes region, mobile, the "createUser" link and the
                    // verification token on to account creation.
                    Action action = new Action(FragmentFactory.FRAG_CREATE_ACCOUNT);
                    action.arg3 = mRegionNo;
                    action.arg4 = mMobile;
                    action.arg5 = result.getLink("createUser");
                    action.arg6 = result.getToken();
                    startFragment(action, R.string.user_register_create_title);
                } else if (Const.AuthTarget.changeLoginPwd.ordinal() == mTargetPage) { // 修改登录密码
                    Action action = new Action(FragmentFactory.FRAG_USER_SET_LOGIN_PWD);
                    action.arg3 = result.getLink("resetLoginPassword");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_reset_login_pwd);
                } else if (Const.AuthTarget.changeEmail.ordinal() == mTargetPage) {
                    Action action = new Action(FragmentFactory.FRAG_CHANGE_EMAIL);
                    // This is the only branch that asks for a new stack.
                    action.newStack = true;
                    action.arg3 = result.getLink("sendEmailVerifyCode");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_change_email);

                } else if (Const.AuthTarget.changeTel.ordinal() == mTargetPage) {
                    // arg9 true marks the phone change; arg4 carries this verification's token for
                    // the new number's SMS request.
                    Action action = new Action(FragmentFactory.FRAG_VERIFY_PHONE);
                    // The SMS-link and token carry over so the new number can be verified next.
                    action.arg9 = true;
                    action.arg3 = result.getLink("sendVCode");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_change_phone_title);
                } else if (Const.AuthTarget.authTel.ordinal() == mTargetPage) {
                    // Shows a success page without title or back button, carrying no link or
                    // token.
                    Action action = new Action(FragmentFactory.FRAG_TASK_SUCCESS, GenericActivity.WHAT_NO_TITLE_NO_BACK);
                    action.arg3 = getString(R.string.user_change_phone_success);
                    action.arg9 = true;
                    startFragment(action);
                } else if (mTargetPage == Const.AuthTarget.unBindCard.ordinal()) {
                    // Returns the verification result to the caller registered under mCallbackId
                    // instead of opening a page.
                    UICallback.onResult(getContext(), mCallbackId, result);
                }
            }

            @Override
            public void onFailure(String error, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
                // A rejected code empties every cell, so the user retypes from the first one.
                resetInput();
            }
        });
    }

    private void resetInput() {
        // The index and the cells are reset together, so the next key fills the first cell.
        mInputIndex = 0;
        for (TextView tv : mViews) {
            tv.setText("");
        }
    }

    private void submit() {
        confirmSmsCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops timer callbacks from updating txtGetMessage after the fragment is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
