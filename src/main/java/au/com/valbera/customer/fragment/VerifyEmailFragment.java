/*
 * Collects a four-digit email verification code from an on-screen number pad, submits it, and then
 * moves to the next screen chosen by the target page passed in. onViewCreated reads the Action
 * arguments (verify link, email, send-code link, token and flags), fills the tip text and wires
 * the keypad. When no verify link was supplied, it requests a code at once, and that response
 * supplies the link. Entering the fourth digit triggers verify(), which joins the four cells and
 * sends them. A failure clears the cells so entry restarts from the first one. mInputIndex and
 * mViews are the state shared by the keypad callback, verify and resetInput.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.bean.VerifyResult;
import au.com.valbera.customer.controller.UICallback;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyNumberInputView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_email_verify)
public class VerifyEmailFragment extends BaseFragment {

    @ViewInject(R.id.itemCode1)
    private TextView txtCode1;
    @ViewInject(R.id.itemCode2)
    private TextView txtCode2;
    @ViewInject(R.id.itemCode3)
    private TextView txtCode3;
    @ViewInject(R.id.itemCode4)
    private TextView txtCode4;
    @ViewInject(R.id.txtGetCode)
    private TextView txtGetCode;
    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;
    @ViewInject(R.id.txtVerifyTip)
    private TextView txtVerifyTip;

    /**
     * Number of filled cells, from 0 to 4, which is also the index of the next cell to fill. After
     * entering "1" and "2" it is 2, and DEL then clears cell 1 and leaves it at 1.
     */
    private int mInputIndex;
    private TextView[] mViews;
    /**
     * Ordinal of a Const.AuthTarget value, compared in verify's success handler to pick the next
     * screen.
     */
    private int mTargetPage;
    /**
     * Handed to UICallback.onResult, but only when the target page is unBindCard.
     */
    private String mCallbackId;

    private String mVerifyToken;
    private String mVerifyUrl;
    private String mEmail;
    private String mSendVerifyCodeLink;
    /**
     * Passed unchanged to sendEmailVerifyCode together with mVerifyToken.
     */
    private boolean mUseToken;
    /**
     * Chooses which tip template showVerifyTip uses.
     */
    private boolean mForVerifyIdentity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onViewCreated(view, savedInstanceState);
        // The Action is read with no null check, so one must always be supplied. arg0 is the
        // target ordinal, arg3 to arg6 are strings, and arg9 and arg10 are flags.
        Action action = (Action) getSerializable();

        mVerifyUrl = action.arg3;
        mEmail = action.arg4;
        mSendVerifyCodeLink = action.arg5;
        mVerifyToken = action.arg6;

        mUseToken = action.arg9;
        mTargetPage = action.arg0;
        mCallbackId = action.callbackId;

        txtGetCode.setText(Html.fromHtml(getString(R.string.my_settings_email_get_code)));
        // Must be set before showVerifyTip runs on the next line, because that method reads it to
        // choose the template.
        mForVerifyIdentity = action.arg10;
        showVerifyTip(mEmail);

        // The array order is the digit order, so it decides how verify builds the code string.
        mViews = new TextView[] {txtCode1, txtCode2, txtCode3, txtCode4};

        niKeyboard.setInputCallback(input -> {
            //ignore decimal point
            if (".".equals(input))
                return;
            // DEL on an empty row does nothing. Otherwise the index steps back first, and then
            // that cell is cleared.
            if ("DEL".equals(input)) {
                if (mInputIndex == 0)
                    return;
                mViews[--mInputIndex].setText("");
            } else {
                // Digits beyond the fourth are dropped, including any typed while a verify request
                // is pending.
                if (mInputIndex >= 4)
                    return;
                mViews[mInputIndex++].setText(input);
                // Fires exactly once, when the fourth cell fills. Later digits are ignored until
                // resetInput sets the index back to 0.
                if (mInputIndex == 4) {
                    verify();
                }
            }
        });

        // With no verify link, a code is requested now so that its success handler can fill
        // mVerifyUrl. Otherwise a code is sent only when txtGetCode is tapped.
        if (TextUtils.isEmpty(mVerifyUrl)) {
            getVerifyCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The email is masked with Utils.getPrivateStr before it is put into the chosen template.
     */
    private void showVerifyTip(String email) {
        if (mForVerifyIdentity) {
            txtVerifyTip.setText(Utils.format(getString(R.string.user_verify_by_email_tip_2),
                    new String[]{Utils.getPrivateStr(email, false)}));
        } else {
            txtVerifyTip.setText(Utils.format(getString(R.string.my_settings_email_verify_enter_tip),
                    new String[]{Utils.getPrivateStr(email, false)}));
        }
    }

    /**
     * Tap handler for txtGetCode, which asks for another code.
     */
    @Event(R.id.txtGetCode)
    private void getVerifyCode(View view) {
        getVerifyCode();
    }

    private void getVerifyCode() {

        showProgressDialog();
        // Both callbacks close the progress dialog opened just above.
        UserController.getInstance(getContext()).sendEmailVerifyCode(mSendVerifyCodeLink, mEmail, mVerifyToken, mUseToken, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo data) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), R.string.my_settings_email_verify_get_ok);

                // The tip switches to the server-reported email only when no email was passed in.
                if (TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(data.getEmail())) {
                    showVerifyTip(data.getEmail());
                }

                // An existing verify link is kept. Only an empty one is filled, from the
                // response's "verifyEmailCode" link.
                if (TextUtils.isEmpty(mVerifyUrl)) {
                    mVerifyUrl = data.getLink("verifyEmailCode");
                }
            }

            @Override
            public void onFailure(String code, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);
            }
        });
    }

    private void verify() {
        // Joins the cells in order; cells showing 1, 2, 3 and 4 give "1234".
        String code = "";
        for (TextView view : mViews) {
            code += view.getText().toString();
        }

        showProgressDialog();
        UserController.getInstance(getContext()).verifyEmail(mVerifyUrl, mEmail, code, new IBaseCallback<VerifyResult>() {
            @Override
            public void onSuccess(VerifyResult result) {
                closeProgressDialog();
                // clearTask runs before the fragment picks any of the next steps below.
                clearTask(getActivity());
                // The next step depends on the target page. unBindCard hands the result back
                // through mCallbackId, and any target not listed posts WHAT_USER_EMAIL_VERIFY_OK and shows the
                // generic success page.
                if (Const.AuthTarget.changeLoginPwd.ordinal() == mTargetPage) {
                    // The reset-password link and the token from the result go to the next screen
                    // as arg3 and arg4.
                    Action action = new Action(FragmentFactory.FRAG_USER_SET_LOGIN_PWD);
                    action.arg3 = result.getLink("resetLoginPassword");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_reset_login_pwd);
                } else if (Const.AuthTarget.changeEmail.ordinal() == mTargetPage) {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_EMAIL_VERIFY_OK));
                    Action action = new Action(FragmentFactory.FRAG_TASK_SUCCESS, GenericActivity.WHAT_NO_TITLE_NO_BACK);
                    action.arg3 = getString(R.string.user_change_email_success);
                    startFragment(action);
                } else if (Const.AuthTarget.changeTel.ordinal() == mTargetPage) {
                    Action action = new Action(FragmentFactory.FRAG_VERIFY_PHONE);
                    // arg9 true puts VerifyPhoneFragment into change-phone mode (its
                    // isForChangePhone).
                    action.arg9 = true;
                    action.arg3 = result.getLink("sendVCode");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_change_phone_title);
                } else if (mTargetPage == Const.AuthTarget.unBindCard.ordinal()) {
                    UICallback.onResult(getContext(), mCallbackId, result);
                } else {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_EMAIL_VERIFY_OK));
                    Action action = new Action(FragmentFactory.FRAG_TASK_SUCCESS, GenericActivity.WHAT_NO_TITLE_NO_BACK);
                    action.arg3 = getString(R.string.my_settings_email_verify_success);
                    startFragment(action);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);
                // Clears every cell and the index, so all four digits must be typed again.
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
}
