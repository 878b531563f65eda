/*
 * Lets the user change the login password with old, new and confirm fields. The submit button is
 * enabled only when the old and new passwords are non-empty and the confirmation equals the new
 * one. Each field shows an inline error when it loses focus while empty, and the confirm field
 * also shows one on a mismatch. The fragment is the text watcher for all three fields, so any edit
 * reruns checkInput. On success it opens a task-success screen and finishes the activity. On
 * failure it shows the server message and leaves the form for another try.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.ComplexEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_change_login_pwd)
public class ChangeLoginPasswordFragment extends BaseFragment implements ComplexEditText.EditTextWatcher
{
    @ViewInject(R.id.cxOldPassword)
    private ComplexEditText cxOldPassword;

    @ViewInject(R.id.cxNewPassword)
    private ComplexEditText cxNewPassword;

    @ViewInject(R.id.cxConfirmPassword)
    private ComplexEditText cxConfirmPassword;

    @ViewInject(R.id.btn_go_submit)
    private Button btnSubmit;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        cxOldPassword.setEditTextWatcher(this);
        cxOldPassword.setEditFocusChangeListener((v, hasFocus) ->
                                                   {
                                                       // The error appears only when the user leaves the
                                                       // field with it empty, not while typing.
                                                       if (!hasFocus && TextUtils.isEmpty(cxOldPassword.getEditTextStr()))
                                                       {
                                                           cxOldPassword.setBaseError(getString(R.string.my_settings_login_pwd_old_tip));
                                                       }
                                                   });

        cxNewPassword.setEditTextWatcher(this);
        cxNewPassword.setEditFocusChangeListener((v, hasFocus) ->
                                                   {
                                                       if (!hasFocus && TextUtils.isEmpty(cxNewPassword.getEditTextStr()))
                                                       {
                                                           cxNewPassword.setBaseError(getString(R.string.my_settings_login_pwd_new_tip));
                                                       }
                                                   });
        cxConfirmPassword.setEditTextWatcher(this);
        // Checks the empty case first. The mismatch error is raised only for a non-empty
        // confirmation that differs from the new password.
        cxConfirmPassword.setEditFocusChangeListener((v, hasFocus) ->
                                                   {
                                                       if (!hasFocus && TextUtils.isEmpty(cxConfirmPassword.getEditTextStr()))
                                                       {
                                                           cxConfirmPassword.setBaseError(getString(R.string.my_settings_login_pwd_new_tip_2));
                                                       }
                                                       else if (!hasFocus &&
                                                                !TextUtils.isEmpty(cxConfirmPassword.getEditTextStr()) &&
                                                                !cxNewPassword.getEditTextStr().equals(cxConfirmPassword.getEditTextStr()))
                                                       {
                                                           cxConfirmPassword.setBaseError(getString(R.string.my_settings_login_pwd_not_same));
                                                       }
                                                   });

        checkInput();
    }

    @Event(value = R.id.btn_go_submit)
    private void changePassword(View view)
    {
        // Values are read when the button is clicked. The confirmation is not sent, because
        // checkInput has already required it to match.
        final String oldPassword = cxOldPassword.getEditTextStr();
        final String newPassword = cxNewPassword.getEditTextStr();
        showProgressDialog();
        UserController.getInstance(getContext()).changeLoginPassword(oldPassword, newPassword, new IBaseCallback<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                // closeProgressDialog is not called on success, because the activity is finished
                // right after the success screen starts.
                Action action = new Action(FragmentFactory.FRAG_TASK_SUCCESS, GenericActivity.WHAT_NO_TITLE_NO_BACK);
                action.arg3 = getString(R.string.my_settings_login_pwd_updated);
                action.arg9 = true;
                startFragment(action);
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorCode, String errorMessage)
            {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMessage);
            }
        });
    }

    private void checkInput()
    {
        String oldPass = cxOldPassword.getEditTextStr();
        String newPass = cxNewPassword.getEditTextStr();
        String confirm = cxConfirmPassword.getEditTextStr();

        // Empty confirmation text fails the equals check, so it disables the button without a
        // separate empty test. For example, new "abc1" with confirm "abc" disables it.
        if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass) || !newPass.equals(confirm))
        {
            // The disabled look uses a gray border and the summary text color, and the enabled
            // look below uses the ripple background and the theme color.
            btnSubmit.setBackgroundResource(R.drawable.gray_border_radius_nm);
            btnSubmit.setTextColor(getResources().getColor(R.color.generic_summary_color));
            btnSubmit.setEnabled(false);
        }
        else
        {
            btnSubmit.setBackgroundResource(R.drawable.btn_ripple_bg);
            btnSubmit.setTextColor(getResources().getColor(R.color.theme_color));
            btnSubmit.setEnabled(true);
        }
    }

    /**
     * Called for edits in any of the three fields, so the button state always reflects all of them
     * together.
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
