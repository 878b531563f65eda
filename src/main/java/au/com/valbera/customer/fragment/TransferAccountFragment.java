/*
 * Starts a transfer by phone number. The Next button is enabled only while the number field holds
 * text, and tapping it asks the server whether that number belongs to another user who can receive
 * funds. If the match has an account and an active balance account, the transfer-confirm screen
 * opens with the recipient passed as JSON in the Action's arg3. A match with the user's own id
 * shows a field error, and any other result shows an alert. The balance account is also requested
 * when the view is created.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.TransferFriendInfo;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserStateInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.ComplexEditText;

import com.google.gson.GsonBuilder;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transfer_account)
public class TransferAccountFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {

    @ViewInject(R.id.cxPhoneNumber)
    private ComplexEditText cxPhoneNumber;

    @ViewInject(R.id.btnNext)
    private Button btnNext;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment is its own watcher, so every edit re-runs checkInput.
        cxPhoneNumber.setEditTextWatcher(this);

        // Runs once up front, so the button starts disabled while the field is empty.
        checkInput();

        getBalanceAccountInfo();
    }

    /**
     * Bound to btnNext through the xUtils Event annotation. It needs a logged-in user, whose
     * contactMatcher link is the endpoint for the lookup.
     */
    @Event(R.id.btnNext)
    private void checkUserInfo(View view) {
        UserInfo user = UserController.getInstance(getContext()).getUser();

        if (user == null) {
            UIUtils.showToast(getContext(), R.string.user_login_need);

            return;
        }

        // Each callback closes this dialog before doing anything else.
        showProgressDialog();

        String checkLink = user.getLink("contactMatcher");

        UserController.getInstance(getContext()).checkUserState(checkLink, cxPhoneNumber.getEditTextStr(), new IBaseCallback<UserStateInfo>() {
            @Override
            public void onSuccess(UserStateInfo userStateInfo) {
                closeProgressDialog();

                // A match with the signed-in user's own id blocks a transfer to oneself: the error
                // shows on the field and no screen opens.
                if (user.getUserId().equals(userStateInfo.getUserId())) {
                    cxPhoneNumber.setBaseError(getString(R.string.transfer_to_self_error));
                    return;
                }

                if (userStateInfo.isHasAccount() && userStateInfo.isBalanceAccountActive()) {

                    Action action = new Action(FragmentFactory.FRAG_TRANSFER_CONFIRM);

                    TransferFriendInfo friendInfo = new TransferFriendInfo();

                    friendInfo.setAccountMobile(userStateInfo.getMobile());
                    // The display name joins the first and last names with one space.
                    friendInfo.setAccountName(userStateInfo.getFirstName() + " " + userStateInfo.getLastName());
                    friendInfo.setUserId(userStateInfo.getUserId());
                    friendInfo.setPhoto(userStateInfo.getPhoto());

                    friendInfo.setRecordsLink(userStateInfo.getLink("transferTransactions"));

                    // The recipient is serialised to JSON so it can travel in the Action's string
                    // arg3.
                    action.arg3 = new GsonBuilder().create().toJson(friendInfo);

                    action.cmdText = R.string.transfer_records_with_friend;

                    startFragment(action, R.string.transfer_to);

                } else {
                    UIUtils.showAlertDialog(getContext(), getString(R.string.transfer_to_friend_account_error));
                }
            }

            @Override
            public void onFailure(String errorCode, String message) {
                closeProgressDialog();

                UIUtils.showToast(getContext(), message);
            }
        });
    }

    private void getBalanceAccountInfo() {
        // Called with a null callback, so this fragment does not use the result.
        UserController.getInstance(getContext()).getBalanceAccount(null);
    }

    /**
     * The enabled state and the styling switch together: gray and disabled while the field is
     * empty, ripple background and theme color once any text is entered.
     */
    private void checkInput() {
        if (TextUtils.isEmpty(cxPhoneNumber.getEditTextStr())) {
            btnNext.setBackgroundResource(R.drawable.gray_border_radius_nm);
            btnNext.setTextColor(getResources().getColor(R.color.generic_summary_color));
            btnNext.setEnabled(false);
        } else {
            btnNext.setBackgroundResource(R.drawable.btn_ripple_bg);
            btnNext.setTextColor(getResources().getColor(R.color.theme_color));
            btnNext.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
