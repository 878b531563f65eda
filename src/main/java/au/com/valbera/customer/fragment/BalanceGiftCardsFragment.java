/*
 * Lists the user's gift card records inside a pull-to-refresh list. Loading starts by fetching the
 * balance account, whose "giftCards" link is then read to request the records. A loading view
 * fills the wrapper until the records arrive, then the inflated layout is swapped in, or a failed
 * view replaces it if either request fails. Pulling to refresh repeats only the records request,
 * and an empty result shows a placeholder instead of the list.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.GiftCardRecord;
import au.com.valbera.customer.bean.GiftCardRecordList;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_gift_card_records)
public class BalanceGiftCardsFragment extends BaseFragment {
    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.srGiftCardRecords)
    private SmartRefreshLayout srGiftCardRecords;
    private GenericRecycleAdapter mAdapter;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is held here rather than returned; the wrapper is returned, and this
        // layout is added to it only after the records load.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getWrapper().addView(createLoadingView());
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), toolbar);
        toolbar.setNavigationOnClickListener(v -> getActivity().finish());
        // refresh
        initRefreshLayout();
        // Must succeed before refreshList runs, because refreshList reads the balance account back
        // from UserController to get the records URL.
        getBalanceAccountInfo();
        return getWrapper();
    }

    private void getBalanceAccountInfo() {
        UserController.getInstance(getContext()).getBalanceAccount(new IBaseCallback<BalanceAccount>() {
            @Override
            public void onSuccess(BalanceAccount data) {
                refreshList();
            }

            @Override
            public void onFailure(String code, String msg) {
                mWrapper.removeAllViews();
                mWrapper.addView(createFailedView());
            }
        });
    }

    private void initRefreshLayout() {
        // A pull calls onRefresh, which reloads the records without fetching the balance account
        // again.
        srGiftCardRecords.setOnRefreshListener(refreshLayout -> onRefresh());
        initRecycleView();
    }

    private void initRecycleView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each row is inflated from list_item_gift_card_record and bound by MyRecordViewHolder.
        mAdapter = new GenericRecycleAdapter<GiftCardRecord>(getContext()) {
            @Override
            public GenericViewHolder<GiftCardRecord> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(BalanceGiftCardsFragment.this.getContext()).inflate(R.layout.list_item_gift_card_record, parent, false);
                return new MyRecordViewHolder(view);
            }
        };
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Stops the refresh indicator; it is called on every outcome of refreshList, including the
     * first load, where no pull started it.
     */
    private void setLoadState() {
        srGiftCardRecords.finishRefresh();
    }

    private void refreshList() {
        final String url = UserController.getInstance(getContext()).getBalanceAccount().getLink("giftCards");
        PaymentController.getInstance(getContext()).getGiftCardRecords(url,
                new IBaseCallback<GiftCardRecordList>() {
                    @Override
                    public void onSuccess(GiftCardRecordList data) {
                        // Swapping the wrapper content replaces the loading view on the first
                        // load; on a later refresh the same root is re-added.
                        mWrapper.removeAllViews();
                        mWrapper.addView(mRootView);
                        // Clearing first keeps a refresh from appending the same records twice.
                        mAdapter.clearItems();
                        List<GiftCardRecord> list = data.getItems();
                        // A null or empty item list shows layoutEmpty and hides the list, so zero
                        // records after a refresh also removes the rows shown before.
                        if (null == list || list.isEmpty()) {
                            layoutEmpty.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            setLoadState();
                            return;
                        }
                        layoutEmpty.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        mAdapter.addItems(list);
                        mAdapter.notifyDataSetChanged();
                        setLoadState();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        // A failed refresh replaces the whole list with the failed view, not just
                        // the new data.
                        setLoadState();
                        mWrapper.removeAllViews();
                        mWrapper.addView(createFailedView());
                    }
                });
    }

    public void onRefresh() {
        refreshList();
    }

    /**
     * An inner, non-static class, so bindHolder can call the fragment's getString.
     */
    public class MyRecordViewHolder extends GenericViewHolder<GiftCardRecord> {
        TextView price;
        TextView number;
        TextView time;

        public MyRecordViewHolder(View itemView) {
            super(itemView);
            price = (TextView) itemView.findViewById(R.id.txtMoney);
            number = (TextView) itemView.findViewById(R.id.txtSerial);
            time = (TextView) itemView.findViewById(R.id.txtTime);
        }

        @Override
        public void bindHolder(GiftCardRecord model) {
            price.setText(model.getNominalValueCode());
            // The card number is filled into the my_wallet_giftcard_record_no string through
            // Utils.format.
            number.setText(Utils.format(getString(R.string.my_wallet_giftcard_record_no), model.getCardNo()));
            time.setText(Utils.getDateLong(model.getCreateTime()));
        }
    }
}
