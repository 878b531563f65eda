/*
 * Runs one NFC payment from order lookup to result. On creation it loads the account card and the
 * order in parallel; when the order arrives it shows the amount and calls pay(), which needs both
 * mAccount and mPayInfo. The flow then goes risk check, then a password check or a detour to set a
 * password, then six-digit keypad entry, then password auth, and finally order-status listening,
 * which ends in the success or failure view. The steps pass work along through the fields for the
 * account, the order, the two server links and the keypad index. EventBus registration in
 * onCreateView is undone in onDestroy so password-set and account-refresh events reach this screen
 * only while it exists.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.PayAuthResult;
import au.com.valbera.customer.bean.PayRiskResult;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.AlertDialog;
import au.com.valbera.customer.view.MyNumberInputView;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_nfc_payment)
public class PayNfcFragment extends BaseFragment {

    @ViewInject(R.id.txtTotalMoney)
    private TextView txtTotal;
    @ViewInject(R.id.txtCardNo)
    private TextView txtCardNo;
    @ViewInject(R.id.txtCardName)
    private TextView txtCardName;
    @ViewInject(R.id.ivCardLogo)
    private SimpleDraweeView ivCardLogo;
    @ViewInject(R.id.ivCardScheme)
    private ImageView ivCardScheme;
    @ViewInject(R.id.ivResult)
    private ImageView ivResult;
    @ViewInject(R.id.rlPaying)
    private View rlPaying;
    @ViewInject(R.id.rlPaymentResult)
    private View rlPaymentResult;
    @ViewInject(R.id.rlFingerPrint)
    private View rlFingerPrint;
    @ViewInject(R.id.txtPayResult)
    private TextView txtPayResult;
    @ViewInject(R.id.llOrderInfo)
    private View llOrderInfo;

    /**
     * Account used for the card display and the payment; set by getAccountInfo, and replaced from
     * the cached user in showPayInfo and checkPayPassword.
     */
    private AccountInfo mAccount;
    private PayMethodDialogFragment mPaymentMethodDialog;
    /**
     * Order loaded from the arg3 link; pay() stays a no-op until it is set.
     */
    private OrderInfo mPayInfo;
    /**
     * Both links come from the risk-check response and stay null until the "auth"/"password"
     * branch runs.
     */
    private String mQueryOrderStatusLink;
    private String mAuthPayPasswordLink;
    /**
     * Next slot in the six-digit password dialog, kept in 0..6; reset for every new dialog because
     * all dialogs share this field.
     */
    private int mPwdInputIdx = 0;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Needed for onEventMainThread to receive WHAT_SET_PAY_PASSWORD_OK and
        // WHAT_USER_ACCOUNT_REFRESH; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // The launching Action carries the order link in arg3.
        Action action = (Action) getSerializable();
        //显示账户信息
        getAccountInfo();
        //获取订单信息
        getOrderInfo(action.arg3);

        return mRootView;
    }

    private void getAccountInfo() {
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                mAccount = accountInfo;
                showPayAccountItemInfo();
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                // The callback can arrive after the fragment has left its activity; without this
                // check the toast and finish would run with no activity.
                if (getActivity() == null) {
                    return;
                }
                UIUtils.showToast(getContext(), errMsg);
                // Failing to load the account ends the whole payment screen rather than showing
                // the failure view.
                getActivity().finish();
            }
        });
    }

    private void showPayAccountItemInfo() {
        AccountInfo.AccountItem activeItem = mAccount.getActivatedItem();
        // With no activated card the card views keep their layout defaults; pay() handles that
        // case separately by asking the user to bind a card.
        if (activeItem == null) {
            return;
        }

        txtCardName.setText(activeItem.getName());
        txtCardNo.setText(activeItem.getDesc());

        //银行卡品牌图标
        int scheme = activeItem.getCardSchemeIcon();
        // A positive value is used as a drawable resource id; 0 or less hides the scheme icon but
        // keeps its space because INVISIBLE is used, not GONE.
        if (scheme > 0) {
            ivCardScheme.setImageResource(scheme);
        } else {
            ivCardScheme.setVisibility(View.INVISIBLE);
        }

        //银行logo
        ImageUtil.getInstance(getContext()).loadImage(activeItem.getLogo(), ivCardLogo);
    }


    /**
     * 获取订单详情
     */
    private void getOrderInfo(String link) {
        // Closed in both callbacks; on failure the failure view replaces the paying view.
        showProgressDialog();
        //获取订单链接
        PaymentController.getInstance(getContext()).getOrderInfo(link, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo orderInfo) {
                closeProgressDialog();
                mPayInfo = orderInfo;
                //update screen
                showPayInfo();
                //获取订单成功后，开始进行支付操作
                pay();
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                closeProgressDialog();
                onPayFail(errMsg);
            }
        });
    }

    private void onPayFail(String errMsg) {
        // Hides the paying panel and shows the result panel; the same pair of switches is used by
        // onPaySuccess.
        rlPaying.setVisibility(View.GONE);
        rlPaymentResult.setVisibility(View.VISIBLE);
        ivResult.setImageResource(R.drawable.fail_payment);
        // An empty message falls back to the generic text. For example, listenOrderStatus passes
        // "" when the status is not SUCCESS, so the user sees payment_failed.
        if (!TextUtils.isEmpty(errMsg)) {
            txtPayResult.setText(errMsg);
        } else {
            txtPayResult.setText(R.string.payment_failed);
        }
    }
    /**
     * The result is shown at once and WHAT_PAYMENT_SUCCESS is posted straight away. Opening
     * FRAG_TRANSACTION_DETAIL with the detail link waits 500 ms, so the success view stays visible
     * for that long.
     */
    private void onPaySuccess(String link) {
        rlPaying.setVisibility(View.GONE);
        rlPaymentResult.setVisibility(View.VISIBLE);
        ivResult.setImageResource(R.drawable.success_payment);
        txtPayResult.setText(R.string.payment_success);
        //延迟500毫秒，进入交易详情界面
        new Handler().postDelayed(() -> {
            Action action = new Action(FragmentFactory.FRAG_TRANSACTION_DETAIL);
            action.arg3 = link;
            startFragment(action);
        }, 500);

        // Posted at once, before the delayed navigation runs.
        EventBus.getDefault().post(new BaseEvent(EventType.WHAT_PAYMENT_SUCCESS));
    }

    @Event(R.id.txtPayMethod)
    private void choosePaymethod(View v) {
        // Created once and reused; its listener ignores the selection, so choosing an item does
        // not change the card that pay() uses.
        if (mPaymentMethodDialog == null) {
            mPaymentMethodDialog = new PayMethodDialogFragment(getActivity());
            mPaymentMethodDialog.setResultListener(item -> {
                //nothing
            });
        }
        mPaymentMethodDialog.show();
    }


    @Event(R.id.btnConfirmPay)
    private void payConfirm(View view) {
        // Restarts the whole flow from the risk check, for example after a failed password dialog
        // has been dismissed; it still does nothing until the account and the order are both
        // known.
        pay();
    }

    /**
     * Does nothing until both mAccount and mPayInfo are set. With no activated card, the user is
     * asked to bind one instead of paying.
     */
    private void pay() {
        if (mAccount == null || mPayInfo == null) {
            return;
        }
        //选择支付方式
        AccountInfo.AccountItem accountItem = mAccount.getActivatedItem();
        if (accountItem == null) {
            //提示用户绑定银行卡
            needBindCard();
            return;
        }
        // The order's "pay" link is the endpoint for the risk check.
        String payLink = mPayInfo.getLink("pay");
        //开始支付, 先进行风险审核
        checkPayRisk(payLink, accountItem.getId());
    }

    private void needBindCard() {
        UIUtils.showSystemDialog(getContext(),
                R.string.dialog_title_tip,
                getString(R.string.payment_need_bind_card),
                R.string.payment_bind_card_now, (dialog, which) -> {
                    // Opens card binding with the title bar hidden; this screen stays in the
                    // payment flow and does not retry on its own.
                    startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
                });
    }

    /**
     * 显示要支付的订单信息
     */
    public void showPayInfo() {
        // Takes the account from the cached user before pay() runs, so pay() can go ahead even
        // when getAccountInfo has not answered yet.
        mAccount = UserController.getInstance(getContext()).getUser().getAccount();

        txtTotal.setVisibility(View.VISIBLE);
        // Fills the order's pay_amount into the payment_nfc_pay_money text.
        txtTotal.setText(Utils.format(getString(R.string.payment_nfc_pay_money),
                new String[]{mPayInfo.getPay_amount()}));
    }


    /**
     * 对支付进行风险审核并反馈结果
     */
    private void checkPayRisk(String payLink, String accountId) {
        // Shown while the risk check runs; the failure view hides it again on error.
        rlPaying.setVisibility(View.VISIBLE);
        //调用风险审核接口
        PaymentController.getInstance(getContext()).checkRiskAndPay(payLink, accountId,
                new IBaseCallback<PayRiskResult>() {
                    @Override
                    public void onSuccess(PayRiskResult riskResult) {
                        //支付风险等级
                        String riskLevel = riskResult.getStatus();
                        // Only risk level "auth" with mode "password" goes on. Any other level or
                        // mode leaves the paying view showing and takes no further step. Both
                        // links are kept in fields because later steps and WHAT_SET_PAY_PASSWORD_OK reuse them.
                        if ("auth".equals(riskLevel)) {
                            String authMode = riskResult.getAuth_mode();
                            if ("password".equals(authMode)) {
                                //获取查询订单状态的link
                                mQueryOrderStatusLink = NetManager.getLinkUrl("query_order_status", riskResult.getLinks());
                                mAuthPayPasswordLink = NetManager.getLinkUrl("auth", riskResult.getLinks());
                                //验证支付密码
                                checkPayPassword(mAuthPayPasswordLink);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        closeProgressDialog();
                        onPayFail(errMsg);
                    }
                });
    }

    private void checkPayPassword(String link) {
        // Re-reads the account from the cached user so the status check sees its latest state.
        mAccount = UserController.getInstance(getContext()).getUser().getAccount();
        // Status NEED_PAY_PASSWORD sends the user to set a payment password first
        // (FRAG_SET_PAY_PASSWORD in GenericActivity) instead of asking for one. When that
        // succeeds, PayPasswordFragment posts WHAT_SET_PAY_PASSWORD_OK, and onEventMainThread
        // reopens password entry here using mAuthPayPasswordLink.
        if (Const.AccountStatus.NEED_PAY_PASSWORD.equals(mAccount.getStatus())) {
            //去设置支付密码
            Intent i = new Intent();
            i.putExtra(GenericActivity.EXTRA_ACTION, new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD));
            i.putExtra(GenericActivity.EXTRA_TITLE_NAME, getString(R.string.user_pay_password));
            i.setClass(getContext(), GenericActivity.class);
            startActivity(i);
        } else {
            needUseFingerId(link);
        }
    }

    private void needUseFingerId(String link) {
        // The fingerprint panel is hidden and only password entry is offered.
        rlPaying.setVisibility(View.VISIBLE);
        rlFingerPrint.setVisibility(View.GONE);
        //由用户输入支付密码进行验证
        inputPassword(link);
    }

    private void inputPassword(String link) {
        // Inflated with no parent because the dialog owns the view.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_pay_password, null, false);
        TextView[] inputs = new TextView[6];
        inputs[0] = (TextView) dialogView.findViewById(R.id.txtCode1);
        inputs[1] = (TextView) dialogView.findViewById(R.id.txtCode2);
        inputs[2] = (TextView) dialogView.findViewById(R.id.txtCode3);
        inputs[3] = (TextView) dialogView.findViewById(R.id.txtCode4);
        inputs[4] = (TextView) dialogView.findViewById(R.id.txtCode5);
        inputs[5] = (TextView) dialogView.findViewById(R.id.txtCode6);
        // Every new dialog starts at the first box, including the one reopened after a password is
        // set.
        mPwdInputIdx = 0;
        AlertDialog dialog = UIUtils.showViewDialog(getContext(), getString(R.string.payment_password), dialogView);
        MyNumberInputView numberInput = (MyNumberInputView) dialogView.findViewById(R.id.niKeyboard);
        numberInput.setInputCallback(value -> {
            // The numeric keypad also sends ".", which has no meaning for a password and is
            // ignored.
            if (".".equals(value)) {
                return;
            }

            if ("DEL".equals(value)) {
                if (mPwdInputIdx == 0) {
                    return;
                }
                // Steps back before clearing, so the last filled box is the one emptied; DEL at 0
                // is ignored.
                inputs[--mPwdInputIdx].setText("");
            } else {
                // Once all six boxes are full, further digits are dropped until DEL frees a slot.
                if (mPwdInputIdx >= 6) {
                    return;
                }
                inputs[mPwdInputIdx++].setText(value);
                // Reaching the sixth digit submits at once with no confirm button. Typing
                // 1,2,3,4,5,6 builds "123456" in box order and sends it with this dialog.
                if (mPwdInputIdx == 6) {
                    //自动提交密码校验
                    String pwd = "";
                    for (TextView input : inputs) {
                        pwd += input.getText().toString();
                    }
                    authPayPassword(link, pwd, dialog);
                }

            }
        });
    }

    /**
     * 验证支付密码
     * @param password
     * @param dialog
     */
    private void authPayPassword(String link, String password, AlertDialog dialog) {
        // The dialog is never null from inputPassword, so the progress indicator is always shown
        // here and closed with the dialog.
        if (dialog != null) {
            showProgressDialog();
        }
        PaymentController.getInstance(getContext()).authPayment(link,
                "password", password, null, new IBaseCallback<PayAuthResult>() {
                    @Override
                    public void onSuccess(PayAuthResult authResult) {
                        // Only "pass" goes on. Any other status is sent through this callback's
                        // own onFailure with the payment_password_auth_fail text, which dismisses
                        // the dialog and shows a toast, leaving the paying view up for another
                        // attempt.
                        if ("pass".equals(authResult.getStatus())) {
                            //支付密码验证通过，开始查询订单状态
                            if (dialog != null) {
                                closeProgressDialog();
                                dialog.dismiss();
                            }
                            // Uses the status link stored during the risk check, not the auth link
                            // passed in.
                            listenOrderStatus(mQueryOrderStatusLink);
                        } else {
                            onFailure("-1", getString(R.string.payment_password_auth_fail));
                        }

                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        if (dialog != null) {
                            closeProgressDialog();
                            dialog.dismiss();
                        }
                        UIUtils.showToast(getContext(), errMsg);
                    }
                });
    }

    private void listenOrderStatus(String link) {
        PaymentController.getInstance(getContext()).listenPayment(link, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo orderInfo) {
                // Compared as a string against the SUCCESS constant; every other status counts as
                // a failure.
                if (Const.OrderStatus.SUCCESS.toString().equals(orderInfo.getStatus())) {
                    // The "detail" link is handed on to the transaction-detail screen.
                    String detailsLink = NetManager.getLinkUrl("detail", orderInfo.getLinks());
                    onPaySuccess(detailsLink);
                } else {
                    onPayFail("");
                }

            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                onPayFail(errMsg);
            }
        });
    }

    /**
     * WHAT_USER_ACCOUNT_REFRESH only refreshes the method dialog if one has been created.
     * WHAT_SET_PAY_PASSWORD_OK reopens password entry with the stored auth link.
     */
    public void onEventMainThread(Object event) {
        // Events that are not BaseEvents, and BaseEvents with other types, are ignored.
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent)event;
            if (baseEvent.what == EventType.WHAT_USER_ACCOUNT_REFRESH) {
                if (mPaymentMethodDialog != null) {
                    mPaymentMethodDialog.refresh();
                }
                return;
            }

            if (baseEvent.what == EventType.WHAT_SET_PAY_PASSWORD_OK) {
                // Uses the auth link stored by checkPayRisk, which has already run before the user
                // was sent to set a password.
                inputPassword(mAuthPayPasswordLink);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView so the bus stops delivering to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
