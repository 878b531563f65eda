/*
 * Collects a payment amount from an in-app numeric keypad, then creates an order and opens the
 * payment dialog for it. On view creation it takes an interaction ID from the passed Action and
 * runs three lookups in a chain: account info, then the pay links for that ID (giving the
 * order-creation URL and the merchant detail URL), then merchant details, whose arrival shows the
 * merchant name and logo. The Pay button stays disabled until a positive amount is typed and
 * merchant details have loaded. Pressing it checks the account state, creates the order from the
 * stored link, merchant, account ID and amount, refetches account info and then shows
 * PayFlowDialog with the new order.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.MerchantController;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 物品收银台。
 * 输入金额
 */
@ContentView(R.layout.fragment_payment)
public class PayCollectFragment extends BaseFragment {

    // 主要内容-----底部支付按钮
    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;
    @ViewInject(R.id.edtMoney)
    private EditText edtMoney;
    @ViewInject(R.id.edtRemark)
    private EditText edtRemark;
    @ViewInject(R.id.btnPay)
    private Button   btnPay;

    // 商家头部栏
    @ViewInject(R.id.txtMerchantName)
    private TextView          txtMerchantName;
    @ViewInject(R.id.ivMerchantLogo)
    private SimpleDraweeView ivMerchantLogo;

    // 用户点击买单后返回的订单信息-----根据订单信息创建支付界面
    private OrderInfo mPayInfo;
    // 获取商家信息后因为根据信息创建订单
    private MerchantInfo mMerchant;
    // 创建订单时需要的链接
    private String      mCreateOrderLink;
    // 账户信息
    private AccountInfo mAccount;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 传递过来的code是MemberCode(interactionID)
        final String interactionID = ((Action) getSerializable()).arg3;
        // Every keypad key goes through setInputMoney, which edits the amount text and then
        // re-evaluates the Pay button.
        niKeyboard.setInputCallback(key -> setInputMoney(key));
        niKeyboard.showDot();
        // With TYPE_NULL the field takes no soft-keyboard input, so the custom keypad is how the
        // amount gets changed.
        edtMoney.setInputType(InputType.TYPE_NULL);

        // Runs once up front so Pay starts disabled, because mMerchant is still null at this
        // point.
        checkInput();

