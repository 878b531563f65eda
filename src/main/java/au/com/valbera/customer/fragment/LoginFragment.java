/*
 * Signs a customer in, either with an account and password or through Facebook, then routes the
 * result by the login method the server returns. That method can require an SMS verification code
 * or a six-digit payment password before the main activity opens. Text watchers keep the sign-in
 * button enabled only while both fields hold text. The Facebook path fetches the social profile,
 * asks the server for a linked user, and sends unlinked profiles to a phone-binding screen.
 * Facebook results arrive only because onActivityResult forwards them to the callback manager
 * created in initFacebookLogin.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.AlertDialog;
import au.com.valbera.customer.view.ComplexEditText;
import au.com.valbera.customer.view.MyNumberInputView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_login)
public class LoginFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {

    /**
     * Position of the next digit slot in the payment-password dialog, from 0 (empty) to 6 (full);
     * it is reset whenever the dialog opens and after a rejected password.
     */
    private int mPwdInputIdx = 0;

    @ViewInject(R.id.tiAccount)
    private ComplexEditText edtAccount;
    @ViewInject(R.id.tiPassword)
    private ComplexEditText edtPassword;
    @ViewInject(R.id.btnSignIn)
    private Button btnSignIn;
    @ViewInject(R.id.txtRegisterLink)
    private TextView txtRegisterLink;
    @ViewInject(R.id.login_button)
    private LoginButton btnFacebookLogin;

    /**
     * Created in initFacebookLogin during onViewCreated; onActivityResult dereferences it, so it
     * must exist before the Facebook login activity returns.
     */
    private CallbackManager callbackManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The string resource holds HTML markup, which is rendered as styled text rather than
        // shown literally.
        txtRegisterLink.setText(Html.fromHtml(getString(R.string.user_login_register_link)));

        // Both fields report changes to this fragment, and its onTextChanged re-runs checkInput.
        edtAccount.setEditTextWatcher(this);
        edtPassword.setEditTextWatcher(this);
        // Pressing the keyboard action on the password field submits the same way as the sign-in
        // button; returning false lets the default handling of the action continue as well.
        edtPassword.setOnEditorActionListener((v, actionId, event) -> {
                signIn(null);
                return false;
        });


        UIUtils.addLayoutListener(view, btnSignIn);

        initFacebookLogin(); // init facebook login
    }


    private void initFacebookLogin(){
        callbackManager = CallbackManager.Factory.create();
        // Only the public profile and email scopes are requested from Facebook.
        btnFacebookLogin.setReadPermissions("public_profile", "email");
        // Binding the button to this fragment lets the Facebook login activity's result come back
        // through this fragment's onActivityResult.
        btnFacebookLogin.setFragment(this);
        btnFacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
             @Override
             public void onSuccess(LoginResult loginResult) {
                 facebookLogin(loginResult.getAccessToken());
             }
             @Override
             public void onCancel() {
                 UIUtils.showToast(getContext(), "Facebook Login Canceled");
             }
             @Override
             public void onError(FacebookException error) {
                 UIUtils.showToast(getContext(), "Sorry, something went wrong when login by Facebook");
                 testForFacebook();
             }
        });

        // Records a "social_start" analytics event when the Facebook button is tapped.
        btnFacebookLogin.setOnClickListener(v -> FBAnalytics.addEvent("social_start"));
    }

    private void testForFacebook(){
    }

    /**
     * Turns a Facebook access token into a profile. The progress dialog opened here stays up
     * through loginByFacebook and is closed by whichever callback ends the chain.
     */
    private void facebookLogin(AccessToken accessToken){
        showProgressDialog();
        UserController.getInstance(getContext()).getFacebookProfile(accessToken, new IBaseCallback<UserSocialProfile>() {
            @Override
            public void onSuccess(UserSocialProfile profile) {
                // Marks the profile's type as the Facebook social account before it is passed on
                // to the server login and the binding screen.
                if (profile != null) {
                    profile.setType(Const.SocialAccount.facebook.toString());
                }
                loginByFacebook(profile);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);
            }
        });
    }

    /**
     * Asks the server for a user linked to the Facebook id. An empty user id in the reply means
     * the profile is not linked to an account yet.
     */
    private void loginByFacebook(UserSocialProfile profile){
        UserController.getInstance(getContext()).loginByFacebook(profile.getId(), new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                closeProgressDialog();
                // A linked account goes through the same login-method routing as a password login,
                // so it may still need an SMS code or a payment password.
                if (!TextUtils.isEmpty(data.getUserId())) {
                    onLoginResult(data);
                }else{  // navigate to phone number binding
                    // The binding screen receives the link for sending the connect verification
                    // code, plus the profile carrying the server's bind token, on a new stack.
                    Action action = new Action(FragmentFactory.FRAG_SOCIAL_BIND_PHONE);
                    action.arg3 = data.getLink("sendConnectVCode");
                    profile.setBindPhoneToken(data.getToken());
                    action.obj = profile;
                    action.newStack = true;
                    startFragment(action, R.string.user_bind_social_account);
                }
            }
            @Override
            public void onFailure(String errorCode, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);
            }
        });
    }

    /**
     * Enables sign-in only when both fields are non-empty; for example, account "a" with an empty
     * password leaves the button disabled.
     */
    private void checkInput(){
        String account = edtAccount.getEditTextStr();
        String password = edtPassword.getEditTextStr();
        boolean enabled = (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password));
        UIUtils.setButtonState(getContext(), btnSignIn, enabled);
    }

    @Event(R.id.btnSignIn)
    private void signIn(View v){
        String account = edtAccount.getEditTextStr();
        String password = edtPassword.getEditTextStr();
        // The emptiness check is repeated here because the keyboard action calls signIn even while
        // the button is disabled.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
            return;
        }

        showProgressDialog();
        UserController.getInstance(getContext()).login(account, password, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                closeProgressDialog();
                onLoginResult(data);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMsg);
            }
        });
    }

    /**
     * Routes a successful login by its login_method. "vcode" goes to SMS verification and "pay"
     * goes to the payment-password dialog. Anything else, including null, opens MainActivity and
     * finishes this activity.
     */
    private void onLoginResult(UserInfo userInfo){

        // Authentication via Verification Code
        if(Const.LoginMethod.vcode.toString().equals(userInfo.getLogin_method())){
            Action action = new Action(FragmentFactory.FRAG_LOGIN_BY_SMS);
            action.arg3 = userInfo.getLink("sendLoginVCode");
            String account = edtAccount.getEditTextStr();
            // The typed account is passed to the SMS screen only when it contains no "@"; an email
            // account leaves arg5 unset.
            if (!TextUtils.isEmpty(account) && !account.contains("@")){
                action.arg5 = account;
            }
            startFragment(action, R.string.account_security_check_phone_number);
            return;
        }

        // Authentication via Payment Password
        if(Const.LoginMethod.pay.toString().equals(userInfo.getLogin_method())){
            checkPayPassword(userInfo.getLink("loginPay"), userInfo.getUserId());
            return;
        }


        // jump to main page for authenticated account
        Intent intent = new Intent(getContext(), MainActivity.class);
        startActivity(intent);
        // Finishing the host activity means Back from the main screen does not return to login.
        getActivity().finish();
    }

    @Event(R.id.tvSMSVerification)
    private void signBySMS(View v){
        Action action = new Action(FragmentFactory.FRAG_LOGIN_BY_SMS);
        // Whatever is typed in the account field is passed on, even an empty string.
        action.arg5 = edtAccount.getEditTextStr();
        startFragment(action);
    }

    @Event(R.id.txtRegisterLink)
    private void register(View v){
        startFragment(new Action(FragmentFactory.FRAG_SIGN_UP), R.string.register);
    }

    @Event(R.id.txtForgotPwd)
    private void forgotPwd(View v){
        startFragment(new Action(FragmentFactory.FRAG_FORGOT_PASSWORD), R.string.user_confirm_account);
    }


    /**
     * Shows a dialog with six digit slots that are filled from a custom number keypad; filling the
     * sixth slot submits all six digits at once. mPwdInputIdx is shared with authPayPassword,
     * which clears the slots on failure so the user can type again.
     */
    private void checkPayPassword(String authLink, String userId){
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_pay_password, null, false);
        final TextView[] codeViews = new TextView[]{
                (TextView) layout.findViewById(R.id.txtCode1),
                (TextView) layout.findViewById(R.id.txtCode2),
                (TextView) layout.findViewById(R.id.txtCode3),
                (TextView) layout.findViewById(R.id.txtCode4),
                (TextView) layout.findViewById(R.id.txtCode5),
                (TextView) layout.findViewById(R.id.txtCode6)
        };

        TextView txtMsg = (TextView) layout.findViewById(R.id.txtMsg);
        txtMsg.setText(R.string.account_security_device_changed);
        txtMsg.setVisibility(View.VISIBLE);

        mPwdInputIdx = 0;
        AlertDialog dialog = UIUtils.showViewDialog(getContext(), getString(R.string.account_security_check_password), layout);
        MyNumberInputView numberInput = (MyNumberInputView)layout.findViewById(R.id.niKeyboard);
        numberInput.setInputCallback((key)->{
            // The keypad's decimal-point key is ignored, since the password has only digits.
            if (".".equals(key)) return;
            if ("DEL".equals(key)){
                // DEL at index 0 does nothing; otherwise it steps back and clears the last filled
                // slot, so index 3 becomes 2 and slot 2 is emptied.
                if (mPwdInputIdx == 0) return;
                codeViews[--mPwdInputIdx].setText("");
                return;
            }

            // Once six digits are in, further keys are ignored until a failed check resets the
            // index or a successful one dismisses the dialog.
            if (mPwdInputIdx >= 6) return;
            codeViews[mPwdInputIdx++].setText(key);
            if (mPwdInputIdx == 6){
                // Concatenates the slot texts in order, so slots 1, 2, 3, 4, 5, 6 give "123456".
                String payPwd = "";
                for (TextView v : codeViews){
                    payPwd +=v.getText().toString();
                }
                authPayPassword(authLink, userId, payPwd, codeViews, dialog);
            }
        });
    }

    /**
     * Verifies the payment password against authLink. On success it closes the dialog and opens
     * MainActivity as a normal login does. On failure it shows the message and empties all six
     * slots, with the index back at 0.
     */
    private void authPayPassword(String authLink, String userId,  String password, TextView[] codeViews, AlertDialog dialog) {
        showProgressDialog();
        UserController.getInstance(getContext()).checkPayPassword(authLink, userId, password, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                closeProgressDialog();
                dialog.dismiss();

                // jump to main page for authenticated account
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorCode, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);

                mPwdInputIdx=0;
                for (TextView v : codeViews){
                    v.setText("");
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so the Facebook SDK can deliver onSuccess, onCancel or onError for its
        // login activity.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke in either field re-evaluates the sign-in button state.
        checkInput();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
