/*
 * Runs sign-in by mobile number and SMS code. The Action argument can carry arg3, a link that
 * replaces the default code-sending link and switches the screen to a reduced layout, and arg5, a
 * mobile number to prefill. Requesting a code sends it to the chosen link, saves the login link
 * from the response and starts a 60-second lockout on the "get code" text. Sign-in then posts the
 * mobile and code to that saved link, so a code must be requested first. The sign-in button is
 * enabled only while both fields are non-empty. Success opens MainActivity and finishes this
 * activity.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.ComplexEditText;
import au.com.valbera.customer.view.MyEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_login_sms)
public class LoginBySMSFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {

    @ViewInject(R.id.btnSignIn)
    private Button btnSignIn;

    @ViewInject(R.id.rlScrollContent)
    private ViewGroup rlScrollContent;

    @ViewInject(R.id.edtVCode)
    private MyEditText edtVCode;

    @ViewInject(R.id.txtGetCode)
    private TextView txtGetCode;

    @ViewInject(R.id.txtSignByPassword)
    private TextView txtSignByPassword;

    @ViewInject(R.id.ivLogo)
    private ImageView ivLogo;

    @ViewInject(R.id.txtMsg)
    private TextView txtMsg;

    @ViewInject(R.id.txtRegisterLink)
    private TextView txtRegisterLink;

    /**
     * Null until the first code is sent; it is cancelled on successful sign-in and in onDestroy.
     */
    private CountDownTimer mTimer;

    @ViewInject(R.id.edtMobile)
    private ComplexEditText edtMobile;

    /**
     * Replaces the default sendLoginVCode link when arg3 is given.
     */
    private String mGetVCodeLink;
    /**
     * Set only by a successful code request; loginBySMS posts to this link.
     */
    private String mLoginLink;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment argument is cast to Action and read without a null check.
        Action action = (Action) getSerializable();
        if (!TextUtils.isEmpty(action.arg3)) {
            mGetVCodeLink = action.arg3;
        }
        if (!TextUtils.isEmpty(action.arg5)) {
            edtMobile.setEditText(action.arg5);
            UIUtils.setSelection(edtMobile.getEditText());
        }
        edtMobile.setEditTextWatcher(this);
        edtVCode.setEditTextWatcher(this);
        txtRegisterLink.setText(Html.fromHtml(getString(R.string.user_login_register_link)));
        // With a custom code link, the logo, password sign-in and register link are hidden and
        // txtMsg is shown instead.
        if (!TextUtils.isEmpty(mGetVCodeLink)) {
            ivLogo.setVisibility(View.GONE);
            txtSignByPassword.setVisibility(View.GONE);
            txtRegisterLink.setVisibility(View.GONE);
            txtMsg.setVisibility(View.VISIBLE);
        } else {
            txtMsg.setVisibility(View.GONE);
        }

        UIUtils.addLayoutListener(view, btnSignIn);
    }

    @Event(R.id.txtGetCode)
    private void getVerificationCode(View v) {
        String mobile = edtMobile.getEditTextStr();
        // An empty mobile shows an error on the field, and no dialog or request is started.
        if (TextUtils.isEmpty(mobile)) {
            edtMobile.setBaseError(getString(R.string.user_register_input_number_need));
            return;
        }

        showProgressDialog();
        // The default link is looked up by name from MainController; a link passed in arg3 takes
        // its place.
        String link = MainController.getInstance(getContext()).getLinkUrl("sendLoginVCode");
        if (!TextUtils.isEmpty(mGetVCodeLink)) {
            link = mGetVCodeLink;
        }

        UserController.getInstance(getContext()).sendSmsCode(link, mobile, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo rsp) {
                closeProgressDialog();
                mLoginLink = rsp.getLink("login");
                startCountDownTimer();
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void checkInput() {
        String mobile = edtMobile.getEditTextStr();
        String vCode = edtVCode.getText().toString();
        // Example: a filled mobile with an empty code leaves the button disabled; typing one digit
        // of the code enables it.
        boolean isEnable = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(vCode);
        UIUtils.setButtonState(getContext(), btnSignIn, isEnable);
    }

    @Event(R.id.btnSignIn)
    private void loginBySMS(View view) {
        String mobile = edtMobile.getEditTextStr();
        String vCode = edtVCode.getText().toString();
        showProgressDialog();
        UserController.getInstance(getContext()).loginBySMS(mLoginLink, mobile, vCode, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo rsp) {
                // Stops the countdown, then starts MainActivity and finishes this activity, so
                // Back does not lead back to the login screen.
                mTimer.cancel();
                closeProgressDialog();
                startActivity(new Intent(getContext(), MainActivity.class));
                getActivity().finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    @Event({R.id.txtCountryCode, R.id.ivArrowDown})
    private void regionSelect(View view) {
        startFragment(new Action(FragmentFactory.FRAG_REGISTER_SELECT_COUNTRY));
    }

    private void startCountDownTimer() {
        // Block further requests until the countdown ends
        txtGetCode.setClickable(false);
        // Counts down 60 s in 1 s ticks; each tick shows the whole seconds left, e.g. 42500 ms
        // gives 42 because the division truncates.
        mTimer = new CountDownTimer(60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String text = Utils.format(getString(R.string.user_login_retry_sms), new String[]{String.valueOf((int) (millisUntilFinished / 1000))});
                txtGetCode.setText(Html.fromHtml(text));
                txtGetCode.setTextColor(getResources().getColor(R.color.generic_hint_color));
            }

            public void onFinish() {
                // Restores the original label, the theme colour and clickability, so another code
                // can be requested.
                txtGetCode.setText(getString(R.string.user_login_get_sms));
                txtGetCode.setTextColor(getResources().getColor(R.color.theme_color));
                txtGetCode.setClickable(true);
            }
        }.start();
    }

    @Event(R.id.txtRegisterLink)
    private void register(View v) {
        startFragment(new Action(FragmentFactory.FRAG_VERIFY_PHONE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps pending ticks from updating txtGetCode after the fragment is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Both the mobile and the code fields report to this watcher, so a change in either one
     * re-evaluates the button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Event(R.id.ivExit)
    private void back(View v) {
        // Closes the whole host activity, not just this fragment.
        getActivity().finish();
    }
}
