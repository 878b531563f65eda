/*
 * Walks the user through paying one order, from confirming the amount and account, through
 * authentication, to showing the final result. setData must supply the order before the dialog is
 * shown. onCreateView binds the views and enters the order state, and onActivityCreated then fills
 * in the amount and the account list. setPaymentState decides which of the panels in llStateViews
 * is visible and rewires the close control. A fingerprint or six-digit password goes to
 * authPayment, and a pass starts a status poll while EventBus push messages may deliver the same
 * result; payHasResult lets only the first one count, and the optional callback receives PayResult
 * strings.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.AccountInfo.AccountItem;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.PayAuthResult;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.IBaseResult;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;
import au.com.valbera.customer.view.adapter.DataHolder;
import au.com.valbera.customer.view.adapter.GenericAdapter;
import au.com.valbera.customer.view.adapter.ViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayFlowDialog extends BaseDialogFragment {
    /**
     * Count of password digits entered so far, from 0 to 6, and also the index of the next box in
     * mPwdViews to fill.
     */
    private int mPwdInputIdx = 0;
    /**
     * Values for mPaymentState. STATE_FINGERPRINT_WAITING differs from STATE_WAITING only in that
     * the order panel slides out instead of the password panel.
     */
    public final static int STATE_ORDER = 1;
    public final static int STATE_METHOD = 2;
    public final static int STATE_PWD = 3;
    public final static int STATE_WAITING = 4;
    public final static int STATE_SUCCESS = 5;
    public final static int STATE_FAILED = 6;
    public final static int STATE_FINGERPRINT_WAITING = 41;
    private int mPaymentState = STATE_ORDER;
    GenericAdapter mAdapter;
    View footer;
    private TextView[] mPwdViews;
    /**
     * Seven panels indexed 0 to 6: order, account list, password, result stage, waiting, success
     * and fail. Index 3 slides in once authentication passes, and 4 to 6 are then shown or hidden
     * by visibility alone.
     */
    private View[] llStateViews;
    Context mContext;
    OrderInfo mPayInfo;
    private String mOrderDetailLink;
    AccountInfo mAccount;
    private ImageView ivClose, ivArrow;
    private TextView txtDialogTitle, txtTotal, txtInfo, txtSurcharge;
    private ViewGroup rlMethod, rlSurcharge;
    ViewGroup layoutClose;
    SimpleDraweeView ivMethod;
    TextView txtMethod;
    /**
     * Panel currently slid in, which STATE_ORDER slides out again. It is null before the first
     * state change.
     */
    View lastShowView;
    private String mAuthLink;
    private TextView mFingerprintAuthTip;
    /**
     * Read from mPayInfo by initAuthMethod. mAuthLink is where authPayment posts, and this link is
     * polled after authentication passes.
     */
    private String mQueryOrderStatusLink;
    /**
     * FingerprintResult string set by the fingerprint callbacks or by the unavailable-sensor case,
     * and sent along with the password. It is still null when the order uses plain password mode.
     */
    private String mFingerprintMatchResult;
    private RelativeLayout mLayoutFingerprint;
    private Button mButtonPasswordConfirm;

    private FingerprintIdentify mFingerprintIdentify;
    /**
     * Set by cancelFingerprint and cleared by startIdentify, so that callbacks arriving after a
     * cancel are dropped.
     */
    private boolean isFingerCancel = false;
    private IBaseResult<String> mCallback;
    /**
     * Read by close, which then also finishes the host activity.
     */
    private boolean mNeedCloseParent;
    private ListView listView;
    /**
     * Set once the first final result is handled, by the status poll or by the pushed WHAT_FCM_MSG,
     * so the second one to arrive is ignored and the result screen and detail screen open only
     * once.
     */
    private boolean payHasResult = false;

    /**
     * Must be called before the dialog is shown, since onCreateView and onActivityCreated treat a
     * null order as a recreation and dismiss. The callback may be null; otherwise it gets the
     * cancelled, success or fail PayResult string.
     */
    public void setData(Context context, OrderInfo payInfo, boolean needCloseParent, IBaseResult<String> callback) {
        mContext = context;
        mPayInfo = payInfo;
        mNeedCloseParent = needCloseParent;
        this.mCallback = callback;
    }

    /**
     * Same as the four-argument form with no result callback.
     */
    public void setData(Context context, OrderInfo payInfo, boolean needCloseParent) {
        setData(context, payInfo, needCloseParent, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_pay_flow, group);
        // Recreated by the framework (a turned phone) without setData: onActivityCreated dismisses it.
        if (mPayInfo == null) {
            return root;
        }
        // Unregistered in onDestroyView, so events keep arriving until the view goes.
        EventBus.getDefault().register(this);
        txtDialogTitle = (TextView) root.findViewById(R.id.title);
        txtTotal = (TextView) root.findViewById(R.id.txtTotalMoney);
        txtInfo = (TextView) root.findViewById(R.id.txtInfo);
        txtMethod = (TextView) root.findViewById(R.id.txtMethod);
        txtSurcharge = (TextView) root.findViewById(R.id.txtSurcharge);
        ivMethod = (SimpleDraweeView) root.findViewById(R.id.ivMethodType);
        ivClose = (ImageView) root.findViewById(R.id.ivCmd);
        ivArrow = (ImageView) root.findViewById(R.id.ivArrow);
        rlSurcharge = (ViewGroup) root.findViewById(R.id.rlSurcharge);
        rlMethod = (ViewGroup) root.findViewById(R.id.rlSelectMethod);
        layoutClose = (ViewGroup) root.findViewById(R.id.layoutClose);
        listView = (ListView) root.findViewById(R.id.lvMethods);
        mLayoutFingerprint = (RelativeLayout) root.findViewById(R.id.rlfingerprint);
        mButtonPasswordConfirm = (Button) root.findViewById(R.id.btn_password_confirm);
        mFingerprintAuthTip = (TextView) root.findViewById(R.id.desc);

        // This shared listener would close without reporting, but setPaymentState(STATE_ORDER)
        // below replaces it through dialogClose, which reports cancelled first.
        layoutClose.setOnClickListener(listener);
        // Changing the account posts to the change_account_item link, so the method row is
        // tappable, and shows its arrow, only when the order carries that link.
        if (!TextUtils.isEmpty(mPayInfo.getLink("change_account_item"))) {
            rlMethod.setOnClickListener(listener);
            ivArrow.setVisibility(View.VISIBLE);
        } else {
            ivArrow.setVisibility(View.GONE);
        }
        mButtonPasswordConfirm.setOnClickListener(listener);

        llStateViews = new View[7];
        llStateViews[0] = root.findViewById(R.id.layoutOrderInfo);

        llStateViews[1] = root.findViewById(R.id.layoutPayMethod);
        llStateViews[2] = root.findViewById(R.id.llInputPassword);
        llStateViews[3] = root.findViewById(R.id.llPaymentState);

        llStateViews[4] = root.findViewById(R.id.llPaymentWaiting);
        llStateViews[5] = root.findViewById(R.id.llPaymentSuccess);
        llStateViews[6] = root.findViewById(R.id.llPaymentFail);

        // Looks up the digit boxes inside llStateViews[2], so it must run after the array is
        // filled.
        initPasswordView();
        // Entering the order state also runs initAuthMethod, which in fingerprint mode starts
        // scanning at once.
        setPaymentState(STATE_ORDER);
        // The back key and outside touches do not dismiss; only the close control and the result
        // flow end the dialog.
        setCancelable(false);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host shows the order anew.
        if (mPayInfo == null) {
            dismiss();
            return;
        }
        // Needs the views bound above and mContext from setData.
        showPayInfo();
    }
    /**
     * Each branch sets the title, slides or toggles panels, and picks the close control: a back
     * arrow returning to the order screen on the method and password screens, and a close icon
     * reporting cancelled elsewhere. Every state except STATE_ORDER stops any running fingerprint
     * scan.
     */
    final void setPaymentState(int state) {
        mPaymentState = state;
        switch (mPaymentState) {
            case STATE_ORDER:
                txtDialogTitle.setText(R.string.payment_confirm);
                UIUtils.setAnimationX(llStateViews[0], UIUtils.L2R_IN);
                UIUtils.setAnimationX(lastShowView, UIUtils.L2R_OUT);
                lastShowView = llStateViews[0];
                dialogClose();
                // Each return to the order screen, whether from the back arrow or after a change
                // of account, sets up authentication again, so fingerprint mode starts a fresh
                // scan.
                initAuthMethod();
                break;

            case STATE_METHOD:
                txtDialogTitle.setText(R.string.payment_choose_method);
                UIUtils.setAnimationX(llStateViews[0], UIUtils.R2L_OUT);
                UIUtils.setAnimationX(llStateViews[1], UIUtils.R2L_IN);
                lastShowView = llStateViews[1];
                dialogBack();
                cancelFingerprint();
                break;

            case STATE_PWD:
                txtDialogTitle.setText(R.string.payment_input_pay_password);
                UIUtils.setAnimationX(llStateViews[0], UIUtils.R2L_OUT);
                UIUtils.setAnimationX(llStateViews[2], UIUtils.R2L_IN);
                lastShowView = llStateViews[2];
                dialogBack();
                cancelFingerprint();
                break;

            case STATE_FINGERPRINT_WAITING:
                // The waiting child is made visible before the result panel slides in; success and
                // failure later hide it.
                llStateViews[4].setVisibility(View.VISIBLE);
                txtDialogTitle.setText(R.string.payment_result_waiting_tip);
                UIUtils.setAnimationX(llStateViews[0], UIUtils.R2L_OUT);
                UIUtils.setAnimationX(llStateViews[3], UIUtils.R2L_IN);
                lastShowView = llStateViews[3];
                dialogClose();
                cancelFingerprint();
                break;
            case STATE_WAITING:
                llStateViews[4].setVisibility(View.VISIBLE);
                txtDialogTitle.setText(R.string.payment_result_waiting_tip);
                UIUtils.setAnimationX(llStateViews[2], UIUtils.R2L_OUT);
                UIUtils.setAnimationX(llStateViews[3], UIUtils.R2L_IN);
                lastShowView = llStateViews[3];
                dialogClose();
                cancelFingerprint();
                break;

            // Success and failure do not slide anything, because the result panel is already in
            // view; they swap its children.
            case STATE_SUCCESS:
                llStateViews[4].setVisibility(View.GONE);
                llStateViews[5].setVisibility(View.VISIBLE);
                txtDialogTitle.setText(R.string.payment_result_success_tip);
                dialogClose();
                cancelFingerprint();
                break;

            case STATE_FAILED:
                llStateViews[4].setVisibility(View.GONE);
                llStateViews[6].setVisibility(View.VISIBLE);
                txtDialogTitle.setText(R.string.payment_result_fail_tip);
                dialogClose();
                cancelFingerprint();
                break;

        }
    }

    /**
     * Builds the adapter from the current account items and adds a footer row that opens the
     * add-card screen in GenericActivity without a title bar.
     */
    private void bindListView() {
        mAdapter = new GenericAdapter(mContext);


        setListData();

        footer = LayoutInflater.from(mContext).inflate(R.layout.item_card_add_footer, null, false);
        footer.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra(GenericActivity.EXTRA_ACTION, new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
            intent.setClass(mContext, GenericActivity.class);
            startActivity(intent);
        });

        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);
        // Posted so the scroll to the top is applied after the list has laid out its rows.
        listView.post(() -> listView.setSelection(0));
    }

    /**
     * The flag is raised before cancelIdentify so that any callback triggered by the cancel is
     * ignored by startIdentify's listener.
     */
    final void cancelFingerprint() {
        if (mFingerprintIdentify != null) {
            isFingerCancel = true;
            mFingerprintIdentify.cancelIdentify();
        }
    }

    /**
     * Rebuilds the rows from the user's current account, using only debit cards when the order
     * demands them. If the chosen list is null or empty the adapter is left empty.
     */
    private void setListData() {
        mAdapter.clearDataHolders();

        // Re-read on each call so the rows reflect the latest account from UserController.
        mAccount = UserController.getInstance(mContext).getUser().getAccount();

        List<DataHolder> dataHolders = new ArrayList<>();
        List<AccountItem> banks = null;
        if (mPayInfo.isOnly_accept_debit_cards()) {
            banks = mAccount.getDebitCard();
        } else {
            banks = mAccount.getActivatedItems();
        }

        if (banks == null || banks.isEmpty()) {
            return;
        }

        for (AccountItem item : banks) {
            // Each row inflates its layout once in onCreateView and stores its views in a
            // ViewHolder tag; onUpdateView reuses that tag, and both paths fill the row through
            // bindData.
            dataHolders.add(new DataHolder(item) {
                @Override
                public View onCreateView(Context context, int position, Object dataSource) {
                    View itemView = LayoutInflater.from(context).inflate(R.layout.item_card_select, null, false);
                    SimpleDraweeView ivLogo = (SimpleDraweeView) itemView.findViewById(R.id.ivLogo);
                    TextView txtName = (TextView) itemView.findViewById(R.id.txtName);
                    TextView txtDesc = (TextView) itemView.findViewById(R.id.txtDesc);
                    ImageView ivSelect = (ImageView) itemView.findViewById(R.id.ivSelect);

                    itemView.setTag(new ViewHolder(ivLogo, txtName, txtDesc, ivSelect));

                    bindData(PayFlowDialog.this.mContext, position, itemView, dataSource);

                    return itemView;
                }

                @Override
                public void onUpdateView(Context context, int position, View itemView, Object dataSource) {
                    bindData(context, position, itemView, dataSource);
                }

                public void bindData(Context context, int position, View itemView, Object dataSource) {
                    AccountItem item = (AccountItem) dataSource;
                    ViewHolder holder = (ViewHolder) itemView.getTag();
                    // Order matches the ViewHolder constructor above: logo, name, description,
                    // check mark.
                    View[] params = holder.getParams();
                    SimpleDraweeView ivLogo = (SimpleDraweeView) params[0];
                    TextView txtName = (TextView) params[1];
                    txtName.setText(item.getName());
                    TextView txtDesc = (TextView) params[2];
                    if (!TextUtils.isEmpty(item.getDesc())) {
                        txtDesc.setText(item.getDesc());
                        txtDesc.setVisibility(View.VISIBLE);
                    } else {
                        txtDesc.setVisibility(View.GONE);
                    }

                    // Disabled items get a grey logo and the summary text color, and the item
                    // click handler ignores them.
                    if (item.isEnable()) {
                        ImageUtil.getInstance(PayFlowDialog.this.mContext).loadImage(item.getLogo(), ivLogo);
                        txtName.setTextColor(PayFlowDialog.this.getResources().getColor(R.color.generic_name_color));
                    } else {
                        ImageUtil.getInstance(PayFlowDialog.this.mContext).loadGrayImage(item.getLogo(), ivLogo);
                        txtName.setTextColor(PayFlowDialog.this.getResources().getColor(R.color.generic_summary_color));
                    }

                    ImageView ivSelect = (ImageView) params[3];
                    // The check mark follows isSelected, which filterSelectedItem and a successful
                    // account change maintain.
                    ivSelect.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

                }
            });
        }

        mAdapter.addDataHolders(dataHolders);
    }

    public void dialogBack() {
        ivClose.setImageResource(R.drawable.dialog_back);
        // Back arrow: returns to the order screen instead of closing.
        layoutClose.setOnClickListener(view -> setPaymentState(STATE_ORDER));
    }

    public void dialogClose() {
        ivClose.setImageResource(R.drawable.dialog_close);
        // Reports cancelled to the caller before closing, so the caller hears about a close by the
        // user.
        layoutClose.setOnClickListener(view -> {

            if (mCallback != null) {
                mCallback.onResult(Const.PayResult.cancelled.toString());
            }
            close();
        });
    }

    /**
     * Dismisses only while the host activity is alive. The parent activity is finished only when
     * setData asked for it.
     */
    final void close() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getDialog().dismiss();
        }

        if (getActivity() != null && mNeedCloseParent && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * The layoutClose case is reached only until setPaymentState replaces that listener. The
     * method row case opens the account list, and the confirm button leads to the keypad or to
     * setting a pay password.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rlSelectMethod:
                    setPaymentState(STATE_METHOD);
                    layoutClose.setOnClickListener(view -> setPaymentState(STATE_ORDER));
                    break;

                case R.id.layoutClose:
                    close();
                    break;

                case R.id.btn_password_confirm:
                    checkPayPassword();
                    break;

            }
        }

    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a scan still running if the dialog is destroyed before reaching another state.
        cancelFingerprint();
    }

    /**
     * Fills the order summary, marks and shows the selected account, binds the list and handles
     * taps on account rows.
     */
    public void showPayInfo() {
        mAccount = UserController.getInstance(mContext).getUser().getAccount();
        setSelectedMethod(filterSelectedItem(mAccount), txtMethod, ivMethod);

        bindListView();

        txtTotal.setText(mPayInfo.getPay_amount());
        txtInfo.setText(mPayInfo.getTitle());

        if (!TextUtils.isEmpty(mPayInfo.getSurcharge_amount())) {
            rlSurcharge.setVisibility(View.VISIBLE);
            txtSurcharge.setText(mPayInfo.getSurcharge_amount());
        } else {
            rlSurcharge.setVisibility(View.GONE);
        }

        // The footer row yields no DataHolder here and is skipped, since it has its own click
        // handler.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object dataHolder = parent.getAdapter().getItem(position);

            if (dataHolder instanceof DataHolder) {
                AccountItem item = (AccountItem) ((DataHolder) dataHolder).getData();
                if (!item.isEnable()) {
                    return;
                }
                showProgressDialog();
                // Asks the server to move the order to the tapped account. On success the new auth
                // mode, auth status, order id and links replace those in mPayInfo, so the next
                // authentication uses them.
                PaymentController.getInstance(mContext).changeAccount(item.getId(), mPayInfo.getLink("change_account_item"),
                        new IBaseCallback<OrderInfo>() {
                            @Override
                            public void onSuccess(OrderInfo result) {

                                mPayInfo.setAuth_mode(result.getAuth_mode());
                                mPayInfo.setAuth_status(result.getAuth_status());
                                mPayInfo.setOrder_id(result.getOrder_id());
                                mPayInfo.setLinks(result.getLinks());

                                // Clears the mark on every activated item before marking the
                                // tapped one, so only one row shows the check.
                                for (AccountItem tmp : mAccount.getActivatedItems()) {
                                    tmp.isSelected = false;
                                }

                                item.isSelected = true;
                                setSelectedMethod(item, txtMethod, ivMethod);

                                cancelFingerprint();
                                closeProgressDialog();
                                // Returns to the order screen, which reruns initAuthMethod with
                                // the auth mode just received.
                                setPaymentState(STATE_ORDER);
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(String errorCode, String errorDesc) {
                                UIUtils.showToast(mContext, errorDesc);
                                closeProgressDialog();
                            }

                        });

            }
        });
    }

    /**
     * Marks the item whose id equals the order's account_item_id and clears the rest; if none
     * matches, the first item is chosen. For ids A and B with an order holding C, A is selected.
     * Returns null on an empty or null list.
     */
    private AccountItem filterSelectedItem(AccountInfo account) {
        List<AccountItem> banks = null;
        if (mPayInfo.isOnly_accept_debit_cards()) {
            banks = account.getDebitCard();
        } else {
            banks = account.getActivatedItems();
        }

        if (banks == null || banks.isEmpty()) {
            return null;
        }

        AccountItem selAccount = null;
        for (AccountItem i : banks) {
            if (i.getId().equals(mPayInfo.getAccount_item_id())) {
                selAccount = i;
                selAccount.isSelected = true;
            } else {
                i.isSelected = false;
            }
        }

        if (selAccount == null) {
            selAccount = banks.get(0);
            selAccount.isSelected = true;
        }

        return selAccount;
    }

    /**
     * Runs only when auth_status is "auth". Password mode shows the confirm button, which leads to
     * the keypad; fingerprint mode hides it and starts scanning. Any other mode leaves both views
     * as they were.
     */
    private void initAuthMethod() {
        if (!"auth".equals(mPayInfo.getAuth_status())) {
            return;
        }

        mQueryOrderStatusLink = mPayInfo.getLink("query_order_status");
        mAuthLink = mPayInfo.getLink("auth");
        if ("password".equals(mPayInfo.getAuth_mode())) {
            mLayoutFingerprint.setVisibility(View.GONE);
            mButtonPasswordConfirm.setVisibility(View.VISIBLE);
        } else if ("fingerprint".equals(mPayInfo.getAuth_mode())) {
            mLayoutFingerprint.setVisibility(View.VISIBLE);
            mButtonPasswordConfirm.setVisibility(View.GONE);

            checkPayFingerprint();
        }
    }

    /**
     * A null item leaves the current text and icon in place.
     */
    final void setSelectedMethod(AccountItem item, TextView txtMethod, SimpleDraweeView ivMethod) {
        if (item == null) {
            return;
        }
        txtMethod.setText(item.getName());
        ImageUtil.getInstance(mContext).loadImage(item.getLogo(), ivMethod);
    }

    private void checkPayFingerprint() {
        // If fingerprint is unavailable, the result is recorded as unmatched and the order screen
        // falls back to password, as in password mode. That recorded value is later sent together
        // with the password.
        mFingerprintIdentify = new FingerprintIdentify(mContext, isSuccess -> {

        });

        if (!mFingerprintIdentify.isFingerprintEnable()) {
            mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
            UIUtils.showToast(mContext, R.string.my_settings_finger_support_fail);
            mLayoutFingerprint.setVisibility(View.GONE);
            mButtonPasswordConfirm.setVisibility(View.VISIBLE);
            return;
        }

        startIdentify();
    }

    /**
     * Each listener callback returns early once isFingerCancel is set. Callbacks other than
     * onSucceed fall back to the password path through checkPayPassword with an unmatched result
     * recorded.
     */
    public void startIdentify() {

        isFingerCancel = false;
        mFingerprintIdentify.startIdentify(3, new BaseFingerprint.FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {
                if (isFingerCancel) {
                    return;
                }

                mFingerprintMatchResult = Const.FingerprintResult.matched.toString();
                // A match authenticates by fingerprint alone, with no password.
                authPayment("fingerprint", null, mFingerprintMatchResult);

            }

            @Override
            public void onNotMatch(int availableTimes) {
                if (isFingerCancel) {
                    return;
                }

                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                // Once no attempts remain, scanning stops and the flow moves to the password path;
                // until then the user may try again.
                if (availableTimes <= 0) {
                    mFingerprintIdentify.cancelIdentify();

                    checkPayPassword();
                }
                mFingerprintAuthTip.setText(R.string.my_settings_finger_not_matched);
                mFingerprintAuthTip.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.view_shake));

            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintIdentify.cancelIdentify();
                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                UIUtils.showToast(mContext, R.string.my_settings_finger_not_matched_2);
                checkPayPassword();

            }

            @Override
            public void onStartFailedByDeviceLocked() {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintIdentify.cancelIdentify();
                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                checkPayPassword();


            }
        });
    }

    /**
     * Account status NEED_PAY_PASSWORD opens the screen for setting a pay password instead of
     * showing the keypad. WHAT_SET_PAY_PASSWORD_OK also switches to STATE_PWD.
     */
    final void checkPayPassword() {

        // Re-read so that a pay password set meanwhile is seen.
        mAccount = UserController.getInstance(mContext).getUser().getAccount();

        // no pay password set yet, open the screen to set one
        if (Const.AccountStatus.NEED_PAY_PASSWORD.equals(mAccount.getStatus())) {
            Intent intent = new Intent();
            intent.putExtra(GenericActivity.EXTRA_ACTION, new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD));
            intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, getString(R.string.user_pay_password));
            intent.setClass(mContext, GenericActivity.class);
            startActivity(intent);
        } else {
            setPaymentState(STATE_PWD);
        }
    }

    /**
     * Binds the six digit boxes to the keypad. The "." key is ignored, DEL clears the last filled
     * box, and each digit fills the next one. The sixth digit joins all boxes into the password,
     * so keys 1 to 6 send "123456"; further digits are ignored until DEL.
     */
    private void initPasswordView() {
        mPwdViews = new TextView[6];
        mPwdViews[0] = (TextView) llStateViews[2].findViewById(R.id.txtCode1);
        mPwdViews[1] = (TextView) llStateViews[2].findViewById(R.id.txtCode2);
        mPwdViews[2] = (TextView) llStateViews[2].findViewById(R.id.txtCode3);
        mPwdViews[3] = (TextView) llStateViews[2].findViewById(R.id.txtCode4);
        mPwdViews[4] = (TextView) llStateViews[2].findViewById(R.id.txtCode5);
        mPwdViews[5] = (TextView) llStateViews[2].findViewById(R.id.txtCode6);

        mPwdInputIdx = 0;
        MyNumberInputView keyboard = (MyNumberInputView) llStateViews[2].findViewById(R.id.niKeyboard);
        keyboard.setInputCallback(text -> {
            if (".".equals(text)) {
                return;
            } else if ("DEL".equals(text)) {
                if (mPwdInputIdx == 0) {
                    return;
                }

                // Pre-decrement: with an index of 3, box 2 is cleared and the index becomes 2.
                mPwdViews[--mPwdInputIdx].setText("");
            } else {
                if (mPwdInputIdx >= 6) {
                    return;
                }

                // Post-increment: fills the box at the current index, then moves past it.
                mPwdViews[mPwdInputIdx++].setText(text);

                if (mPwdInputIdx == 6) {
                    String password = "";
                    for (TextView view : mPwdViews) {
                        password = password + view.getText().toString();
                    }

                    // Sends the fingerprint result as well: null in plain password mode, unmatched
                    // after a fallback from fingerprint.
                    authPayment("password", password, mFingerprintMatchResult);
                }
            }
        });
    }

    /**
     * Posts the credentials to mAuthLink. A "pass" status moves to the waiting panel that matches
     * the auth mode returned and starts the status poll; any other status goes through onFailure
     * with code "-1" and a password-failure message.
     */
    private void authPayment(String authMethod, String password, String fingerprintResult) {
        showProgressDialog();
        PaymentController.getInstance(mContext).authPayment(mAuthLink, authMethod, password, fingerprintResult, new IBaseCallback<PayAuthResult>() {
            @Override
            public void onSuccess(PayAuthResult result) {
                closeProgressDialog();
                if ("pass".equals(result.getStatus())) {
                    setPaymentState("password".equals(result.getAuth_mode()) ? STATE_WAITING : STATE_FINGERPRINT_WAITING);
                    listenOrderStatus(mQueryOrderStatusLink);
                } else {
                    onFailure("-1", getString(R.string.payment_password_auth_fail));
                }
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
                closeProgressDialog();

                UIUtils.showToast(mContext, errorDesc);

                // Only a RISK_ASSESSMENT error clears the boxes and resets the index. After any
                // other error the digits stay in place with the index at 6, so the user deletes
                // with DEL before entering again.
                if (NetManager.ErrorCode.RISK_ASSESSMENT.toString().equalsIgnoreCase(errorCode)) {
                    if (mPwdViews != null) {
                        mPwdInputIdx = 0;
                        for (TextView view : mPwdViews) {
                            view.setText("");
                        }
                    }
                }
            }
        });
    }

    /**
     * SUCCESS, TRANSFER_SUCCESS and REFUND_SUCCESS count as success, and any other status as
     * failure. The detail link comes from the polled order.
     */
    private void listenOrderStatus(String link) {
        PaymentController.getInstance(getActivity()).listenPayment(link, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo result) {
                // The pushed WHAT_FCM_MSG may already have ended the flow, in which case this poll
                // result is dropped.
                if (payHasResult) {
                    return;
                }

                String successStr=Const.OrderStatus.SUCCESS.toString();
                String transferStr =Const.OrderStatus.TRANSFER_SUCCESS.toString();
                String refundStr =Const.OrderStatus.REFUND_SUCCESS.toString();
                mOrderDetailLink = result.getLink("detail");
                if (successStr.equals(result.getStatus()) ||
                        transferStr.equals(result.getStatus())||
                        refundStr.equals(result.getStatus())) {
                    setPaymentState(STATE_SUCCESS);
                    paymentComplete(mOrderDetailLink, true);
                    if (mCallback != null) {
                        mCallback.onResult(Const.PayResult.success.toString());
                    }
                } else {
                    setPaymentState(STATE_FAILED);
                    paymentComplete(mOrderDetailLink, false);
                    if (mCallback != null) {
                        mCallback.onResult(Const.PayResult.fail.toString());
                    }
                }

                // Set only after the result has been handled, so a push message arriving later is
                // dropped.
                payHasResult = true;
            }

            @Override
            public void onFailure(String code, String message) {
                // A polling failure shows the failed state and reports fail, but opens no detail
                // screen and leaves payHasResult unset.
                setPaymentState(STATE_FAILED);

                if (mCallback != null) {
                    mCallback.onResult(Const.PayResult.fail.toString());
                }
            }
        });
    }

    private void paymentComplete(String orderDetailLink, boolean isSuccess) {
        // Waits 1000 ms so the result screen is visible, then, unless the dialog has gone
        // meanwhile, opens the transaction detail screen and closes.
        new Handler().postDelayed(() -> {
            if (getActivity() == null) {
                return;
            }
            // open the transaction detail screen
            Action action = new Action(FragmentFactory.FRAG_TRANSACTION_DETAIL);
            action.arg3 = orderDetailLink;
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, getString(R.string.payment_transaction_detail));
            intent.putExtra(GenericActivity.EXTRA_ACTION, action);
            startActivity(intent);
            close();
        }, 1000);

        // The success event is posted at once, before the delayed detail screen opens.
        if (isSuccess) {
            EventBus.getDefault().post(new BaseEvent(EventType.WHAT_PAYMENT_SUCCESS));
        }
    }

    /**
     * Called by EventBus on the main thread for every posted object; only BaseEvent values are
     * handled.
     */
    public void onEventMainThread(Object event) {
        if (!(event instanceof BaseEvent)) {
            return;
        }

        BaseEvent base = (BaseEvent) event;

        if (base.what == EventType.WHAT_USER_ACCOUNT_REFRESH) {
            // account items changed, reload the list
            mAccount = UserController.get().getUser().getAccount();
            // Marks the selection again before the rows are rebuilt, so the check marks match the
            // refreshed account.
            filterSelectedItem(mAccount);
            setListData();
            mAdapter.notifyDataSetChanged();
        } else if (base.what == EventType.WHAT_SET_PAY_PASSWORD_OK) {
            setPaymentState(STATE_PWD);
        } else if (base.what == EventType.WHAT_FCM_MSG) {
            doWhenReceiveMsg(base);
        }
    }

    /**
     * Handles a pushed payment result whose body map carries orderId, result and link. It acts
     * only when orderId matches this order's id or transfer id, and a result of "success" in any
     * case counts as success.
     */
    private void doWhenReceiveMsg(BaseEvent baseEvent) {
        Map body = baseEvent.map;
        if (payHasResult || body == null) {
            return;
        }

        String id = (String) body.get("orderId");
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (!id.equals(mPayInfo.getOrder_id()) &&
                !id.equals(mPayInfo.getTransfer_id())) {
            return;
        }

        String result = (String) body.get("result");

        // Set before the state change so that the poll, which is stopped on the next line, cannot
        // handle the same result again.
        payHasResult = true;
        PaymentController.getInstance(mContext).stopWatchingPayment();
        if ("success".equalsIgnoreCase(result)) {
            setPaymentState(STATE_SUCCESS);
            paymentComplete((String) body.get("link"), true);
        } else {
            setPaymentState(STATE_FAILED);
            paymentComplete((String) body.get("link"), false);
        }
        if (mCallback != null) {
            mCallback.onResult(("success".equalsIgnoreCase(result) ? Const.PayResult.success : Const.PayResult.fail).toString());
        }
    }
}
