/*
 * Screen for topping up the balance by a typed amount. A custom number keypad drives
 * setInputMoney, which edits the amount text, and each change runs checkInput so the pay button is
 * enabled only for a positive amount. Pressing pay first requires a payable account item and an
 * active balance account, otherwise it offers to add a card. It then creates a recharge order,
 * reloads account info and opens PayFlowDialog with the returned order, kept in mPayInfo between
 * these steps.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceRecharge;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_recharge)
public class RechargeFragment extends BaseFragment {

    /**
     * Set from the rechargeBalance response and read later by showPayDialog.
     */
    private OrderInfo mPayInfo;
    @ViewInject(R.id.btnPay)
    private Button btnPay;

    @ViewInject(R.id.edtMoney)
    private EditText edtMoney;

    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        niKeyboard.setInputCallback(input -> setInputMoney(input));

        niKeyboard.showDot();
        // TYPE_NULL keeps the soft keyboard away, so the field changes only through setInputMoney.
        edtMoney.setInputType(InputType.TYPE_NULL);

        // Runs once at start so the button begins disabled while the field is empty.
        checkInput();
    }

    private void setInputMoney(String input) {

        String moneyStr = edtMoney.getText().toString();
        if ("DEL".equals(input)) {
            // DEL always trims from the end; one character or none leaves an empty field.
            moneyStr = (moneyStr.length() <= 1) ? "" : moneyStr.substring(0, moneyStr.length() - 1);
            edtMoney.setText(moneyStr);
        } else {
            if (".".equals(input)) {

                if (moneyStr.length() <= 0) {
                    // A dot typed into an empty field becomes "0.", so the text never starts with
                    // a dot.
                    edtMoney.setText("0.");
                    checkInput();
                    return;
                }

                int dotIndex = moneyStr.indexOf(input);
                // Since a leading dot is always written as "0." and DEL only trims the end, any
                // existing dot sits past index 0. This test therefore rejects a second dot.
                if (dotIndex > 0) {
                    checkInput();
                    UIUtils.showToast(getContext(), R.string.payment_input_error);
                    return;
                }
                edtMoney.setText(moneyStr + input);

            } else {

                int dotIndex = moneyStr.indexOf(".");

                // At most two digits after the decimal point
                if (dotIndex >= 0) {
                    // Counts the characters from the dot to the end, the dot included. "12.3"
                    // gives 4 - 2 = 2, so a digit is accepted ("12.34"); "12.34" gives 3, so a
                    // third decimal digit is refused with a toast.
                    int length = moneyStr.length() - dotIndex;
                    if (length > 2) {
                        checkInput();
                        UIUtils.showToast(getContext(), R.string.payment_input_max_digits);
                        return;
                    }
                }
                edtMoney.setText(moneyStr + input);
            }
        }
        checkInput();
    }

    /**
     * The dialog's single listener opens the card-add fragment.
     */
    private void needBindCard() {
        String message = getString(R.string.payment_need_debit_card);
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, message, R.string.payment_bind_card_now,
                (dialog, which) -> startFragment(new Action(FragmentFactory.FRAG_CARD_ADD)));
    }

    @Event(R.id.btnPay)
    private void createOrder(View v) {

        UserController uc = UserController.getInstance(getContext());



        if (!uc.hasPayableAccountItem()) {

            needBindCard();

            return;
        }

        // A missing balance account stops the payment silently, with no dialog.
        if (uc.getBalanceAccount() == null) return;

        String status = uc.getBalanceAccount().getStatus();

        // The status is compared case-insensitively with the name of the active constant; any
        // other value, null included, leads to the add-card dialog.
        if (!Const.BalanceStatus.active.toString().equalsIgnoreCase(status)) {
            needBindCard();
            return;
        }

        String money = edtMoney.getText().toString();

        BalanceRecharge recharge = new BalanceRecharge();

        // The amount is sent as the raw field text, e.g. "12.5", and amountCurrency is that text
        // prefixed with the currency unit string.
        recharge.setAmount(money);

        recharge.setAmountCurrency(getString(R.string.unit_AUD) + money);

        showProgressDialog();

        PaymentController.getInstance(getContext()).rechargeBalance(recharge, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo response) {
                // Stops the remaining UI steps when the fragment is no longer attached to an
                // activity.
                if (getActivity() == null) {
                    return;
                }
                closeProgressDialog();
                mPayInfo = response;
                getAccountInfo();
            }

            @Override
            public void onFailure(String errorCode, String err) {
                UIUtils.showToast(getContext(), err);
                closeProgressDialog();
            }
        });
    }

    /**
     * Refreshes account info before the pay dialog opens. A null item list in the response is
     * replaced with an empty one, and a failure shows the error in a toast instead of the dialog.
     */
    private void getAccountInfo() {

        showProgressDialog();

        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo response) {
                if (getActivity() == null) {
                    return;
                }

                closeProgressDialog();

                if (response.getItems() == null) {
                    response.setItems(new ArrayList<>());
                }

                showPayDialog();

            }

            @Override
            public void onFailure(String errorCode, String err) {

                closeProgressDialog();
                UIUtils.showToast(getContext(), err);


            }
        });
    }

    private void showPayDialog() {

        PayFlowDialog fragment = new PayFlowDialog();
        // Restricts the order to debit cards; the third setData argument is true here, where the
        // gift card screen passes false.
        mPayInfo.setOnly_accept_debit_cards(true);
        fragment.setData(getContext(), mPayInfo, true);
        fragment.show(getActivity().getFragmentManager(), "PayDialogFragment");

    }

    private void checkInput() {

        String amount = edtMoney.getText().toString();

        // Enabled only when the text is non-empty and parses to a value above zero: "0." and
        // "0.00" disable the button, while "0.01" enables it.
        boolean enable = !TextUtils.isEmpty(amount);

        if (enable) {
            BigDecimal money = new BigDecimal(amount);
            enable  = enable && money.compareTo(BigDecimal.ZERO) > 0;
        }

        if (enable) {

            btnPay.setBackgroundResource(R.drawable.btn_ripple_bg);
            btnPay.setTextColor(getResources().getColor(R.color.theme_color));
            btnPay.setEnabled(true);

        } else {

            btnPay.setBackgroundResource(R.drawable.gray_border_radius_nm);
            btnPay.setTextColor(getResources().getColor(R.color.generic_summary_color));
            btnPay.setEnabled(false);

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
}