        // Starts the lookup chain; links and merchant are only requested after the account
        // arrives, so mAccount is already set by the time Pay can be enabled.
        getAccountInfo(interactionID);
    }

    /**
     * 获取用户账户舒徐<br>
     * 保存在UserController
     */
    private void getAccountInfo(final String code) {
        // The account returned here is kept in mAccount, and createOrder later reads its ID.
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo data) {
                mAccount = data;
                // 根据交互ID拿到商家交易流程API链接，然后根据链接拿商家信息
                getLinkInfo(code);
            }

            @Override
            public void onFailure(String errCode, String msg) {
                // Without the account or the pay links the screen cannot go on, so the activity is
                // finished if the fragment is still attached.
                UIUtils.showToast(getContext(), msg);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Edits the amount one key at a time while keeping it a plain decimal with at most two
     * fraction digits.
     */
    private void setInputMoney(String key) {
        String money = edtMoney.getText().toString();
        if ("DEL".equals(key)) {
            // DEL drops the last character; a single character or an empty field becomes empty.
            money = money.length() <= 1 ? "" : money.substring(0, money.length() - 1);
            edtMoney.setText(money);
        } else if (".".equals(key)) {
            // A dot typed into an empty field becomes "0.", so the text never starts with a dot.
            if (money.length() <= 0) {
                edtMoney.setText("0" + key);
                checkInput();
                return;
            } else if (money.indexOf(key) > 0) {
                checkInput();
                UIUtils.showToast(getContext(), R.string.payment_input_error);
                return;
            }
            money += key;
            edtMoney.setText(money);
        } else {
            int index = money.indexOf(".");
            // Digits stop once two follow the dot: for "12.34" the dot is at 2 and 5 - 2 = 3 > 2,
            // so the key is refused; for "12.3" 4 - 2 = 2 and "12.34" is allowed.
            if (index >= 0 && money.length()-index > 2) {
                checkInput();
                UIUtils.showToast(getContext(), R.string.payment_input_max_digits);
                return;
            }
            money += key;
            edtMoney.setText(money);
        }
        checkInput();
    }

    /**
     * 获取交易链接<br>
     * 1.拿到创建订单流程链接{@link LinkInfo}<br>
     * 2.获取商家详情信息(名字、logo等)
     */
    private void getLinkInfo(String code) {
        PaymentController.getInstance(getContext()).queryPayLinks(code, new IBaseCallback<LinkInfo>() {
            @Override
            public void onSuccess(LinkInfo data) {
                // 获取创建支付订单的链接
                mCreateOrderLink = NetManager.getLinkUrl("order", data.getLinks());
                // 获取商家信息
                getMerchantInfo(NetManager.getLinkUrl("merchant_detail", data.getLinks()));
            }

            @Override
            public void onFailure(String errCode, String msg) {
                UIUtils.showToast(getContext(), msg);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * 获取商家详情界面信息
     */
    private void getMerchantInfo(String merchantLink) {
        MerchantController.getInstance(getContext()).getMerchantInfo(merchantLink, new IBaseCallback<MerchantInfo>() {
            @Override
            public void onSuccess(MerchantInfo data) {
                // Storing the merchant is what allows checkInput to enable Pay once a positive
                // amount is present.
                mMerchant = data;
                txtMerchantName.setText(data.getName());
                ImageUtil.getInstance(getContext()).loadImage(data.getLogo(), ivMerchantLogo);
                checkInput();
            }

            @Override
            public void onFailure(String errCode, String msg) {
                UIUtils.showToast(getContext(), msg);
                // On failure mMerchant stays null, so Pay stays disabled whatever amount is typed.
                checkInput();
            }
        });
    }

    private void createOrder() {
        // A declined account is stopped here, before any request is made.
        if (UserController.getInstance(getContext()).isDeclinedAccount()) {
            UIUtils.showToast(getContext(), R.string.payment_account_restricted);
            return;
        }

        // With no payable account item, the user is offered to add a card instead of an order
        // being created.
        if (!UserController.getInstance(getContext()).hasPayableAccountItem()) {
            needBindCard();
            return;
        }

        // 1.获取商家详情信息
        // 2.填写金额、备注
        // 3.获取账户ID
        String money = edtMoney.getText().toString();
        String remark = edtRemark.getText().toString();
        // mAccount is set here, because Pay is only enabled after the merchant loads, and the
        // merchant is fetched only after the account succeeded.
        String accountId = mAccount.getId();
        showProgressDialog();
        // The amount is passed as the typed text, for example "12.5", together with the merchant's
        // ID, name and logo.
        PaymentController.getInstance(getContext()).createOrder(mCreateOrderLink, mMerchant.getId(),
                mMerchant.getName(), accountId, money, remark, mMerchant.getLogo(), new IBaseCallback<OrderInfo>() {
                    @Override
                    public void onSuccess(OrderInfo data) {
                        mPayInfo = data;
                        closeProgressDialog();
                        // The no-argument overload refetches the account and then opens the pay
                        // dialog for mPayInfo.
                        getAccountInfo();
                    }

                    @Override
                    public void onFailure(String errCode, String msg) {
                        closeProgressDialog();
                        UIUtils.showToast(getContext(), msg);
                    }
                });
    }

    private void needBindCard() {
        String msg = getString(R.string.payment_need_bind_card);
        // The dialog button opens the add-card screen, the same action as the footer of
        // PayMethodDialogFragment.
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, msg, R.string.payment_bind_card_now,
                (dialog, which) -> startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR)));
    }

    // monitor click event for button 'Pay' -----创建订单
    @Event(R.id.btnPay)
    private void pay(View v) {
        createOrder();
    }

    /**
     * Refetches account info with a progress dialog, then opens the pay dialog for the order just
     * created.
     */
    private void getAccountInfo() {
        showProgressDialog();
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo data) {
                // The dialog needs the activity's fragment manager, so nothing more happens once
                // the fragment is detached.
                if (getActivity() == null) {
                    return;
                }
                closeProgressDialog();
                // A null item list is replaced with an empty one before the dialog opens.
                if (data.getItems() == null) {
                    data.setItems(new ArrayList<AccountInfo.AccountItem>());
                }
                showPayDialog();
            }

            @Override
            public void onFailure(String errCode, String msg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    private void showPayDialog() {
        PayFlowDialog dialog = new PayFlowDialog();
        // Passes false, while PayConfirmFragment passes true for an order it got from a scanned
        // code.
        dialog.setData(getContext(), mPayInfo, false);
        dialog.show(getActivity().getFragmentManager(), "PayDialogFragment");
    }

    /**
     * Enables Pay only when the amount is non-empty, greater than zero and the merchant has
     * loaded, and styles the button to match.
     */
    private void checkInput() {
        String money = edtMoney.getText().toString();
        boolean enable = !TextUtils.isEmpty(money);
        if (enable) {
            BigDecimal amount = new BigDecimal(money);
            // For example "0." parses to zero and keeps Pay disabled, while "0.05" enables it.
            enable = enable && (amount.compareTo(BigDecimal.ZERO) > 0);
        }

        if (enable && mMerchant == null) {
            enable = false;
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

}
