/*
 * Shows a finance product list in a pull-to-refresh RecyclerView. The layout and views are bound
 * through xUtils annotations when BaseFragment creates the view, and then the refresh layout,
 * adapter and first load are set up. Both refresh and load-more rebuild the same four fixed
 * products and then end the matching loading indicator. Tapping an item only shows a "coming soon"
 * toast.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.FinanceProductInfo;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 理财页面
 */
@ContentView(R.layout.fragment_finance)
public class FinanceFragment extends BaseFragment {
    /**
     * These fields are filled in during super.onCreateView, so they are null before that call
     * returns.
     */
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    private GenericRecycleAdapter mAdapter;

    @ViewInject(R.id.srFinance)
    private SmartRefreshLayout srFinance;

    @ViewInject(R.id.rlHeader)
    private RelativeLayout rlHeader;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The injected views are used only after this call, which inflates the layout and fills
        // the ViewInject fields.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        StatusBarUtil.darkMode(getActivity(), false);
        StatusBarUtil.setPaddingSmart(getContext(), rlHeader);
        initRefreshLayout();
        // true makes the first load end with finishRefresh, the same as a pull-down.
        refreshList(true);

        return mRootView;
    }

    /**
     * The listeners only call into refreshList; the adapter is created here, before refreshList
     * first uses mAdapter.
     */
    private void initRefreshLayout() {
        srFinance.setOnRefreshListener(refreshLayout -> onRefresh());
        srFinance.setOnLoadMoreListener(refreshlayout -> onLoadMore());

        initRecycleView();
    }

    private void initRecycleView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each row is inflated from list_item_finance_product and filled in by
        // MyFinanceProductViewHolder.
        mAdapter = new GenericRecycleAdapter<FinanceProductInfo>(getContext()) {
            @Override
            public GenericViewHolder<FinanceProductInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(FinanceFragment.this.getContext()).inflate(R.layout.list_item_finance_product, parent, false);
                return new MyFinanceProductViewHolder(view);
            }
        };
        mAdapter.setOnItemClickListener((v, data) -> {
            UIUtils.showToast(getContext(), R.string.coming_soon);
        });
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Ends whichever animation started the load: finishRefresh for a pull-down, finishLoadMore for
     * a pull-up.
     */
    private void setLoadState(boolean isRefresh) {
        if (isRefresh) {
            srFinance.finishRefresh();
        } else {
            srFinance.finishLoadMore();
        }
    }

    /**
     * Every call builds a new list of the same four products and replaces the adapter's items. A
     * load-more therefore shows the same four rows instead of adding eight.
     */
    private void refreshList(boolean isRefresh) {
        List<FinanceProductInfo> list = new ArrayList<>();
        FinanceProductInfo financeProductInfo = new FinanceProductInfo();
        financeProductInfo.setAnnual("7.25");
        financeProductInfo.setDesc("Annual Revenue");
        financeProductInfo.setTitle("Saving Account");
        financeProductInfo.setInfo("Banks hold their value");
        financeProductInfo.setRemark("Withdrawals at any time");
        list.add(financeProductInfo);

        FinanceProductInfo financeProductInfo2 = new FinanceProductInfo();
        financeProductInfo2.setAnnual("6.29");
        financeProductInfo2.setDesc("Annual Revenue");
        financeProductInfo2.setTitle("Mutual fund");
        financeProductInfo2.setInfo("Low risk  High yield");
        financeProductInfo2.setRemark("Documents and draw");
        list.add(financeProductInfo2);

        FinanceProductInfo financeProductInfo3 = new FinanceProductInfo();
        financeProductInfo3.setAnnual("5.48");
        financeProductInfo3.setDesc("Annual Revenue");
        financeProductInfo3.setTitle("Petty loan");
        financeProductInfo3.setInfo("Bank Credit");
        financeProductInfo3.setRemark("According to the days draw");
        list.add(financeProductInfo3);

        FinanceProductInfo financeProductInfo4 = new FinanceProductInfo();
        financeProductInfo4.setAnnual("4.02");
        financeProductInfo4.setDesc("Annual Revenue");
        financeProductInfo4.setTitle("Money Found");
        financeProductInfo4.setInfo("Low risk | Low yield");
        financeProductInfo4.setRemark("Withdraw any time");
        list.add(financeProductInfo4);
        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();
        setLoadState(isRefresh);
    }


    /**
     * Pull-down handler; it rebuilds the list and ends the refresh state.
     */
    public void onRefresh() {
        refreshList(true);
    }

    /**
     * Pull-up handler; it produces the same list as a refresh and differs only in which loading
     * state it ends.
     */
    public void onLoadMore() {
        refreshList(false);
    }

    /**
     * Looks up the five text views once per row, so binding a recycled row only sets their text.
     */
    public class MyFinanceProductViewHolder extends GenericViewHolder<FinanceProductInfo> {
        TextView annual;
        TextView desc;
        TextView title;

        TextView remark;

        TextView info;

        public MyFinanceProductViewHolder(View itemView) {
            super(itemView);
            annual = (TextView) itemView.findViewById(R.id.txtAnnual);
            desc = (TextView) itemView.findViewById(R.id.txtAnnualDesc);
            title = (TextView) itemView.findViewById(R.id.txtAnnualTitle);
            remark = (TextView) itemView.findViewById(R.id.txtAnnualRemark);
            info = (TextView) itemView.findViewById(R.id.txtAnnualInfo);
        }

        @Override
        public void bindHolder(FinanceProductInfo data) {
            annual.setText(data.getAnnual());
            desc.setText(data.getDesc());
            title.setText(data.getTitle());
            info.setText(data.getInfo());
            remark.setText(data.getRemark());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
