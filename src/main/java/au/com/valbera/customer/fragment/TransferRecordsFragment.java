/*
 * Shows a paged, filterable list of wallet transfer records. onCreateView puts a loading view in
 * the content area, reads the first page URL from the Action's arg3 and requests the unfiltered
 * list. refreshList is the single loader used by the first load, pull-to-refresh, load-more and
 * the filter panel. The money-flow filter and the last page received are shared state, updated
 * only on success, so load-more follows the next link of the filter on screen. A tapped record is
 * passed as JSON to the detail screen.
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
import au.com.valbera.customer.bean.TransferInfo;
import au.com.valbera.customer.bean.TransferList;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.google.gson.GsonBuilder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transfer_records)
public class TransferRecordsFragment extends BaseFragment {
    /**
     * Milliseconds a filter reload waits after a tap. It equals the 300 ms slide that hides the
     * filter panel, so the request starts once the panel is gone.
     */
    private final static int DELAYED = 300;
    @ViewInject(R.id.layout_top)
    private RelativeLayout mLayoutTop;
    @ViewInject(R.id.layout_select_type)
    private LinearLayout mLayoutType;
    @ViewInject(R.id.layout_content_id)
    private LinearLayout mLayoutTypeContent;
    @ViewInject(R.id.recyclerView)
    private RecyclerView mRecyclerView;
    @ViewInject(R.id.srTransaction)
    private SmartRefreshLayout srTransaction;
    @ViewInject(R.id.txtFilterTitle)
    private TextView txtFilterTitle;
    @ViewInject(R.id.ivFilterType)
    private ImageView ivFilterType;
    @ViewInject(R.id.iv_transaction_all)
    private ImageView mIvTransactionAll;
    @ViewInject(R.id.iv_transaction_Recharge)
    private ImageView mIvTransactionRecharge;
    @ViewInject(R.id.iv_transaction_Payment)
    private ImageView mIvTransactionPay;
    @ViewInject(R.id.llWrapContent)
    private ViewGroup llWrapContent;

    private GenericRecycleAdapter mAdapter;
    /**
     * Last page received, holding the paging counters and the "next" link. It is null until the
     * first success, which onLoadMore checks.
     */
    private TransferList transferList;

    /**
     * URL of the first page, taken from Action.arg3. Every refresh and filter change restarts from
     * it.
     */
    private String mFirstPageUrl;

    private String TYPE_OUTFLOW = "outflow"; // 支出
    private String TYPE_INFLOW = "inflow";   // 收入
    /**
     * Filter of the list on screen: empty for all records, otherwise TYPE_OUTFLOW or TYPE_INFLOW.
     * It is set only in the success callback, so a failed filter change leaves the old value in
     * place.
     */
    private String moneyFlow = "";

    /**
     * True until the first successful load. While it is true, a failed refresh replaces the
     * content with the failed view instead of showing a toast.
     */
    private boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The content area holds one child at a time: the loading view now, and later the list,
        // the empty view or the failed view.
        llWrapContent.removeAllViews();
        llWrapContent.addView(createLoadingView());

        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), mLayoutTop);

        Action action = (Action) getSerializable();
        mFirstPageUrl = action.arg3;
        initRefreshLayout();
        initRecyclerView();
        // The first load runs as a refresh without a dialog, because the loading view is already
        // showing.
        refreshList(moneyFlow, true, false, mFirstPageUrl);
        return view;
    }

    /**
     * Back closes the whole activity, not just this fragment.
     */
    @Event(R.id.imgBack)
    private void back(View view) {
        getActivity().finish();
    }

    private void initRecyclerView() {
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new GenericRecycleAdapter<TransferInfo>(getContext()) {
            @Override
            public GenericViewHolder<TransferInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(TransferRecordsFragment.this.getContext()).inflate(R.layout.item_transaction_balance, parent, false);
                return new TransactionViewHolder(view);
            }
        };
        // The tapped record goes to the detail screen as Gson JSON in arg3, the form
        // TransferRecordDetailFragment parses back.
        mAdapter.setOnItemClickListener((view, info) -> {
            TransferInfo transferInfo = (TransferInfo) info;
            Action action = new Action(FragmentFactory.FRAG_TRANSFER_RECORD_DETAIL);
            action.arg3 = new GsonBuilder().create().toJson(transferInfo);
            startFragment(action, R.string.transfer_record_detail);
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void initRefreshLayout() {
        srTransaction.setOnRefreshListener(layout -> onRefresh());
        srTransaction.setOnLoadMoreListener(layout -> onLoadMore());
    }

    public void onRefresh() {
        refreshList(moneyFlow, true, false, mFirstPageUrl);
    }

    public void onLoadMore() {
        // Until a first page has arrived, load-more only stops the indicator.
        if (transferList == null) {
            srTransaction.finishLoadMore();
            return;
        }
        // Example: on page 2 of 3, load-more requests the "next" link with the current filter. On
        // page 3 of 3, it only stops the indicator.
        if (transferList.getCurrentPage() < transferList.getTotalPages()) {
            refreshList(moneyFlow, false, false, transferList.getLink("next"));
        } else {
            srTransaction.finishLoadMore();
        }
    }

    /**
     * Stops whichever indicator matches the request: refresh or load more.
     */
    private void setLoadState(boolean isRefresh) {
        if (isRefresh) {
            srTransaction.finishRefresh();
        } else srTransaction.finishLoadMore();
    }

    /**
     * refresh list
     *
     * @param isRefresh 是否是刷新
     */
    private void refreshList(String type, boolean isRefresh, boolean showDialog, String url) {
        if (showDialog) showProgressDialog();
        PaymentController.getInstance(getContext()).getTransferRecords(type, url, new IBaseCallback<TransferList>() {
            @Override
            public void onSuccess(TransferList transferList) {
                // The filter is committed only now, so the checkmarks, the title restored on
                // failure and later load-more calls all follow the data actually shown.
                isFirst = false;
                moneyFlow = type;
                TransferRecordsFragment.this.transferList = transferList;
                // A refresh swaps the content child and empties the adapter before new items go
                // in. A load-more keeps the existing items and appends.
                if (isRefresh) {
                    llWrapContent.removeAllViews();
                    if (transferList != null && transferList.getItems() != null && !transferList.getItems().isEmpty()) {
                        llWrapContent.addView(mRecyclerView);
                    } else llWrapContent.addView(createEmptyView());
                    mAdapter.clearItems();
                }

                setLoadState(isRefresh);
                // A page with null items still stops the indicator but adds nothing.
                if (transferList != null && transferList.getItems() != null) {
                    mAdapter.addItems(transferList.getItems());
                    mAdapter.notifyDataSetChanged();
                }
                closeProgressDialog();
            }

            @Override
            public void onFailure(String code, String msg) {
                setLoadState(isRefresh);
                closeProgressDialog();
                // The title goes back to the filter of the list still on screen.
                txtFilterTitle.setText(TextUtils.isEmpty(moneyFlow) ? R.string.my_wallet_record : TYPE_OUTFLOW.equals(moneyFlow)
                        ? R.string.my_wallet_balance_transaction_outflow : R.string.my_wallet_balance_transaction_inflow);
                // A failed load-more only shows a toast. A failed refresh after the first success
                // also shows one and leaves the current content as it is.
                if (!isRefresh) {
                    UIUtils.showToast(getContext(), msg);
                } else {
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

    @Event(R.id.layout_select_all)
    private void selectAll(View view) {
        // All records are reloaded even when already selected. The other two filters skip the
        // request when their filter is current.
        view.postDelayed(() -> refreshList("", true, true, mFirstPageUrl), DELAYED);
        txtFilterTitle.setText(R.string.my_wallet_record);
        selectBottom(mLayoutTypeContent);
    }

    @Event(R.id.layout_select_expenses)
    private void selectExpenses(View view) {
        // Picking the filter already on screen only closes the panel.
        if (!TYPE_OUTFLOW.equals(moneyFlow)) {
            view.postDelayed(() -> refreshList(TYPE_OUTFLOW, true, true, mFirstPageUrl), DELAYED);
            txtFilterTitle.setText(R.string.my_wallet_balance_transaction_outflow);
        }
        selectBottom(mLayoutTypeContent);
    }

    @Event(R.id.layout_select_incomes)
    private void selectIncomes(View view) {
        if (!TYPE_INFLOW.equals(moneyFlow)) {
            view.postDelayed(() -> refreshList(TYPE_INFLOW, true, true, mFirstPageUrl), DELAYED);
            txtFilterTitle.setText(R.string.my_wallet_balance_transaction_inflow);
        }
        selectBottom(mLayoutTypeContent);
    }

    @Event(R.id.txtBillType)
    private void selectTransactionType(View view) {
        // Shows the checkmark beside the option that matches the current filter and hides the
        // other two.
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
        // Toggles the panel. When it is hidden, it is made visible and slides down from one own
        // height above while the arrow turns from 0 to 180 degrees. When it is visible, it is
        // closed.
        if (mLayoutType.getVisibility() == View.GONE) {
            mLayoutType.setVisibility(View.VISIBLE);
            TranslateAnimation showAction = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            showAction.setDuration(300);
            mLayoutTypeContent.startAnimation(showAction);
            ObjectAnimator animator = ObjectAnimator.ofFloat(ivFilterType, "rotation", 0f, 180f);
            animator.setDuration(300);
            animator.start();

        } else {
            selectBottom(null);
        }
    }

    @Event(R.id.viewBlankSpace)
    private void selectBottom(View view) {
        hideFilterPanel();
    }

    /**
     * Slides the panel content up by its own height over 300 ms and turns the arrow back to 0. The
     * panel is set GONE only after the same 300 ms, so the slide stays visible.
     */
    private void hideFilterPanel() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(300);
        mLayoutTypeContent.startAnimation(mHiddenAction);
        mLayoutType.postDelayed(() -> mLayoutType.setVisibility(View.GONE), 300);
        ObjectAnimator animator = ObjectAnimator.ofFloat(ivFilterType, "rotation", 180f, 0f);
        animator.setDuration(300);
        animator.start();
    }

    public class TransactionViewHolder extends GenericViewHolder<TransferInfo> {
        TextView tvMoney;
        TextView tvType;
        TextView tvBalance;
        TextView tvDate;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            tvMoney = itemView.findViewById(R.id.tv_money);
            tvType = itemView.findViewById(R.id.tv_type);
            tvBalance = itemView.findViewById(R.id.tv_balance);
            tvDate = itemView.findViewById(R.id.tv_date);
        }

        @Override
        public void bindHolder(TransferInfo data) {
            tvMoney.setText(data.getAmount());
            tvType.setText(data.getSubject());
            // The row layout's balance field is always hidden for transfer records.
            tvBalance.setVisibility(View.GONE);
            tvDate.setText(Utils.getDateLong(data.getCreateTime()));

        }
    }
}
