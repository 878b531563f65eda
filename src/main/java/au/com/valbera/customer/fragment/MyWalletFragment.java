/*
 * Shows the wallet screen: the balance, an unused-coupon count and card hints, with buttons that
 * open other fragments. On view creation it either shows the no-cards panel or loads the balance
 * and coupon summary through UserController and CouponController. Pull-to-refresh reloads only the
 * balance. EventBus events delivered to onEventMainThread switch between the two panels and fetch
 * the balance or coupons again. Actions that move money first pass through needBindCard, which can
 * show a dialog leading to the card-add screen instead.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.CouponSummary;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.controller.CouponController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyRefreshHeader;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The xUtils ContentView annotation inflates fragment_my_wallet, and each ViewInject field is
 * bound to the view with that id.
 */
@ContentView(R.layout.fragment_my_wallet)
public class MyWalletFragment extends BaseFragment {
    /**
     * 刷新加载View
     */
    @ViewInject(R.id.srHome)
    private SmartRefreshLayout srHome;

    @ViewInject(R.id.rhDragHeader)
    private MyRefreshHeader rhDragHeader;

    @ViewInject(R.id.txtVerifyCount)
    private TextView txtVerifyCount;

    @ViewInject(R.id.txtUnusedCount)
    private TextView txtUnusedCount;

    @ViewInject(R.id.ivArrowAdd)
    private ImageView ivArrowAdd;

    @ViewInject(R.id.ivArrowCards)
    private ImageView ivArrowCards;

    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;

    @ViewInject(R.id.noCards)
    private LinearLayout noCards;

    @ViewInject(R.id.tv_balance)
    private TextView mTvBalance;

    /**
     * Set in onViewCreated; the click handlers, callbacks and needBindCard read it, so none of
     * them may run before that.
     */
    private UserController mCtrl;

    /**
     * 最后一次滑动偏移值
     */
    private int mLastPullOffset;
    /**
     * 卡券信息
     */
    private CouponSummary mCouponSummary;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy. While registered, greenrobot EventBus
        // delivers posted events to onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
        mCtrl = UserController.getInstance(getContext());
        initRefreshLayout();

