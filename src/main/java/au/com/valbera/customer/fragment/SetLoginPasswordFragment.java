/*
 * Lets the user set a new login password by typing it twice, and sends it together with the link
 * and token the screen was opened with. Both fields report every text change back to this
 * fragment, and checkInput then decides whether the submit button counts as valid. Each field
 * shows its own error when it loses focus. A successful update opens the task-success screen
 * flagged for re-login and closes this activity.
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

@ContentView(R.layout.fragment_set_login_password)
public class SetLoginPasswordFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {

    @ViewInject(R.id.cxNewPassword)
    private ComplexEditText cxNewPassword;
    @ViewInject(R.id.cxConfirmPassword)
    private ComplexEditText cxConfirmPassword;
    @ViewInject(R.id.btn_go_submit)
    private Button btnSubmit;

    /**
     * Copied from arg3 and arg4 of the opening Action in onViewCreated, and passed unchanged to
     * UserController.setLoginPassword on submit.
     */
    private String mResetLoginPwdLink;
    private String mToken;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();
        mResetLoginPwdLink = action.arg3;
        mToken = action.arg4;

        // Both fields register this fragment as their watcher, so a keystroke in either one runs
        // onTextChanged and then checkInput.
        cxNewPassword.setEditTextWatcher(this);
        // The check runs only when focus leaves the field. An empty new password then gets a
        // prompt; nothing is checked while typing.
        cxNewPassword.setEditFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxNewPassword.getEditTextStr())) {
                cxNewPassword.setBaseError(getString(R.string.my_settings_login_pwd_new_tip));
            }
        });
        cxConfirmPassword.setEditTextWatcher(this);
        // When focus leaves the confirmation field, an empty value gets a prompt, and a non-empty
        // value that differs gets the mismatch error. For example, new "abc" with confirm "abd"
        // shows the mismatch error.
        cxConfirmPassword.setEditFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxConfirmPassword.getEditTextStr())) {
                cxConfirmPassword.setBaseError(getString(R.string.my_settings_login_pwd_new_tip_2));
            } else if (!hasFocus && !TextUtils.isEmpty(cxConfirmPassword.getEditTextStr())
                    && !cxNewPassword.getEditTextStr().equals(cxConfirmPassword.getEditTextStr())) {
                cxConfirmPassword.setBaseError(getString(R.string.my_settings_login_pwd_not_same));
            }
        });

        // Evaluated once at start so the button state matches the fields before the user types
        // anything.
        checkInput();
    }

    @Event(R.id.btn_go_submit)
    private void setLoginPassword(View view) {
        // Only the new field is read here; the comparison with the confirmation happens in
        // checkInput before the button is marked valid.
        String newPassword = cxNewPassword.getEditTextStr();

        showProgressDialog();
        UserController.getInstance(getContext()).setLoginPassword(mResetLoginPwdLink, mToken, newPassword, new IBaseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                closeProgressDialog();
                Action action = new Action(FragmentFactory.FRAG_TASK_SUCCESS, GenericActivity.WHAT_NO_TITLE_NO_BACK);
                action.arg3 = getString(R.string.my_settings_login_pwd_updated);
                // arg9 = true makes TaskSuccessFragment sign out when its button is pressed.
                // Finishing this activity keeps back navigation from returning to the form.
                action.arg9 = true;
                startFragment(action);
                getActivity().finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                // The typed fields are left as they are, so the user can retry after reading the
                // server message.
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void checkInput() {
        String newPassword = cxNewPassword.getEditTextStr();
        String confirmPassword = cxConfirmPassword.getEditTextStr();

        // Valid only when the new password is non-empty and exactly equal to the confirmation,
        // including case. For example, "Pass1" and "pass1" give false, and two empty fields give
        // false because of the isEmpty test.
        boolean valid = !TextUtils.isEmpty(newPassword) && newPassword.equals(confirmPassword);

        UIUtils.setButtonState(getContext(), btnSubmit, valid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
