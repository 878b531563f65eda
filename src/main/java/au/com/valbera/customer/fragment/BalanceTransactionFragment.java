/*
 * Shows the balance account's transaction history in a pull-to-refresh, paged list, with a
 * drop-down filter for all, outflow or inflow entries. onCreateView puts a loading view in
 * llWrapContent, takes the transactions link from the cached balance account (or fetches the
 * account first), then calls refreshList. refreshList is the single path for first load, pull
 * refresh, load-more and filter changes. On success it stores the returned page in
 * balanceTransactionList and the filter in moneyFlow, which onLoadMore and the filter menu later
 * read. Tapping a row opens the detail screen with that transaction's href.
 */
package au.com.valbera.customer.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.BalanceTransaction;
import au.com.valbera.customer.bean.BalanceTransactionList;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transaction_balance)
public class BalanceTransactionFragment extends BaseFragment {

    /**
     * Delay in milliseconds before a filter request starts and before the filter panel is set
     * GONE. It equals the 300 ms animation durations, so the panel finishes sliding before it
     * disappears.
     */
    private static final int DELAYED = 300;
    @ViewInject(R.id.srTransaction)
    private SmartRefreshLayout srTransaction;

    @ViewInject(R.id.recyclerView)
    private RecyclerView mRecyclerView;

    @ViewInject(R.id.llWrapContent)
    private ViewGroup llWrapContent;

    @ViewInject(R.id.layout_top)
    private RelativeLayout mLayoutTop;

    @ViewInject(R.id.layout_select_type)
    private LinearLayout mLayoutType;//选择类型

    @ViewInject(R.id.layout_content_id)
    private LinearLayout mLayoutTypeContent;//选择类型内容

    @ViewInject(R.id.ivFilterType)
    private ImageView ivFilterType;

    @ViewInject(R.id.iv_transaction_all)
    private ImageView mIvTransactionAll;
    @ViewInject(R.id.iv_transaction_Recharge)
    private ImageView mIvTransactionRecharge;
    @ViewInject(R.id.iv_transaction_Payment)
    private ImageView mIvTransactionPay;

    @ViewInject(R.id.txtFilterTitle)
    private TextView txtFilterTitle;

    /**
     * Last page returned by the server. onLoadMore reads its current page, total pages and "next"
     * link; it is null until the first successful response.
     */
    private BalanceTransactionList balanceTransactionList;
    private GenericRecycleAdapter mAdapter;
    private List<BalanceTransaction> mList;
    /**
     * Transactions link of the balance account, set in onCreateView; every filter handler starts
     * its refresh from it. It stays null if the account fetch fails.
     */
    private String url;
    private String TYPE_OUTFLOW = "outflow"; //支出
    private String TYPE_INFLOW = "inflow";//收入
    /**
     * Filter of the list on screen: empty means all, otherwise TYPE_OUTFLOW or TYPE_INFLOW. It
     * changes only when a request succeeds, so a failed filter switch leaves the old value.
     */
    private String moneyFlow = "";//余额交易的流水类型

