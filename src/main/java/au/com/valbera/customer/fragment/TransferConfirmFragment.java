/*
 * Takes the friend chosen on the previous screen, lets the user type an amount on an in-app number
 * pad, and starts a money transfer to that friend. The friend arrives as Gson JSON in the Action's
 * arg3 and is shown in the header. The balance account is fetched in the background while the user
 * types. Pressing pay creates a transfer order against that account's "transfer" link, then opens
 * a PayFlowDialog and broadcasts a transfer-success event on the EventBus when the dialog reports
 * success.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.TransferFriendInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyNumberInputView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transfer_money)
public class TransferConfirmFragment extends BaseFragment {

    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;

    @ViewInject(R.id.edtMoney)
    private EditText edtMoney;

    @ViewInject(R.id.edtRemark)
    private EditText edtRemark;

    @ViewInject(R.id.btnPay)
    private Button btnPay;

    @ViewInject(R.id.ivUserProfile)
    private SimpleDraweeView ivUserProfile;

    @ViewInject(R.id.txtMobileNumber)
    private TextView txtMobileNumber;

    @ViewInject(R.id.txtUserName)
    private TextView txtUserName;

    /**
     * Set only by the getBalanceAccountInfo callback; createOrder quietly does nothing while this
     * is still null.
     */
    private BalanceAccount mAccount;
    /**
     * The order returned by createTransferOrder, handed to PayFlowDialog in showPayDialog.
     */
    private OrderInfo mPayInfo;
    private TransferFriendInfo mFriendInfo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // arg3 holds the TransferFriendInfo JSON that TransferContactsFragment.transferFriend
        // writes with Gson.
        Action action = (Action) getSerializable();
        mFriendInfo = new GsonBuilder()
                .create()
                .fromJson(action.arg3, TransferFriendInfo.class);
        txtMobileNumber.setText(Utils.getPrivateStr(mFriendInfo.getAccountMobile(), true));
        txtUserName.setText(mFriendInfo.getOtherAccountName());
        // Every key on the custom pad arrives as a string: a digit, "." or "DEL".
        niKeyboard.setInputCallback(input -> {
            setInputMoney(input);
        });
        niKeyboard.showDot();
        // With TYPE_NULL the field takes no typed text, so the number pad is the only way to
        // change the amount.
        edtMoney.setInputType(InputType.TYPE_NULL);
        // Runs once at start so the pay button begins disabled while the amount is empty.
        checkInput();
        getBalanceAccountInfo();
        if (!TextUtils.isEmpty(mFriendInfo.getPhoto())) {
            ImageUtil.getInstance(getContext()).loadImage(mFriendInfo.getPhoto(), ivUserProfile);
        }
    }

    /**
     * Builds the amount one key at a time and re-checks the pay button after every change,
     * including rejected keys.
     */
    private void setInputMoney(String input) {
        String old = edtMoney.getText().toString();
        if ("DEL".equals(input)) {
            if (old.length() <= 1) {
                old = "";
            } else {
                old = old.substring(0, old.length() - 1);
            }
            edtMoney.setText(old);
        } else if (".".equals(input)) {
            // A first key of "." becomes "0.", so the text never starts with a dot.
            if (old.length() <= 0) {
                edtMoney.setText("0.");
                checkInput();
                return;
            } else {
                // A second dot is refused; since the text never starts with one, any existing dot
                // is at index 1 or later.
                int index = old.indexOf(input);
                if (index > 0) {
                    checkInput();
                    UIUtils.showToast(getContext(), R.string.payment_input_error);
                    return;
                }
                edtMoney.setText(old + input);
            }
        } else {
            int index = old.indexOf(".");
            if (index >= 0) {
                // Caps the amount at two decimal places: for "12.3" the dot is at 2 and 4-2=2, so
                // a digit is added; for "12.34", 5-2=3>2, so the key is refused.
                if (old.length() - index > 2) {
                    checkInput();
                    UIUtils.showToast(getContext(), R.string.payment_input_max_digits);
                    return;
                }
            }
            edtMoney.setText(old + input);
        }
        checkInput();
    }


    /**
     * Checks run in order: a declined account gets a toast, an account with nothing payable gets
     * the bind-card prompt, a balance account getBalanceAccountInfo has not stored yet does
     * nothing, and only then is a transfer order created.
     */
    private void createOrder() {
        if (UserController.getInstance(getContext()).isDeclinedAccount()){
            UIUtils.showToast(getContext(), R.string.payment_account_restricted);
            return;
        }
        if(!UserController.getInstance(getContext()).hasPayableAccountItem()){
            needBindCard();
            return;
        }
        if (mAccount == null) {
            return;
        }
        String money = edtMoney.getText().toString();
        String remark = edtRemark.getText().toString();
        showProgressDialog();
        // Transfers are posted to the balance account's "transfer" link.
        String accountLink = mAccount.getLink("transfer");
        PaymentController.getInstance(getContext()).createTransferOrder(accountLink,
                mFriendInfo.getUserId(), money, remark, new IBaseCallback<OrderInfo>() {
                    @Override
                    public void onSuccess(OrderInfo order) {
                        // The fragment may have left its activity while the request was running;
                        // it then skips the dialog.
                        if (getActivity() == null) {
                            return;
                        }
                        mPayInfo = order;
                        closeProgressDialog();
                        showPayDialog();
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        closeProgressDialog();
                        UIUtils.showToast(getContext(), errorMsg);
                    }
                });
    }

    private void needBindCard(){
        String msg =getString(R.string.payment_need_bind_card);
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, msg, R.string.payment_bind_card_now, (dialog, which) -> {
            startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
        });
    }

    @Event(R.id.btnPay)
    private void pay(View v) {
        createOrder();
    }

    private void getBalanceAccountInfo() {
        showProgressDialog();
        UserController.getInstance(getContext()).getBalanceAccount(new IBaseCallback<BalanceAccount>() {
            @Override
            public void onSuccess(BalanceAccount account) {
                closeProgressDialog();
                mAccount = account;
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMsg);
            }
        });
    }

    private void showPayDialog() {
        PayFlowDialog dialog = new PayFlowDialog();
        // Only a result equal to Const.PayResult.success posts WHAT_TRANSFER_SUCCESS; any other
        // result posts nothing.
        dialog.setData(getContext(), mPayInfo, false, result -> {
            if (Const.PayResult.success.toString().equals(result)) {
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_TRANSFER_SUCCESS));
            }
        });
        dialog.show(getActivity().getFragmentManager(), "PayDialogFragment");
    }

    /**
     * Turns the pay button on only for an amount above zero.
     */
    private void checkInput() {
        String numberStr = edtMoney.getText().toString();
        boolean canOpt = !TextUtils.isEmpty(numberStr);
        if (canOpt) {
            // Reaches here only with text the pad can build, for example "0." or "12.5"; "0."
            // equals zero, so the button stays off.
            BigDecimal number = new BigDecimal(numberStr);
            if (canOpt && number.compareTo(BigDecimal.ZERO) > 0) {
                canOpt = true;
            } else {
                canOpt = false;
            }
        }
        UIUtils.setButtonState(getContext(), btnPay, canOpt);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Action action=new Action(FragmentFactory.FRAG_TRANSFER_FRIEND_RECORDS, GenericActivity.WHAT_HIDE_TITLE_BAR);
        // Opens the transfer history with this friend, using the records link from the contacts
        // screen when present and otherwise the friend's own "transferTransactions" link.
        if(TextUtils.isEmpty(mFriendInfo.getRecordsLink())){
            action.arg3 = mFriendInfo.getLink("transferTransactions");
        } else {
            action.arg3 = mFriendInfo.getRecordsLink();
        }
        startFragment(action);
        return super.onMenuItemClick(item);
    }

}
