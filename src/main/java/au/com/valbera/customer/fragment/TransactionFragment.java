/*
 * Lists the user's transactions page by page, grouped under month headers. onCreateView shows a
 * loading view and requests the first page. Each response stores the next-page link in
 * mNextPageUrl; pull-to-refresh restarts from an empty link, while load-more follows the stored
 * one. getItems turns each page into header and row items, and dateIndex remembers the month of
 * the last header so grouping carries across pages. Tapping an item opens the order detail screen
 * with that transaction's detail link.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.ItemObj;
import au.com.valbera.customer.bean.TransactionInfo;
import au.com.valbera.customer.bean.TransactionList;
import au.com.valbera.customer.controller.TransactionController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transaction)
public class TransactionFragment extends BaseFragment {

    @ViewInject(R.id.srTransaction)
    private SmartRefreshLayout srTransaction;

    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;

    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;

    /**
     * Content view from the base class; it replaces the loading view in the wrapper when a refresh
     * succeeds.
     */
    private View mRootView;
    private GenericRecycleAdapter mAdapter;
    /**
     * Link to the next page from the last response; empty or null means the last page has been
     * reached.
     */
    private String mNextPageUrl;
    /**
     * Month of the most recent header from getItems. It persists between calls, so a load-more
     * page that continues the same month adds no second header.
     */
    private Calendar dateIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getWrapper().addView(createLoadingView());

        // Starts at the current time, but every refresh replaces it with the first transaction's
        // date before any comparison.
        dateIndex = Calendar.getInstance();

        // Dark status-bar mode and toolbar padding are applied only when the device supports dark
        // mode; otherwise neither is applied.
        if (StatusBarUtil.canDarkMode()) {
            StatusBarUtil.darkMode(getActivity());
            StatusBarUtil.setPaddingSmart(getContext(), toolbar);
        }

        toolbar.setNavigationOnClickListener(v -> getActivity().finish());

        initRefreshLayout();

        // The first load counts as a refresh, which resets the page link and replaces the loading
        // view on success.
        refreshList(true);

        return getWrapper();
    }

    private void initRefreshLayout() {
        srTransaction.setOnRefreshListener(refreshLayout -> onRefresh());
        srTransaction.setOnLoadMoreListener(refreshLayout -> onLoadMore());

        initRecycleView();
    }

    // Inserts a month header item (type 0) before the first transaction of each month.
    public List<ItemObj> getItems(boolean isRefresh, TransactionList transactionList) {
        List<ItemObj> items = new ArrayList<>();

        if (transactionList == null || transactionList.getList() == null || transactionList.getList().isEmpty()) {
            return items;
        }

        // Example: a refresh page whose three transactions fall in month M, month M and month M−1
        // yields five items: header, row, row, header, row.
        for (int i = 0; i < transactionList.getList().size(); i++) {
            TransactionInfo info = transactionList.getList().get(i);

            // On refresh the first transaction always opens a header, whatever dateIndex held
            // before.
            if (isRefresh && i == 0) {
                dateIndex = info.getCreateTime();

                // The header's TotalBean gets the transaction time in milliseconds. That same bean
                // is also passed to the row item below, because both items receive
                // info.getTotal().
                if (info.getTotal() != null) {
                    info.getTotal().time = dateIndex.getTime().getTime();
                }

                items.add(new ItemObj(info, info.getTotal(), 0));
            } else {
                // Later transactions add a header only when their month differs from dateIndex,
                // which then moves to the new month.
                if (!Utils.isSameMonth(dateIndex, info.getCreateTime())) {
                    dateIndex = info.getCreateTime();

                    if (info.getTotal() != null) {
                        info.getTotal().time = dateIndex.getTime().getTime();
                    }

                    items.add(new ItemObj(info, info.getTotal(), 0));
                }
            }

            // Every transaction gets a row item of type 1, placed after any header.
            items.add(new ItemObj(info, info.getTotal(), 1));
        }

        return items;
    }

    private void initRecycleView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The 0 and 1 cases match the type numbers getItems gives its header and row items.
        mAdapter = new GenericRecycleAdapter<ItemObj>(getContext()) {
            @Override
            public GenericViewHolder<ItemObj> onCreateViewHolder(ViewGroup parent, int viewType) {
                GenericViewHolder viewHolder = null;
                View view = null;
                switch (viewType) {
                    case 0:
                        view = LayoutInflater.from(TransactionFragment.this.getContext()).inflate(R.layout.list_item_transaction_date, parent, false);
                        viewHolder = new MyDateViewHolder(view);
                        break;
                    case 1:
                        view = LayoutInflater.from(TransactionFragment.this.getContext()).inflate(R.layout.list_item_transaction, parent, false);
                        viewHolder = new MyTransactionViewHolder(view);
                        break;
                }
                return viewHolder;
            }
        };

        mAdapter.setOnItemClickListener((v, obj) -> {
            // Header items also carry a TransactionInfo in itemA, so this cast holds for either
            // item type.
            TransactionInfo info = (TransactionInfo) ((ItemObj) obj).itemA;

            Action action = new Action(FragmentFactory.FRAG_ORDER_DETAIL);
            // OrderDetailFragment reads this detail link from arg3.
            action.arg3 = info.getLink("detail");

            startFragment(action, R.string.order_title);
        });

        recyclerView.setAdapter(mAdapter);
    }

    private void setLoadState(boolean isRefresh, boolean noMoreData) {
        // Ends whichever indicator started the request. A true noMoreData marks the list finished;
        // a false value leaves the flag unchanged.
        if (isRefresh) {
            srTransaction.finishRefresh();
        } else {
            srTransaction.finishLoadMore();
        }

        if (noMoreData) {
            srTransaction.setNoMoreData(true);
        }
    }

    private void refreshList(boolean isRefresh) {

        if (isRefresh) {
            // A refresh starts from an empty link; load-more passes the link saved from the
            // previous response.
            mNextPageUrl = "";
        }

        TransactionController.getInstance(getContext()).getTransactions(mNextPageUrl, new IBaseCallback<TransactionList>() {
            @Override
            public void onSuccess(TransactionList result) {
                // The next link drives paging: when the response has none, noMoreData is true and
                // the loader is told there is nothing more.
                mNextPageUrl = NetManager.getLinkUrl("next", result.getLinks());
                boolean noMoreData = TextUtils.isEmpty(mNextPageUrl);

                if (isRefresh) {
                    // Only a refresh swaps the loading or failure view for the content and clears
                    // old items; load-more appends to what is already there.
                    mWrapper.removeAllViews();
                    mWrapper.addView(mRootView);
                    mAdapter.clearItems();

                    // An empty first page shows the empty layout instead of the list, and returns
                    // before any items are added.
                    if (result.getList() == null || result.getList().isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        setLoadState(isRefresh, noMoreData);
                        return;
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                mAdapter.addItems(getItems(isRefresh, result));
                mAdapter.notifyDataSetChanged();

                setLoadState(isRefresh, noMoreData);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                // Both failure paths end the indicator without marking the list finished, so the
                // user can pull again.
                setLoadState(isRefresh, false);

                // A failed load-more keeps the loaded rows and shows a toast; a failed refresh
                // replaces the whole screen with the failure view.
                if (!isRefresh) {
                    UIUtils.showToast(getContext(), message);
                } else {
                    mWrapper.removeAllViews();
                    mWrapper.addView(createFailedView());
                }
            }
        });
    }

    /**
     * Month header bound from the TotalBean held in itemB. Without one, only the month of the
     * transaction in itemA shows.
     */
    public class MyDateViewHolder extends GenericViewHolder<ItemObj> {
        TextView date;
        TextView in;
        TextView out;

        public MyDateViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.dateLabel);
            in = (TextView) itemView.findViewById(R.id.txtIncome);
            out = (TextView) itemView.findViewById(R.id.txtOut);
        }

        @Override
        public void bindHolder(ItemObj obj) {
            TransactionInfo.TotalBean dateTotal = (TransactionInfo.TotalBean) obj.itemB;
            if (dateTotal == null) {
                // Calendar.MONTH is zero-based, so March comes back as 2 and is passed on as 3.
                date.setText(Utils.getMonthOfDate(((TransactionInfo) obj.itemA).getCreateTime().get(Calendar.MONTH) + 1));
                in.setText("");
                out.setText("");
                return;
            }

            date.setText(Utils.getMonthOfDate(dateTotal.getMonth()));

            // The income text is parsed as HTML, so the transaction_income string can carry
            // markup; the expenditure text below is set as plain text.
            in.setText(Html.fromHtml(Utils.format(getString(R.string.transaction_income), new String[]{dateTotal.getMonthly_total_income()})));

            out.setText(Utils.format(getString(R.string.transaction_out), new String[]{dateTotal.getMonthly_total_expenditure()}));
        }
    }

    public class MyTransactionViewHolder extends GenericViewHolder<ItemObj> {
        TextView title;
        TextView time;
        TextView money;
        TextView status;
        SimpleDraweeView logo;

        public MyTransactionViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            time = (TextView) itemView.findViewById(R.id.txtTime);
            money = (TextView) itemView.findViewById(R.id.txtMoney);
            status = (TextView) itemView.findViewById(R.id.txtStatus);
            logo = (SimpleDraweeView) itemView.findViewById(R.id.ivLogo);
        }

        @Override
        public void bindHolder(ItemObj obj) {
            TransactionInfo info = (TransactionInfo) obj.itemA;

            title.setText(info.getTitle());
            time.setText(Utils.getDayTimeOfDate(info.getCreate_time()));
            // The amount string is shown as received. A '+' anywhere in it, as in +20.00, gives
            // the theme color; otherwise the generic name color is used.
            money.setText(info.getAmount());

            if (info.getAmount().contains("+")) {
                money.setTextColor(getResources().getColor(R.color.theme_color));
            } else {
                money.setTextColor(getResources().getColor(R.color.generic_name_color));
            }

            int resId = info.getStatusRes();

            // With no positive resource id, no status text shows.
            if (resId > 0) {
                status.setText(resId);
            } else {
                status.setText("");
            }

            // The completed statuses (success, transfer success, refund success) use the muted
            // summary color; every other status uses the light theme color.
            if (Const.OrderStatus.SUCCESS.toString().equals(info.getStatus()) || Const.OrderStatus.TRANSFER_SUCCESS.toString().equals(info.getStatus()) || Const.OrderStatus.REFUND_SUCCESS.toString().equals(info.getStatus())) {
                status.setTextColor(getResources().getColor(R.color.generic_summary_color));
            } else {
                status.setTextColor(getResources().getColor(R.color.theme_color_light));
            }

            // Same fallback as the detail screen: only transfer statuses get the default image
            // when there is no logo. Other rows without a logo show none.
            if (!TextUtils.isEmpty(info.getMerchant_logo())) {
                ImageUtil.getInstance(getContext()).loadImage(info.getMerchant_logo(), logo);
            } else {
                String errorStatus = Const.OrderStatus.TRANSFER_FAIL.toString();
                String successStatus = Const.OrderStatus.TRANSFER_SUCCESS.toString();
                String transferringStatus = Const.OrderStatus.TRANSFERRING.toString();

                if (errorStatus.equals(info.getStatus()) || successStatus.equals(info.getStatus()) || transferringStatus.equals(info.getStatus())) {
                    ImageUtil.getInstance(getContext()).loadRes(logo, R.drawable.user_profile_default);
                } else {
                    // Holders are reused, so clearing the URI stops a recycled row from keeping an
                    // earlier row's logo.
                    logo.setImageURI((String) null);
                }
            }
        }
    }

    public void onRefresh() {
        // Pull-to-refresh reloads from the first page.
        refreshList(true);
    }

    public void onLoadMore() {
        // Load-more fetches the page at mNextPageUrl.
        refreshList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
