/*
 * Shows the email address that a verification code will be sent to, and sends the code on submit.
 * When the incoming Action already holds a send link, the email comes straight from the Action.
 * Otherwise the user profile is fetched to fill in both the email and the send link. A successful
 * send opens the email-code entry page with the verify and resend links, the shown email and the
 * next target page.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_email_check)
public class CheckEmailFragment extends BaseFragment {

    private String mSendEmailLink;
    private String mEmail;
    /**
     * Page id taken from arg0 and forwarded unchanged to the email-code page, so this screen does
     * not decide where the flow ends.
     */
    private int mNextTargetPage;

    @ViewInject(R.id.txtEmail)
    private TextView txtEmail;
    @ViewInject(R.id.txtEmailDesc)
    private TextView txtEmailDesc;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Action action = (Action) getSerializable();
        mSendEmailLink = action.arg3;
        mNextTargetPage = action.arg0;
        mEmail = action.arg4;

        showEmailInfo();
    }

    private void showEmailInfo() {
        // A non-empty link means the caller supplied both link and email, so no profile request is
        // made. The description text is set only on this path.
        if (!TextUtils.isEmpty(mSendEmailLink)) {
            txtEmail.setText(mEmail);
            txtEmailDesc.setText(R.string.user_verify_by_email_tip);
            return;
        }

        UserController.getInstance(getContext()).getUserProfile(new IBaseCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile response) {
                txtEmail.setText(response.getEmail());

                // The send link is read from the profile's links under the name
                // sendEmailVerifyCode and kept for submit.
                mSendEmailLink = response.getLink("sendEmailVerifyCode");
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                UIUtils.showToast(getContext(), errorMessage);
                // Without a profile the page has no email or link to work with, so the host
                // activity is closed after the error toast.
                getActivity().finish();
            }
        });
    }

    @Event(R.id.btnSubmit)
    private void submit(View view) {

        showProgressDialog();
        // send an email
        UserController.getInstance(getContext()).sendEmailVerifyCode(mSendEmailLink, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo response) {
                closeProgressDialog();

                Action action = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_VERIFY);
                action.arg3 = response.getLink("verifyEmailCode");
                // The email is read back from the view, so it holds whichever source filled it:
                // the Action or the profile.
                action.arg4 = txtEmail.getText().toString();
                action.arg5 = response.getLink("sendEmailVerifyCode");
                action.arg0 = mNextTargetPage;
                startFragment(action, R.string.my_settings_email_verify_enter);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMessage);
            }
        });
    }
}