    /**
     * True until the first successful response. It decides whether a failed refresh replaces the
     * content with the failure view or only shows a toast.
     */
    private boolean isFirst = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Whatever the layout placed in llWrapContent is replaced by the loading view; refreshList
        // later swaps in the list, the empty view or the failure view.
        llWrapContent.removeAllViews();
        llWrapContent.addView(createLoadingView());


        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), mLayoutTop);
        initRefreshLayout();
        initRecyclerView();
        // 获取余额账户信息
        final BalanceAccount balance = UserController.getInstance(getContext()).getBalanceAccount();
        if (balance == null) {
            UserController.getInstance(getContext()).getBalanceAccount(new IBaseCallback<BalanceAccount>() {
                @Override
                public void onSuccess(BalanceAccount account) {
                    url = account.getLink("balanceAccountTransactions");
                    refreshList(moneyFlow, true, false, url);
                }

                @Override
                public void onFailure(String errorCode, String msg) {

                }
            });
        } else {
            url = balance.getLink("balanceAccountTransactions");
            refreshList(moneyFlow, true, false, url);
        }
        return view;
    }

    @Event(R.id.iv_back)
    private void back(View v) {
        getActivity().finish();
    }

    /**
     * 初始化数据集合
     */
    private void initRecyclerView() {

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Each row inflates item_transaction_balance and is bound by TransactionViewHolder.
        mAdapter = new GenericRecycleAdapter<BalanceTransaction>(getContext()) {
            @Override
            public GenericViewHolder<BalanceTransaction> onCreateViewHolder(ViewGroup parent, int viewType) {
                View convertView = LayoutInflater.from(BalanceTransactionFragment.this.getContext()).inflate(R.layout.item_transaction_balance, parent, false);
                return new TransactionViewHolder(convertView);
            }
        };


        // The detail screen is opened through startFragment, with the row's href passed as arg3.
        mAdapter.setOnItemClickListener((view, item) -> {
            // 跳转到余额支付交易记录
            BalanceTransaction tx = (BalanceTransaction) item;
            Action action = new Action(FragmentFactory.FRAG_MY_WALLET_BALANCE_TRANSACTION_DETAIL);
            action.arg3 = tx.getHref();
            startFragment(action, R.string.my_wallet_record_detail);
        });

        mRecyclerView.setAdapter(mAdapter);

    }

    private void initRefreshLayout() {
        // Both gestures end up in refreshList, which must stop the matching indicator on every
        // outcome.
        srTransaction.setOnRefreshListener(layout -> onRefresh());
        srTransaction.setOnLoadMoreListener(layout -> onLoadMore());
    }

    public void onRefresh() {
        // Without a cached account refreshList only ends the indicator.
        BalanceAccount balance = UserController.getInstance(getContext()).getBalanceAccount();
        String url = balance == null ? null : balance.getLink("balanceAccountTransactions");
        refreshList(moneyFlow, true, false, url);
    }

    public void onLoadMore() {
        // With nothing loaded yet there are no page counts or next link to follow, so the indicator
        // only stops.
        if (balanceTransactionList == null) {
            srTransaction.finishLoadMore();
            return;
        }
        // Pages are followed through the server's "next" link rather than a computed offset. For
        // example, on page 2 of 3 the next link is loaded and appended; on page 3 of 3 only the
        // indicator stops.
        if (balanceTransactionList.getCurrentPage() < balanceTransactionList.getTotalPages()) {
            refreshList(moneyFlow, false, false, balanceTransactionList.getLink("next"));
        } else {
            srTransaction.finishLoadMore();
        }
    }

    /**
     * 设置上拉加载下拉刷新和错误信息
     *
     * @param isRefresh 是否为刷新
     */
    private void setLoadState(boolean isRefresh) {
        // Each request must finish the indicator that started it, otherwise SmartRefreshLayout
        // keeps spinning.
        if (isRefresh) {
            srTransaction.finishRefresh();
        } else {
            srTransaction.finishLoadMore();
        }
    }

    /**
     * 刷新列表
     *
     * @param moneyFlows 余额交易的流水类型   为空   即  获取全部交易记录
     */
    private void refreshList(String moneyFlows, boolean isRefresh, boolean showDialog, String refreshUrl) {

        // isRefresh true replaces the list, false appends a page. The request is skipped while no
        // balance account is cached, and the indicator stops.
        if (UserController.getInstance(getContext()).getBalanceAccount() == null) {
            setLoadState(isRefresh);
            return;
        }
        // Only the filter handlers pass true; the first load and the pull gestures rely on the
        // layout's own indicator.
        if (showDialog) {
            showProgressDialog();
        }
        PaymentController.getInstance(getContext()).getBalanceTransaction(moneyFlows, refreshUrl, new IBaseCallback<BalanceTransactionList>() {
            @Override
            public void onSuccess(BalanceTransactionList balanceList) {
                isFirst = false;
                // The filter is committed only here, so moneyFlow always describes the list being
                // shown.
                moneyFlow = moneyFlows;
                balanceTransactionList = balanceList;
                // A refresh rebuilds the content area: null or empty items show the empty view,
                // otherwise the recycler view. The adapter is cleared so the new page replaces the
                // old rows instead of joining them.
                if (isRefresh) {
                    llWrapContent.removeAllViews();
                    if (balanceList == null || balanceList.getItems() == null || balanceList.getItems().isEmpty()) {
                        llWrapContent.addView(createEmptyView());
                    } else {
                        llWrapContent.addView(mRecyclerView);
                    }
                    mAdapter.clearItems();
                    mList = new ArrayList<>();
                }

                setLoadState(isRefresh);
                // Rows are appended in both modes. After a refresh the adapter was just cleared,
                // so it holds exactly this page.
                if (balanceList != null && balanceList.getItems() != null) {
                    mAdapter.addItems(balanceList.getItems());
                    mAdapter.notifyDataSetChanged();
                }
                closeProgressDialog();
            }

            @Override
            public void onFailure(String errorCode, String msg) {
                setLoadState(isRefresh);
                closeProgressDialog();
                // The title goes back to the filter of the list still on screen.
                txtFilterTitle.setText(TextUtils.isEmpty(moneyFlow) ? R.string.my_wallet_record : TYPE_OUTFLOW.equals(moneyFlow)
                        ? R.string.my_wallet_balance_transaction_outflow : R.string.my_wallet_balance_transaction_inflow);
                // Load-more and later refresh failures only toast, so the pages already shown stay.
                if (!isRefresh) {
                    UIUtils.showToast(getContext(), msg);
                } else {
                    // Only a failure before any success shows the failure view, whose retry button
                    // calls BaseFragment.refresh. After that, the list already shown is kept and
                    // only a toast appears.
                    if (isFirst) {
                        llWrapContent.removeAllViews();
                        llWrapContent.addView(createFailedView());
                    } else {
                        UIUtils.showToast(getContext(), msg);
                    }
                }
            }
        });
    }

    /**
     * 显示所有流水类型
     */
    @Event(R.id.tv_all)
    private void selectAll(View v) {
        // The request waits DELAYED ms so the panel's hide animation runs first, while the title
        // changes at once. Unlike the other two filters, "all" reloads even when it is already
        // selected.
        v.postDelayed(() -> refreshList("", true, true, url), DELAYED);
        txtFilterTitle.setText(R.string.my_wallet_record);
        selectBottom(mLayoutTypeContent);
    }

    /**
     * 显示支出流水类型
     */
    @Event(R.id.tv_Recharge)
    private void selectExpenses(View v) {
        // This handler selects TYPE_OUTFLOW. Choosing the filter already shown only closes the
        // panel, without a request.
        if (!TYPE_OUTFLOW.equals(moneyFlow)) {
            v.postDelayed(() -> refreshList(TYPE_OUTFLOW, true, true, url), DELAYED);
            txtFilterTitle.setText(R.string.my_wallet_balance_transaction_outflow);
        }
        selectBottom(mLayoutTypeContent);
    }


    /**
     * 显示充值流水类型
     */
    @Event(R.id.tv_Payment)
    private void selectIncomes(View v) {
        // This handler selects TYPE_INFLOW. As with outflow, choosing the current filter only
        // closes the panel.
        if (!TYPE_INFLOW.equals(moneyFlow)) {
            v.postDelayed(() -> refreshList(TYPE_INFLOW, true, true, url), DELAYED);
            txtFilterTitle.setText(R.string.my_wallet_balance_transaction_inflow);
        }
        selectBottom(mLayoutTypeContent);
    }

    /**
     * 筛选
     */
    @Event(R.id.ivFilter)
    private void selectTransactionType(View v) {

        // Shows the tick of the active filter and hides the other two: inflow uses
        // mIvTransactionRecharge and outflow uses mIvTransactionPay.
        if (TextUtils.isEmpty(moneyFlow)) {
            mIvTransactionAll.setVisibility(View.VISIBLE);
            mIvTransactionPay.setVisibility(View.INVISIBLE);
            mIvTransactionRecharge.setVisibility(View.INVISIBLE);
        } else if (TYPE_INFLOW.equals(moneyFlow)) {
            mIvTransactionAll.setVisibility(View.INVISIBLE);
            mIvTransactionPay.setVisibility(View.INVISIBLE);
            mIvTransactionRecharge.setVisibility(View.VISIBLE);
        } else if (TYPE_OUTFLOW.equals(moneyFlow)) {
            mIvTransactionAll.setVisibility(View.INVISIBLE);
            mIvTransactionPay.setVisibility(View.VISIBLE);
            mIvTransactionRecharge.setVisibility(View.INVISIBLE);
        }
        // Works as a toggle. When the panel is hidden, it is shown, its content slides down from
        // one own height above (Y -1.0 to 0) and the arrow turns from 0 to 180 degrees. When the
        // panel is visible, it is closed through selectBottom.
        if (mLayoutType.getVisibility() == View.GONE) {
            mLayoutType.setVisibility(View.VISIBLE);
            TranslateAnimation mShowAction = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            mShowAction.setDuration(300);
            mLayoutTypeContent.startAnimation(mShowAction);
            ObjectAnimator oa = ObjectAnimator.ofFloat(ivFilterType, "rotation", 0, 180);
            oa.setDuration(300);
            oa.start();
            return;
        } else {
            selectBottom(null);
        }
    }


    /**
     * 底部
     */
    @Event(R.id.rl_top_id)
    private void selectBottom(View v) {
        // Serves both as the tap handler for rl_top_id and as the shared close path of the filter
        // handlers; the view argument is not used.
        changeFilterData();

    }

    /**
     * 数据切换时筛选控件的切换显示隐藏
     */
    private void changeFilterData() {

        // The content slides up by its own height over 300 ms; the wrapper goes GONE after DELAYED
        // (also 300 ms), so it vanishes as the slide ends. The arrow then rotates from 180 back to
        // 0.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(300);
        mLayoutTypeContent.startAnimation(mHiddenAction);
        mLayoutType.postDelayed(() -> mLayoutType.setVisibility(View.GONE), DELAYED);

        ObjectAnimator oa = ObjectAnimator.ofFloat(ivFilterType, "rotation", 180, 0);
        oa.setDuration(300);
        oa.start();

    }


    /**
     * Binds one row: the amount, the type, the post balance inserted into a formatted resource
     * string, and the creation time converted by Utils.getDateLong.
     */
    public class TransactionViewHolder extends GenericViewHolder<BalanceTransaction> {

        TextView tvMoney;
        TextView tvType;
        TextView tvBalance;
        TextView tvDate;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            tvMoney = (TextView) itemView.findViewById(R.id.tv_money);
            tvType = (TextView) itemView.findViewById(R.id.tv_type);
            tvBalance = (TextView) itemView.findViewById(R.id.tv_balance);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
        }

        @Override
        public void bindHolder(BalanceTransaction item) {
            tvMoney.setText(item.getAmount());
            tvType.setText(item.getTransactionType());
            tvBalance.setText(Utils.format(getString(R.string.my_wallet_balance_detail_balance), item.getPostBalance()));
            tvDate.setText(Utils.getDateLong(item.getCreateTime()));
        }
    }


}
