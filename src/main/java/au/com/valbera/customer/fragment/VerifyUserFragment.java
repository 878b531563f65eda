/*
 * Takes a mobile number or email from one field and enables the submit button only while that
 * field is non-empty. Submitting sends the text to validUserInfo. On success the returned settings
 * go to verifyIdentity with changeLoginPwd as the target, and on failure the server message is
 * toasted.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.ComplexEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_verify_user)
public class VerifyUserFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {


    @ViewInject(R.id.cp_mobile_email)
    private ComplexEditText mEdtAccount;

    @ViewInject(R.id.btnSubmit)
    private Button btnSubmit;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEdtAccount.setEditTextWatcher(this);
        // Sets the button state once before any typing, so an empty field starts with submit
        // disabled.
        checkInput();
    }

    @Event(R.id.btnSubmit)
    private void submit(View view){
        // The text is sent exactly as typed; checkInput only ensures it isn't empty.
        String account = mEdtAccount.getEditTextStr();
        showProgressDialog();
        UserController.getInstance(getContext()).validUserInfo(account, new IBaseCallback<UserSettingInfo>() {
            @Override
            public void onSuccess(UserSettingInfo result) {
                closeProgressDialog();
                // The changeLoginPwd ordinal tells the verification step which flow it serves.
                UserController.get().verifyIdentity(VerifyUserFragment.this, result, Const.AuthTarget.changeLoginPwd.ordinal());
            }

            @Override
            public void onFailure(String error, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void checkInput(){
        String account = mEdtAccount.getEditTextStr();
        // Runs on every text change, so the button always reflects the current field contents.
        UIUtils.setButtonState(getContext(), btnSubmit, !TextUtils.isEmpty(account));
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
