/*
 * Takes a new email address, keeps the submit button enabled only while the field holds a
 * well-formed address, and on submit asks the server to send a verification code to that address.
 * The request URL and verify token come from arg3 and arg4 of the incoming Action. On success,
 * both are passed with the email and the returned verifyEmailCode link to the email-verify screen.
 * The fragment acts as the field's text watcher, so every edit reruns checkInput to update the
 * button state.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.ComplexEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_change_email)
public class ChangeEmailFragment extends BaseFragment implements ComplexEditText.EditTextWatcher
{
    @ViewInject(R.id.cxNewEmail)
    private ComplexEditText cxNewEmail;

    @ViewInject(R.id.btn_go_submit)
    private Button btnSubmit;

    /**
     * Read from arg3 and arg4 of the incoming Action. Both are sent with the code request and
     * forwarded unchanged to the next screen.
     */
    private String mGetEmailCodeUrl, mVerifyToken;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();
        mGetEmailCodeUrl = action.arg3;
        mVerifyToken = action.arg4;

        // Every text change now calls onTextChanged, which reruns checkInput.
        cxNewEmail.setEditTextWatcher(this);

        // Sets the starting button state, which is disabled while the field is empty.
        checkInput();
    }

    @Event(value = R.id.btn_go_submit)
    private void submit(View view)
    {
        showProgressDialog();
        // Sends the field's text as entered, without trimming.
        String email = cxNewEmail.getEditTextStr();
        UserController.getInstance(getContext()).sendEmailVerifyCode(mGetEmailCodeUrl,
                                                                     email,
                                                                     mVerifyToken,
                                                                     true,
                                                                     new IBaseCallback<VerifyInfo>()
                                                                     {
                                                                         @Override
                                                                         public void onSuccess(VerifyInfo data)
                                                                         {
                                                                             closeProgressDialog();
                                                                             Action action = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_VERIFY);
                                                                             // The next screen receives the server's
                                                                             // verifyEmailCode link. The email is read again from
                                                                             // the field when the response arrives.
                                                                             action.arg3 = data.getLink("verifyEmailCode");
                                                                             action.arg4 = cxNewEmail.getEditTextStr();
                                                                             action.arg5 = mGetEmailCodeUrl;
                                                                             action.arg6 = mVerifyToken;
                                                                             action.arg9 = true;
                                                                             // arg0 carries the target as the int ordinal of
                                                                             // AuthTarget.changeEmail, not as the enum itself.
                                                                             action.arg0 = Const.AuthTarget.changeEmail.ordinal();

                                                                             startFragment(action, R.string.my_settings_email_verify_enter);
                                                                         }

                                                                         @Override
                                                                         public void onFailure(String errorCode, String errorMessage)
                                                                         {
                                                                             closeProgressDialog();
                                                                             // On failure the user stays on this screen with the
                                                                             // field intact and can submit again.
                                                                             UIUtils.showToast(getContext(),
                                                                                               errorMessage);
                                                                         }
                                                                     });
    }

    private void checkInput()
    {
        String email = cxNewEmail.getEditTextStr();

        // Empty text and text that fails the email format check both disable the button. Only text
        // that passes both checks reaches the enable call.
        if(TextUtils.isEmpty(email))
        {
            UIUtils.setButtonState(getContext(), btnSubmit, false);
            return;
        }
        if(!Utils.isEmailFormat(email))
        {
            UIUtils.setButtonState(getContext(), btnSubmit, false);
            return;
        }

        UIUtils.setButtonState(getContext(), btnSubmit, true);
    }

    /**
     * Of the three watcher callbacks, only this one does anything, so validation runs on each
     * change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        checkInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
