/*
 * Shows a paged, pull-to-refresh list of the user's coupons for one status, loaded from the URL
 * given to setData, which must be called before onCreateView starts the first load. refreshList
 * serves both first-page loads and load-more through the "next" link. It swaps the wrapper between
 * the loading, failed and content views and reports the total count to the callback. Deleting from
 * the long-press context menu decrements that count locally. The fragment registers with EventBus
 * when its view is created and unregisters when the view is destroyed, reloading when coupons are
 * obtained or paid.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.bean.CouponList;
import au.com.valbera.customer.bean.KVItem;
import au.com.valbera.customer.controller.CouponController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.IBaseResult;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my_coupons_list)
public class MyCouponsListFragment extends BaseFragment {

    @ViewInject(R.id.srCoupons)
    private SmartRefreshLayout srCoupons;
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;

    @ViewInject(R.id.rlCouponsTip)
    private ViewGroup rlCouponsTip;
    @ViewInject(R.id.txtTipName)
    private TextView txtTipName;

    /**
     * Receives a pair of (status ordinal, total count) after each first-page load and after each
     * delete.
     */
    private IBaseResult<KVItem<Integer, Integer>> mCallback;

    private GenericRecycleAdapter mAdapter;
    private String mNextPageUrl;
    private String mDataUrl;
    private int mCouponStatus;
    /**
     * Holds the server total from the last first-page load, minus any local deletes. Load-more
     * never changes it.
     */
    private int totalCount;
    private View mRootView;

    /**
     * Returns this so it can be chained at construction. The values live only in these fields.
     */
    public MyCouponsListFragment setData(String url, int status, IBaseResult<KVItem<Integer, Integer>> callback) {
        mDataUrl = url;
        mCouponStatus = status;
        mCallback = callback;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView keeps the inflated content. The wrapper shows a loading view until the first
        // successful load swaps mRootView in.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        EventBus.getDefault().register(this);

        getWrapper().addView(createLoadingView());

        initRecycleView();
        refreshList(true);

        return getWrapper();
    }

    /**
     * On success the item is removed locally and the new total is reported. Deleting from the
     * available list also posts WHAT_COUPONS_DELETE.
     */
    private void deleteCoupon(final CouponInfo coupon) {
        this.showProgressDialog();
        String url = coupon.getLink("delete");
        CouponController.getInstance(getContext()).delete(url, new IBaseCallback<String>() {
            @Override
            public void onSuccess(String res) {
                closeProgressDialog();
                mAdapter.remove(coupon);
                if (mCallback != null) {
                    // The pre-decrement reports the new total, so a count of 5 is reported as 4
                    // and the tab shows "(4)".
                    mCallback.onResult(new KVItem<>(mCouponStatus, --totalCount));
                }

                if (mCouponStatus == Const.CouponStatus.available.ordinal()) {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_COUPONS_DELETE));
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errMsg);
            }
        });
    }

    private void initRecycleView() {
        // A pull-down reloads from the first page, and a pull-up fetches the next page.
        srCoupons.setOnRefreshListener((refreshLayout) -> onRefresh());
        srCoupons.setOnLoadMoreListener((refreshLayout) -> onLoadMore());

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GenericRecycleAdapter<CouponInfo>(this.getContext()) {
            @Override
            public GenericViewHolder<CouponInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(MyCouponsListFragment.this.getContext())
                        .inflate(R.layout.list_item_my_coupon, parent, false);
                return new MyCouponViewHolder(v);
            }
        };
        // The detail page receives the list's status in arg0 and the clicked coupon in obj.
        mAdapter.setOnItemClickListener((view, item) -> {
            Action action = new Action(FragmentFactory.FRAG_MY_COUPONS_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.arg0 = mCouponStatus;
            action.obj = item;
            startFragment(action);
        });

        recyclerView.setAdapter(mAdapter);
    }

    /**
     * pullDown picks which indicator to finish. The no-more-data flag is only ever switched on
     * here, never off.
     */
    private void setLoadState(boolean pullDown, boolean noMoreData) {
        if (pullDown) {
            srCoupons.finishRefresh();
        } else {
            srCoupons.finishLoadMore();
        }

        if (noMoreData) {
            srCoupons.setNoMoreData(true);
        }
    }

    @Event(R.id.btnClose)
    private void closeTip(View v) {
        rlCouponsTip.setVisibility(View.GONE);
        // Stores "1" so that showCouponsTip hides the tip on every later load.
        DataStore.setInternalData(getContext(), Const.SavedKey.CLOSE_COUPON_USE_TIP, "1");
    }

    private void showCouponsTip(CouponList list) {
        // The checks run in order: a dismissed tip stays hidden, then non-available lists never
        // show it, then a positive expiring count is needed. For example, an available list with 3
        // coupons about to expire shows my_coupons_get_soon formatted with "3".
        if ("1".equals(DataStore.getInternalData(getContext(), Const.SavedKey.CLOSE_COUPON_USE_TIP))) {
            rlCouponsTip.setVisibility(View.GONE);
        } else if (mCouponStatus != Const.CouponStatus.available.ordinal()) {
            rlCouponsTip.setVisibility(View.GONE);
        } else if (list != null && list.getCouponsToExpireCount() > 0) {
            rlCouponsTip.setVisibility(View.VISIBLE);
            txtTipName.setText(Html.fromHtml(Utils.format(getString(R.string.my_coupons_get_soon),
                    new String[]{"" + list.getCouponsToExpireCount()})));
        } else {
            rlCouponsTip.setVisibility(View.GONE);
        }
    }

    private void refreshList(final boolean pullDown) {
        if (pullDown) {
            // A first-page load passes an empty cursor, while load-more passes the "next" link
            // kept from the previous page.
            mNextPageUrl = "";
        }

        CouponController.getInstance(getContext()).getCoupons(mDataUrl, mNextPageUrl,
                new IBaseCallback<CouponList>() {

                    @Override
                    public void onSuccess(CouponList list) {
                        mNextPageUrl = list.getLink("next");
                        // A missing or empty next link marks the last page and turns on
                        // no-more-data.
                        boolean noMoreData = TextUtils.isEmpty(mNextPageUrl);

                        // Only a first-page load resets the count, the tip, the wrapper and the
                        // list contents. Load-more only appends.
                        if (pullDown) {
                            totalCount = list.getTotalElements();
                            if (mCallback != null) {
                                mCallback.onResult(new KVItem<>(mCouponStatus, totalCount));
                            }
                            showCouponsTip(list);
                            mWrapper.removeAllViews();
                            mWrapper.addView(mRootView);

                            mAdapter.clearItems();
                            // An empty first page shows the empty layout and returns before any
                            // items are added.
                            if (list.getItems() == null || list.getItems().isEmpty()) {
                                layoutEmpty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                setLoadState(pullDown, noMoreData);
                                return;
                            } else {
                                layoutEmpty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        mAdapter.addItems(list.getItems());
                        mAdapter.notifyDataSetChanged();
                        setLoadState(pullDown, noMoreData);
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        // A failed load-more keeps the current list and shows a toast. A failed
                        // first-page load replaces the content with the failed view.
                        setLoadState(pullDown, false);
                        if (!pullDown) {
                            UIUtils.showToast(getContext(), errMsg);
                        } else {
                            mWrapper.removeAllViews();
                            mWrapper.addView(createFailedView());
                        }
                    }
                });
    }

    public void onRefresh() {
        refreshList(true);
    }

    public void onLoadMore() {
        refreshList(false);
    }

    /**
     * The parameter is Object, so this receives every posted event. Only WHAT_COUPONS_GOT or
     * WHAT_COUPONS_PAID triggers a full reload from the first page.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof BaseEvent) {
            BaseEvent event = (BaseEvent) object;
            if (event.what == EventType.WHAT_COUPONS_GOT) {
                refreshList(true);
            } else if (event.what == EventType.WHAT_COUPONS_PAID) {
                refreshList(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public class MyCouponViewHolder extends GenericViewHolder<CouponInfo> implements
            View.OnCreateContextMenuListener {

        TextView name, title, limit, valid, expire, status;
        SimpleDraweeView logo;
        Button use;
        CouponInfo coupon;

        public MyCouponViewHolder(View v) {
            super(v);
            v.setOnCreateContextMenuListener(this);

            name = (TextView) v.findViewById(R.id.txtCouponName);
            title = (TextView) v.findViewById(R.id.txtCouponTitle);
            limit = (TextView) v.findViewById(R.id.txtCouponLimit);
            valid = (TextView) v.findViewById(R.id.txtCouponValid);
            expire = (TextView) v.findViewById(R.id.txtCouponValidTip);
            status = (TextView) v.findViewById(R.id.txtCouponStatus);
            logo = (SimpleDraweeView) v.findViewById(R.id.ivCouponLogo);
            use = (Button) v.findViewById(R.id.btnUse);
        }

        @Override
        public void bindHolder(CouponInfo item) {
            coupon = item;

            // Used and expired coupons are greyed out, show a status label and a grey logo, and
            // hide the use button.
            if (mCouponStatus != Const.CouponStatus.available.ordinal()) {
                int color = getResources().getColor(R.color.generic_summary_color);
                name.setTextColor(color);
                title.setTextColor(color);
                limit.setTextColor(color);
                valid.setTextColor(color);
                expire.setVisibility(View.GONE);

                status.setTextColor(getResources().getColor(R.color.generic_name_color));
                status.setVisibility(View.VISIBLE);
                if (mCouponStatus == Const.CouponStatus.used.ordinal()) {
                    status.setText(R.string.my_coupons_used);
                } else {
                    status.setText(R.string.my_coupons_expired);
                }
                use.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(item.getMerchantLogo())) {
                    ImageUtil.getInstance(getContext()).loadGrayImage(item.getMerchantLogo(), logo);
                } else {
                    ImageUtil.getInstance(getContext()).loadRes(logo, R.drawable.rpay_coupons_gray);
                }
            } else {
                // INVISIBLE rather than GONE keeps the layout spacing when the coupon is not about
                // to expire.
                expire.setVisibility(item.isWillExpire() ? View.VISIBLE : View.INVISIBLE);
                status.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(item.getMerchantLogo())) {
                    ImageUtil.getInstance(getContext()).loadImage(item.getMerchantLogo(), logo);
                } else {
                    ImageUtil.getInstance(getContext()).loadRes(logo, R.drawable.rpay_coupons);
                }

                // The use button opens the payment QR code page for this coupon. The listener is
                // set again on each bind, so a recycled holder acts on its current item.
                use.setOnClickListener((v) -> {
                    Action a = new Action(FragmentFactory.FRAG_PAYMENT_QRCODE, GenericActivity.WHAT_HIDE_TITLE_BAR);
                    a.obj = item;
                    startFragment(a);
                });
            }

            name.setText(item.getName());
            title.setText(item.getActivityName());
            limit.setText(CouponController.getInstance(getContext()).getLimit(item));
            valid.setText(CouponController.getInstance(getContext()).getValid(item));
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The holder's coupon field is updated on every bind, so the delete acts on the coupon
            // currently shown in this row.
            contextMenu.add(getString(R.string.menu_delete)).setOnMenuItemClickListener(item -> {
                deleteCoupon(coupon);
                return true;
            });
        }
    }

}