        // A user who has never bound a card sees only the noCards panel, and no balance or coupon
        // request is made. onEventMainThread fetches both later, once an account refresh shows the
        // user has a card.
        if (mCtrl.hasNeverBindCard()) {
            StatusBarUtil.darkMode(getActivity());
            StatusBarUtil.setMargin(getContext(), txtTitle);
            noCards.setVisibility(View.VISIBLE);
            srHome.setVisibility(View.GONE);
        } else {
            // The balance load shows a progress dialog but the coupon load does not, because
            // getCouponSummary shows one only when it is given a runnable.
            getBalanceAccount(true, false);
            getCouponSummary(null);
        }
    }

    /**
     * 初始化刷新控件
     */
    private void initRefreshLayout() {
        // Pull-to-refresh reloads only the balance. Passing isRefresh=true makes the callback call
        // finishRefresh on both success and failure, so the header always collapses.
        srHome.setOnRefreshListener(refreshlayout -> {
            getBalanceAccount(false, true);
        });

        rhDragHeader.setDragHeaderListener(new MyRefreshHeader.OnDragHeaderListener() {
            @Override
            public void onPulling(float percent, int offset, int headerHeight, int extendHeight) {
                // Switches dark mode on at the first move away from rest. For example, a previous
                // offset of 0 and a new offset of 12 calls darkMode(true); the next pull event,
                // with a previous offset of 12, does not repeat the call.
                if (offset > mLastPullOffset && mLastPullOffset <= 0) {
                    StatusBarUtil.darkMode(getActivity(), true);
                }
                // Turns dark mode off again only when the header comes back to 0 from a positive
                // offset.
                if (offset == 0 && mLastPullOffset > 0) {
                    StatusBarUtil.darkMode(getActivity(), false);
                }
                // Stored on every pull event so the next event can compare against it.
                mLastPullOffset = offset;
            }

            @Override
            public void onReleasing(float percent, int offset, int headerHeight, int extendHeight) {
                // When the release ends at offset 0, the mode is restored and the offset reset, so
                // the next pull starts the same sequence again.
                if (offset == 0) {
                    StatusBarUtil.darkMode(getActivity(), false);
                    mLastPullOffset = 0;
                }
            }
        });
    }

    /**
     * 设置下拉刷新成功/失败
     *
     * @param isRefresh 是否是刷新操作
     */
    private void setLoadState(boolean isRefresh) {
        // Only a pull-to-refresh load needs finishing. Loads started from onViewCreated or from
        // events pass false and leave the layout alone.
        if (isRefresh) {
            srHome.finishRefresh();
        }
    }

    @Event(R.id.flDebitActive)
    private void activate(View view) {
        startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    @Event(R.id.tvTransfer)
    private void transfer(View v) {
        // A transfer needs a payable account and an active balance account but no debit card,
        // hence false.
        if (needBindCard(false)) {
            return;
        }
        Action action = new Action(FragmentFactory.FRAG_TRANSFER);
        startFragment(action, R.string.transfer);
    }

    @Event(R.id.tvRecharge)
    private void recharge(View v) {
        // A gift-card recharge is the only action here that also requires an activated debit card.
        if (needBindCard(true)) {
            return;
        }
        Action action = new Action(FragmentFactory.FRAG_MY_WALLET_RECHARGE_GIFTCARD);
        // The target screen gets a command text for the gift-card records entry, besides its
        // recharge title.
        action.cmdText = R.string.my_wallet_giftcard_records;
        startFragment(action, R.string.my_wallet_recharge_giftcard);
    }

    @Event(R.id.flBalance)
    private void balanceRecord(View v) {
        // Opening the balance records uses the same checks as a transfer.
        if (needBindCard(false)) {
            return;
        }
        Action action = new Action(FragmentFactory.FRAG_MY_WALLET_BALANCE_TRANSACTION, GenericActivity.WHAT_HIDE_TITLE_BAR);
        startFragment(action, null);
    }

    @Event(R.id.addCard)
    private void addCard(View view) {
        startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }


    @Event(R.id.paymentSettings)
    private void paymentSettings(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING_PAYMENT), R.string.my_settings_payment);
    }

    /**
     * 转到交易记录
     */
    @Event(R.id.txtTransactions)
    private void toTransactions(View v) {
        startFragment(new Action(FragmentFactory.FRAG_TRANSACTION, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    /**
     * 转到卡包页面
     */
    @Event(R.id.txtCards)
    private void toCards(View v) {
        // Only a loaded account that has no card to verify and no payable item leads to the
        // card-add screen. Every other case, including a missing user or account, opens
        // FRAG_MY_BANK.
        UserInfo userInfo = mCtrl.getUser();
        if (userInfo != null && userInfo.getAccount() != null) { // userInfo可能为null
            if (userInfo.getAccount().getCardToVerified() > 0) {
                // 有需要验证的卡
                startFragment(new Action(FragmentFactory.FRAG_MY_BANK, GenericActivity.WHAT_HIDE_TITLE_BAR));
            } else if (!userInfo.getAccount().hasPayableAccountItem()) {
                // 无卡可用
                startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
            } else {
                // 有卡可用
                startFragment(new Action(FragmentFactory.FRAG_MY_BANK, GenericActivity.WHAT_HIDE_TITLE_BAR));
            }
        } else {
            startFragment(new Action(FragmentFactory.FRAG_MY_BANK, GenericActivity.WHAT_HIDE_TITLE_BAR));
        }
    }

    /**
     * 跳转到卡券页面
     */
    @Event(R.id.txtCoupon)
    private void toCoupons(View view) {
        // The coupon screen receives the summary as action.obj, so the summary must be loaded
        // before the screen opens. If nothing is cached yet, the runnable is handed to
        // getCouponSummary, which shows a dialog and runs it only on success; on failure a toast
        // appears and the screen does not open.
        Runnable runnable = () -> {
            Action action = new Action(FragmentFactory.FRAG_MY_COUPONS, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.obj = mCouponSummary;
            startFragment(action);
        };
        if (mCouponSummary == null) {
            getCouponSummary(runnable);
        } else {
            // 已经说明已经获取过卡券信息
            runnable.run();
        }
    }

    /**
     * 获取余额
     */
    private void getBalanceAccount(boolean showLoading, boolean isRefresh) {
        // Only onViewCreated passes showLoading=true; refresh and event reloads show no dialog.
        if (showLoading) {
            showProgressDialog();
        }
        mCtrl.getBalanceAccount(new IBaseCallback<BalanceAccount>() {
            @Override
            public void onSuccess(BalanceAccount data) {
                closeProgressDialog();
                // The amount string from BalanceAccount is shown as it is, with no formatting
                // here.
                mTvBalance.setText(data.getAmount());
                setLoadState(isRefresh);
            }

            @Override
            public void onFailure(String code, String message) {
                // The failure path closes the dialog and finishes the refresh in the same way as
                // success, then shows the server message as a toast.
                closeProgressDialog();
                setLoadState(isRefresh);
                UIUtils.showToast(getContext(), message);
            }
        }, true);
    }

    /**
     * 获取卡券信息
     *
     * @param runnable 获取卡券信息成功后 回调
     */
    private void getCouponSummary(Runnable runnable) {
        // The coupon link is read from the cached user's links under the key "coupon" and passed
        // to CouponController.
        String link = UserController.getInstance(getContext()).getUser().getLink("coupon");
        // A runnable is given only when the user taps the coupon entry. Only then does this method
        // show a dialog and toast errors; background reloads fail silently and keep the old count.
        if (runnable != null) {
            showProgressDialog();
        }
        CouponController.getInstance(getContext()).getCouponSummary(link, new IBaseCallback<CouponSummary>() {
            @Override
            public void onSuccess(CouponSummary summary) {
                // Cached so a later toCoupons tap can open the screen without another request.
                mCouponSummary = summary;
                // The count text is written only when positive. A later zero clears it.
                if (summary.getUnusedCount() > 0) {
                    txtUnusedCount.setText(String.valueOf(summary.getUnusedCount()));
                } else {
                    txtUnusedCount.setText("");
                }
                if (runnable != null) {
                    closeProgressDialog();
                    runnable.run();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                if (runnable != null) {
                    closeProgressDialog();
                    UIUtils.showToast(getContext(), message);
                }
            }
        });
    }

    /**
     * 是否需要绑卡<br/>
     * 有支付账户 &amp;&amp; （有活动的储蓄账户||无需储蓄账户） 不需要绑卡<br/>
     * 无支付账户 || （有支付账户 &amp;&amp; 无活动的储蓄账户&amp;&amp;需要储蓄账户） 需要绑卡
     *
     * @param needDebitAccount 此操作是否需要储蓄卡
     */
    private boolean needBindCard(boolean needDebitAccount) {
        // The checks run in order: no payable account item, then a missing or inactive balance
        // account, then, only when needDebitAccount is true, no activated debit card. Each failing
        // check shows the same tip and returns true, so the caller returns without navigating.
        if (!mCtrl.hasPayableAccountItem()) {
            showBindCardTip();
            return true;
        }

        // Reads the balance account held by the controller; no request is made here.
        BalanceAccount balance = mCtrl.getBalanceAccount();
        if (balance == null || !balance.isActive()) {
            showBindCardTip();
            return true;
        }

        if (!needDebitAccount) {
            // 无需储蓄卡 ->不需要绑卡
            return false;
        }

        if (!mCtrl.getUser().getAccount().hasActivatedDebitCard()) {
            showBindCardTip();
            return true;
        }
        return false;
    }

    private void showBindCardTip() {
        // The same message is used for every failing check. The dialog's positive button opens the
        // card-add screen with the title bar hidden.
        String msg = getString(R.string.payment_need_debit_card);
        UIUtils.showSystemDialog(getContext(),
                R.string.dialog_title_tip, msg,
                R.string.payment_bind_card_now,
                (dialog, which) -> startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume, so the card hints reflect changes made on other screens.
        showVerifyCount();
    }

    private void showVerifyCount() {
        UserInfo userInfo = mCtrl.getUser();
        // With no user or account, the hint is hidden and the arrow to the cards list is shown.
        if (userInfo == null || userInfo.getAccount() == null) {
            txtVerifyCount.setVisibility(View.GONE);
            ivArrowAdd.setVisibility(View.GONE);
            ivArrowCards.setVisibility(View.VISIBLE);
        } else {
            // For example, with 2 cards to verify, card_to_be_verified is formatted with "2", the
            // hint is shown and the cards arrow stays.
            if (userInfo.getAccount().getCardToVerified() > 0) {
                txtVerifyCount.setVisibility(View.VISIBLE);
                ivArrowAdd.setVisibility(View.GONE);
                ivArrowCards.setVisibility(View.VISIBLE);
                String count = "" + userInfo.getAccount().getCardToVerified();
                txtVerifyCount.setText(Utils.format(getString(R.string.card_to_be_verified), new String[]{count}));
            } else if (!userInfo.getAccount().hasPayableAccountItem()) {
                txtVerifyCount.setVisibility(View.VISIBLE);
                txtVerifyCount.setText(R.string.card_add_title_2);
                ivArrowAdd.setVisibility(View.VISIBLE);
                ivArrowCards.setVisibility(View.GONE);
            } else {
                txtVerifyCount.setVisibility(View.GONE);
                ivArrowAdd.setVisibility(View.GONE);
                ivArrowCards.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives every event posted to EventBus and ignores anything that is not a BaseEvent. Each
     * what value picks at most one branch.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) event;
            if (baseEvent.what == EventType.WHAT_USER_ACCOUNT_REFRESH) {
                // The panels and card hints are updated here. Balance and coupons are fetched only
                // when the refresh layout was hidden, since onViewCreated then skipped them.
                if (mCtrl.hasNeverBindCard()) {
                    noCards.setVisibility(View.VISIBLE);
                    srHome.setVisibility(View.GONE);
                } else {
                    if (srHome.getVisibility() == View.GONE) {
                        getBalanceAccount(false, false);
                        getCouponSummary(null);
                    }
                    noCards.setVisibility(View.GONE);
                    srHome.setVisibility(View.VISIBLE);
                    showVerifyCount();
                }
            } else if (baseEvent.what == EventType.WHAT_USER_BALANCE_CHANGED) {
                //重新获取余额
                getBalanceAccount(false, false);
            } else if (baseEvent.what == EventType.WHAT_COUPONS_PAID
                    || baseEvent.what == EventType.WHAT_COUPONS_GOT
                    || baseEvent.what == EventType.WHAT_COUPONS_DELETE) {
                //重新获取卡券信息
                getCouponSummary(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onViewCreated, so events stop reaching this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
