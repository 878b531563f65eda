/*
 * Lists claimable coupons page by page from a data URL carried in the fragment's Action, with
 * pull-to-refresh and load-more. refreshList(true) resets paging, loads the first page and swaps
 * the wrapper from the loading view to the list or empty view; refreshList(false) appends the page
 * at the stored next link. mNextPageUrl is the paging state shared by both listeners. Each row's
 * claim button follows the coupon's finished and receivable flags. Claiming calls the coupon's
 * receive link, updates that row from the response, posts WHAT_COUPONS_GOT on EventBus and offers
 * to go and use the coupon.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponDetail;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.bean.CouponList;
import au.com.valbera.customer.controller.CouponController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_coupons_center_list)
public class MyCouponsCenterFragment extends BaseFragment {
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;
    @ViewInject(R.id.srCoupons)
    private SmartRefreshLayout srCoupons;

    /**
     * Base URL of the coupon list, read from the Action's arg3 in onCreateView.
     */
    private String mDataUrl;
    /**
     * Next-page link from the last successful response; reset on refresh, and an empty value means
     * there are no more pages.
     */
    private String mNextPageUrl;
    private View mRootView;

    GenericRecycleAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), toolbar);

        toolbar.setNavigationOnClickListener(v -> getActivity().finish());

        // getSerializable must return an Action here, otherwise this cast throws.
        mDataUrl = ((Action) getSerializable()).arg3;

        getWrapper().addView(createLoadingView());
        initRecycleView();
        // The first load runs in refresh mode, so its success swaps the loading view for
        // mRootView.
        refreshList(true);

        return getWrapper();
    }

    /**
     * Shows a progress dialog around the claim request, which uses the coupon's own receive link.
     * The dialog is closed on both success and failure.
     */
    private void receive(CouponInfo couponInfo) {
        showProgressDialog();

        String url = couponInfo.getLink("receive");
        CouponController.getInstance(getContext()).receive(url, new IBaseCallback<CouponDetail>() {
            @Override
            public void onSuccess(CouponDetail result) {
                closeProgressDialog();
                UIUtils.showSystemDialog(getContext(),
                        R.string.dialog_title_tip,
                        getString(R.string.my_coupons_received),
                        R.string.my_coupons_use_now,
                        (dialog, which) -> {
                            // 进入详情界面，去使用这个券
                            Action action = new Action(FragmentFactory.FRAG_PAYMENT_QRCODE, GenericActivity.WHAT_HIDE_TITLE_BAR);
                            // The claimed coupon number is copied onto the returned coupon before
                            // that coupon is handed to the payment QR code screen.
                            result.getCoupon().setCouponNumber(result.getCouponNumber());
                            action.obj = result.getCoupon();
                            startFragment(action);
                });

                // 发送已领取优惠券的事件
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_COUPONS_GOT));
                // The tapped row's coupon takes the new flags from the response, and the whole
                // adapter is redrawn so the row's button changes state.
                couponInfo.setEnableReceive(result.getCoupon().isEnableReceive());
                couponInfo.setHaveFinished(result.getCoupon().isHaveFinished());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String code, String message) {
                closeProgressDialog();
                // On failure the coupon and row stay unchanged; only the server message is shown.
                UIUtils.showToast(getContext(), message);
            }
        });
    }

    private void initRecycleView() {
        // Both listeners share refreshList and differ only in the refresh flag.
        srCoupons.setOnRefreshListener((RefreshLayout refreshLayout) -> onRefresh());
        srCoupons.setOnLoadMoreListener((RefreshLayout refreshLayout) -> onLoadMore());

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GenericRecycleAdapter<CouponInfo>(getContext()) {
            @Override
            public GenericViewHolder<CouponInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MyCouponsCenterFragment.this.getContext()).
                        inflate(R.layout.list_item_coupon_center, parent, false);
                return new MyCouponViewHolder(view);
            }
        };
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Closes whichever indicator started the request. noMore can only switch the no-more flag on;
     * this method never clears it.
     */
    private void setLoadState(boolean refresh, boolean noMore) {
        if (refresh) {
            srCoupons.finishRefresh();
        } else {
            srCoupons.finishLoadMore();
        }
        if (noMore) {
            srCoupons.setNoMoreData(true);
        }
    }

    private void refreshList(boolean refresh) {
        if (refresh) {
            // A refresh restarts paging from the first page and forgets the previous next link.
            mNextPageUrl = "";
        }
        CouponController.getInstance(getContext()).getCouponCenter(mDataUrl, mNextPageUrl, new IBaseCallback<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
                // For example, a response with no "next" link gives an empty or null value here,
                // so noMore is true and load-more is marked finished.
                mNextPageUrl = result.getLink("next");
                boolean noMore = TextUtils.isEmpty(mNextPageUrl);
                if (refresh) {
                    mWrapper.removeAllViews();
                    mWrapper.addView(mRootView);
                    mAdapter.clearItems();
                    // An empty first page shows layoutEmpty and returns early, before addItems.
                    if (result.getItems() == null || result.getItems().isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        setLoadState(refresh, noMore);
                        return;
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
                // On load-more the new items are appended after the existing rows, without
                // clearing.
                mAdapter.addItems(result.getItems());
                mAdapter.notifyDataSetChanged();
                setLoadState(refresh, noMore);
            }

            @Override
            public void onFailure(String code, String message) {
                // Failures never mark no-more, so the user can try the same page again.
                setLoadState(refresh, false);

                // 如果是翻页错误，就使用toast提示就可以了
                if(!refresh){
                    // A failed later page keeps the rows already shown and only shows a toast.
                    UIUtils.showToast(getContext(), message);
                } else {
                    // 如果是第一次，啥也没有，就显示失败页面吧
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

    public class MyCouponViewHolder extends GenericViewHolder<CouponInfo> {
        SimpleDraweeView logo;
        TextView name;
        TextView title;
        TextView limit;
        TextView valid;
        Button get;

        public MyCouponViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txtCouponName);
            title = itemView.findViewById(R.id.txtCouponTitle);
            limit = itemView.findViewById(R.id.txtCouponLimit);
            valid = itemView.findViewById(R.id.txtCouponValid);
            logo = itemView.findViewById(R.id.ivCouponLogo);
            get = itemView.findViewById(R.id.btnGet);
        }

        @Override
        public void bindHolder(CouponInfo result) {
            // 绑定数据
            name.setText(result.getName());
            title.setText(result.getActivityName());

            // The limit and validity texts are both built by CouponController from the coupon.
            limit.setText(CouponController.getInstance(MyCouponsCenterFragment.this.getContext()).getLimit(result));
            valid.setText(CouponController.getInstance(MyCouponsCenterFragment.this.getContext()).getValid(result));

            // Uses the merchant logo when present, otherwise the bundled coupon drawable.
            if (!TextUtils.isEmpty(result.getMerchantLogo())) {
                ImageUtil.getInstance(MyCouponsCenterFragment.this.getContext()).loadImage(result.getMerchantLogo(), logo);
            } else {
                ImageUtil.getInstance(MyCouponsCenterFragment.this.getContext()).loadRes(logo, R.drawable.rpay_coupons);
            }

            // 优惠券有三种状态，已达上限，已经领取，未达上限，默认未达上限
            if(result.isHaveFinished()){
                // haveFinished is checked first: a finished coupon shows the finished label and a
                // disabled button, whatever enableReceive says.
                get.setText(R.string.my_coupons_got_finished);
                get.setBackgroundResource(R.drawable.btn_disabled_solid);
                get.setEnabled(false);
            } else {
                // A coupon that is not finished but also not receivable shows the received label
                // and a disabled button.
                if(!result.isEnableReceive()){
                    get.setText(R.string.my_coupons_got_received);
                    get.setBackgroundResource(R.drawable.btn_disabled_theme_light);
                    get.setEnabled(false);
                } else {
                    get.setText(R.string.my_coupons_get_it);
                    get.setBackgroundResource(R.drawable.btn_theme_bg);
                    get.setEnabled(true);
                    // 绑定领取优惠券的事件
                    get.setOnClickListener((view) -> {
                        // Claims the coupon bound to this row. Only this branch enables the
                        // button; in the disabled branches a listener from an earlier bind may
                        // remain, but a disabled button does not deliver clicks.
                        receive(result);
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only calls the base; unlike the bank card list, this fragment never registers with
        // EventBus.
        super.onDestroy();
    }
}
