/*
 * Entry screen for new users, offering registration, a link to the login screen, and Facebook
 * login. The agreement text is built from HTML, and its underlined parts become tappable links
 * that open in-app web pages. A Facebook login runs as a chain: SDK login, then
 * getFacebookProfile, then the backend loginByFacebook. The result either continues the login (SMS
 * check, pay-password check, or straight to MainActivity) or sends a not-yet-linked account to the
 * bind-phone screen. The pay password is entered through a six-box dialog driven by a custom
 * keypad, with progress tracked in mPwdInputIdx.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.AlertDialog;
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

@ContentView(R.layout.fragment_sign_up)
public class SignUpFragment extends BaseFragment {

    @ViewInject(R.id.txtLoginLink)
    private TextView txtLoginLink;
    @ViewInject(R.id.txtServiceAgreement)
    private TextView txtServiceAgreement;
    @ViewInject(R.id.login_button)
    private LoginButton btnFacebookLogin;

    /**
     * Created in initFacebookLogin. onActivityResult forwards to it, which is how the login
     * button's FacebookCallback receives the result.
     */
    private CallbackManager callbackManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtLoginLink.setText(Html.fromHtml(getString(R.string.user_login_already_link)));
        String disclosureLink = getString(R.string.user_register_agree_sa_dstc);
        String privacyLink = getString(R.string.user_register_agree_sa_pp);
        String serviceAgreement = getString(R.string.user_register_agree_sa);
        // The disclosure and privacy labels are passed to Utils.format in that order.
        // setTextViewHTML then numbers the underlined spans in text order, and makeLinkClickable
        // maps index 0 to the disclosure page and any other index to the privacy page.
        setTextViewHTML(txtServiceAgreement, Utils.format(serviceAgreement, new String[]{disclosureLink, privacyLink}));

        initFacebookLogin();
    }

    /**
     * Adds a ClickableSpan and a colour span over the exact start, end and flags of an existing
     * underline. The underline itself stays, so the text keeps its look and also becomes tappable.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final UnderlineSpan span, int index) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Action action = new Action(FragmentFactory.FRAG_H5, GenericActivity.WHAT_HIDE_TITLE_BAR);
                // Index 0 opens the first page, and every later index (1, 2, …) opens the second.
                // A third underline in the text would therefore also open the privacy page.
                if (index == 0) {
                    action.arg3 = "https://static.paysite.example/pdsdt.html";
                } else {
                    action.arg3 = "https://static.paysite.example/privacy.html";
                }
                startFragment(action);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.generic_name_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every UnderlineSpan across the whole text. The counter i gives each span its
        // position for the page mapping.
        UnderlineSpan[] underlines = strBuilder.getSpans(0, sequence.length(), UnderlineSpan.class);
        int i = 0;
        for (UnderlineSpan span : underlines) {
            makeLinkClickable(strBuilder, span, i);
            i += 1;
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what lets a ClickableSpan receive taps. The transparent highlight
        // colour hides the tap flash.
        text.setHighlightColor(getResources().getColor(R.color.transparent));
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /* implement Facebook Login */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        // Asks for public_profile and email. setFragment(this) routes the SDK's activity result
        // through this fragment's onActivityResult.
        btnFacebookLogin.setReadPermissions("public_profile", "email");
        btnFacebookLogin.setFragment(this);
        btnFacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only a successful login continues the chain; cancel and error just show a toast.
                facebookLogin(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                UIUtils.showToast(getContext(), "Facebook Login Canceled");
            }

            @Override
            public void onError(FacebookException error) {
                UIUtils.showToast(getContext(), "Sorry, something went wrong when login by Facebook");
            }
        });

        btnFacebookLogin.setOnClickListener((v) -> FBAnalytics.addEvent("social_start"));
    }

    private void facebookLogin(AccessToken token) {
        // The progress dialog opened here stays up across getFacebookProfile and loginByFacebook.
        // Whichever callback ends the chain closes it.
        showProgressDialog();
        UserController.getInstance(getContext()).getFacebookProfile(token, new IBaseCallback<UserSocialProfile>() {

            @Override
            public void onSuccess(UserSocialProfile profile) {
                if (profile != null) {
                    // Tags the profile with the Facebook account type before it is passed on. The
                    // null check guards only this setType call.
                    profile.setType(Const.SocialAccount.facebook.toString());
                }
                loginByFacebook(profile);
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void loginByFacebook(UserSocialProfile profile) {
        UserController.getInstance(getContext()).loginByFacebook(profile.getId(), new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                closeProgressDialog();
                // A non-empty user id means the backend found a matching account. An empty one
                // means this social account is not linked yet, so the bind flow starts instead.
                if (!TextUtils.isEmpty(userInfo.getUserId())) {
                    // Login is successful
                    onLoginResult(userInfo);
                } else {
                    // Login fails, need to bind existing user account.
                    Action action = new Action(FragmentFactory.FRAG_SOCIAL_BIND_PHONE);
                    // The bind screen receives the sendConnectVCode link and the profile, which
                    // now carries the token from this response. newStack is set to true.
                    action.arg3 = userInfo.getLink("sendConnectVCode");
                    profile.setBindPhoneToken(userInfo.getToken());
                    action.obj = profile;
                    action.newStack = true;
                    startFragment(action, R.string.user_bind_social_account);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void onLoginResult(UserInfo userInfo) {
        // login_method chooses the next step. vcode opens the SMS login screen with the
        // sendLoginVCode link. pay opens the pay-password dialog with the loginPay link. Any other
        // value, null included (equals on the constant returns false), goes straight to
        // MainActivity.
        if (Const.LoginMethod.vcode.toString().equals(userInfo.getLogin_method())) {
            Action action = new Action(FragmentFactory.FRAG_LOGIN_BY_SMS);
            action.arg3 = userInfo.getLink("sendLoginVCode");
            startFragment(action, R.string.account_security_check_phone_number);
        } else if (Const.LoginMethod.pay.toString().equals(userInfo.getLogin_method())) {
            checkPayPassword(userInfo.getLink("loginPay"), userInfo.getUserId());
        } else {
            startActivity(new Intent(getContext(), MainActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Index of the next box to fill, from 0 to 6. It is shared by the keypad callback and the
     * failure reset in authPayPassword, and set back to 0 each time the dialog opens.
     */
    private int mPwdInputIdx = 0;
    private void checkPayPassword(String link, String userId) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_pay_password, null, false);
        // The six digit boxes in display order. The array length matches the limit of 6 checked
        // below.
        final TextView[] pwdNums = new TextView[] {
                dialogView.findViewById(R.id.txtCode1), dialogView.findViewById(R.id.txtCode2), dialogView.findViewById(R.id.txtCode3),
                dialogView.findViewById(R.id.txtCode4), dialogView.findViewById(R.id.txtCode5), dialogView.findViewById(R.id.txtCode6)
        };
        TextView txtPwdMsg = dialogView.findViewById(R.id.txtMsg);
        txtPwdMsg.setText(R.string.account_security_device_changed);
        txtPwdMsg.setVisibility(View.VISIBLE);
        mPwdInputIdx = 0;
        AlertDialog dialog = UIUtils.showViewDialog(getContext(), getString(R.string.account_security_check_password),
                dialogView);
        MyNumberInputView numberInput = dialogView.findViewById(R.id.niKeyboard);
        numberInput.setInputCallback((txt) -> {
            // "." is ignored. "DEL" clears the previous box and does nothing at index 0. Any other
            // key fills the next box and is ignored once all six are filled.
            if (".".equals(txt)) {
                return;
            } else if ("DEL".equals(txt)) {
                if (mPwdInputIdx == 0) {
                    return;
                }
                pwdNums[--mPwdInputIdx].setText("");
            } else {
                if (mPwdInputIdx >= 6) {
                    return;
                }
                pwdNums[mPwdInputIdx++].setText(txt);
                // The sixth digit submits at once. For example, keys 1 through 6 build pwd
                // "123456". After a DEL at 6 the index drops to 5, so typing one more digit
                // submits again.
                if (mPwdInputIdx == 6) {
                    String pwd = "";
                    for (TextView item : pwdNums) {
                        pwd += item.getText().toString();
                    }
                    authPayPassword(link, userId, pwd, pwdNums, dialog);
                }
            }
        });
    }

    private void authPayPassword(String link, String userId, String password, TextView[] pwdNums, AlertDialog dialog) {
        showProgressDialog();
        UserController.getInstance(getContext()).checkPayPassword(link, userId, password, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                closeProgressDialog();
                // Success dismisses the keypad dialog before opening MainActivity and finishing
                // this activity.
                dialog.dismiss();
                startActivity(new Intent(getContext(), MainActivity.class));
                getActivity().finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
                // On failure the dialog stays open, and the boxes and index are cleared so the
                // user can type all six digits again.
                mPwdInputIdx = 0;
                for (TextView item : pwdNums) {
                    item.setText("");
                }
            }
        });
    }

    @Event(R.id.createAccount)
    private void createAccount(View view) {
        FBAnalytics.addEvent("reg_start");
        // Logs reg_start, then opens phone verification titled as registration.
        startFragment(new Action(FragmentFactory.FRAG_VERIFY_PHONE), R.string.register);
    }

    @Event(R.id.txtLoginLink)
    private void login(View view) {
        startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the Facebook CallbackManager first so the SDK can complete a
        // pending login, then to the superclass.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
