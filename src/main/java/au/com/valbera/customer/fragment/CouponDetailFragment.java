/*
 * Displays a single coupon: merchant, name, expiry, HTML remark, usage limits and status. It also
 * shows either a use button or, for exchange coupons, a bar code. Data comes first from the
 * CouponInfo in the Action, then from a detail request whose coupon replaces it, and
 * showCouponInfo redraws everything from the current fields each time. The fragment registers with
 * the default EventBus when its view is created and unregisters in onDestroy, so a paid event can
 * redraw it as used. The use button opens the payment QR code page with the current coupon.
 */
package au.com.valbera.customer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponDetail;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.controller.CouponController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.ShareUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyToolbar;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;
import au.com.valbera.zxing.encode.EncodingHandler;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows one coupon passed in Action.obj. The coupon is rendered once at once, then again with the
 * detail fetched from its href. An EventBus event with what WHAT_COUPONS_PAID switches the page to
 * the used state.
 */
@ContentView(R.layout.fragment_coupon_detail)
public class CouponDetailFragment extends BaseFragment {

    @ViewInject(R.id.rlTool)
    private MyToolbar rlTool;

    @ViewInject(R.id.txtMchName)
    private TextView txtMchName;
    @ViewInject(R.id.txtCouponName)
    private TextView txtCouponName;
    @ViewInject(R.id.txtCouponTitle)
    private TextView txtCouponTitle;
    @ViewInject(R.id.txtExpiryDate)
    private TextView txtExpiryDate;
    @ViewInject(R.id.txtDesc)
    private TextView txtDesc;
    @ViewInject(R.id.ivCouponLogo)
    private SimpleDraweeView ivCouponLogo;
    @ViewInject(R.id.rvUseLimits)
    private RecyclerView rvUseLimits;
    @ViewInject(R.id.ivCouponStatus)
    private ImageView ivCouponStatus;

    @ViewInject(R.id.btnUse)
    private Button btnUse;

    // bar code layout
    @ViewInject(R.id.layoutBarCode)
    private ViewGroup layoutBarCode;
    @ViewInject(R.id.txtCouponCode)
    private TextView txtCouponCode;
    @ViewInject(R.id.ivBarCode)
    private ImageView ivBarCode;

    private CouponInfo mCouponInfo;
    /**
     * Null until the detail request succeeds; only this object supplies the share link.
     */
    private CouponDetail mCouponDetail;
    /**
     * Ordinal of Const.CouponStatus, read from Action arg0 and later set to used by the paid
     * event. It decides the status badge and whether the button is enabled.
     */
    private int mCouponStatus;
    private GenericRecycleAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarUtil.darkMode(this.getActivity(), false);
        StatusBarUtil.setMargin(this.getContext(), rlTool);
        EventBus.getDefault().register(this);

        rlTool.setTransparent();

        rvUseLimits.setItemAnimator(new DefaultItemAnimator());
        rvUseLimits.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // The adapter only needs a view-holder factory; each item is one condition string bound by
        // MyConditionViewHolder.
        mAdapter = new GenericRecycleAdapter<String>(getContext()) {
            @Override
            public GenericViewHolder<String> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(CouponDetailFragment.this.getContext()).inflate(R.layout.list_item_coupon_condition, parent, false);
                return new MyConditionViewHolder(view);
            }
        };

        rvUseLimits.setAdapter(mAdapter);

        // action
        Action action = (Action) getSerializable();
        mCouponStatus = action.arg0;
        mCouponInfo = (CouponInfo) action.obj;

        // If the detail request fails, only the progress dialog is closed, so this first rendering
        // from the Action stays on screen.
        showCouponInfo();

        getCouponInfo();
    }

    private void getCouponInfo() {
        showProgressDialog();
        CouponController.getInstance(this.getContext()).getCouponInfo(mCouponInfo.getHref(), new IBaseCallback<CouponDetail>() {
            @Override
            public void onSuccess(CouponDetail response) {
                closeProgressDialog();

                // showCouponInfo reads the coupon number and activity name only from mCouponInfo,
                // which is why they are copied over from the detail below.
                mCouponInfo = response.getCoupon();
                mCouponDetail = response;

                // add coupon number and activity name to coupon info
                mCouponInfo.setCouponNumber(mCouponDetail.getCouponNumber());
                mCouponInfo.setActivityName(mCouponDetail.getActivityName());

                showCouponInfo();
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                closeProgressDialog();
            }
        });
    }

    private void showCouponInfo() {
        if (mCouponInfo == null) {
            return;
        }

        // An empty merchant name leaves whatever text the view already had rather than clearing
        // it.
        if (!TextUtils.isEmpty(mCouponInfo.getMerchantName())) {
            txtMchName.setText(mCouponInfo.getMerchantName());
        }

        txtCouponName.setText(mCouponInfo.getName());
        txtCouponTitle.setText(mCouponInfo.getActivityName());
        txtExpiryDate.setText(CouponController.getInstance(getContext()).getValid(mCouponInfo));

        txtDesc.setText(Html.fromHtml(mCouponInfo.getRemark()));

        // Without a merchant logo URL the bundled coupon drawable is shown instead.
        if (TextUtils.isEmpty(mCouponInfo.getMerchantLogo())) {
            ImageUtil.getInstance(getContext()).loadRes(ivCouponLogo, R.drawable.rpay_coupons);
        } else {
            ImageUtil.getInstance(getContext()).loadImage(mCouponInfo.getMerchantLogo(), ivCouponLogo);
        }

        // Used and expired coupons both get a status badge and a grey, disabled button, while any
        // other status hides the badge and enables the themed button. For example, after the paid
        // event sets the status to used, the first branch matches and the button turns grey.
        if (mCouponStatus == Const.CouponStatus.used.ordinal()) {
            ivCouponStatus.setVisibility(View.VISIBLE);
            ivCouponStatus.setImageResource(R.drawable.coupon_used);

            btnUse.setTextColor(getResources().getColor(R.color.generic_summary_color));
            btnUse.setBackgroundResource(R.drawable.gray_border_radius_nm);
            btnUse.setEnabled(false);
        } else if (mCouponStatus == Const.CouponStatus.expired.ordinal()) {
            ivCouponStatus.setVisibility(View.VISIBLE);
            ivCouponStatus.setImageResource(R.drawable.coupon_expired);

            btnUse.setTextColor(getResources().getColor(R.color.generic_summary_color));
            btnUse.setBackgroundResource(R.drawable.gray_border_radius_nm);
            btnUse.setEnabled(false);

        } else {
            ivCouponStatus.setVisibility(View.GONE);

            btnUse.setTextColor(getResources().getColor(R.color.theme_color));
            btnUse.setBackgroundResource(R.drawable.btn_ripple_bg);
            btnUse.setEnabled(true);
        }

        String shareLink = "";
        // On the first rendering mCouponDetail is still null, so the share command stays hidden
        // until the detail arrives carrying a share link.
        if (mCouponDetail != null) {
            shareLink = mCouponDetail.getLink("share");
        }

        if (!TextUtils.isEmpty(shareLink)) {
            rlTool.hideCmd(false);
            rlTool.setImgRes(R.drawable.share);
            // Copied into an effectively final local so the lambda can capture it.
            String finalShareLink = shareLink;
            rlTool.setCmdListener(view -> {
                String content = Utils.format(getString(R.string.my_coupons_share), mCouponInfo.getName(), finalShareLink);
                ShareUtil.shareApp(getContext(), content);
            });
        } else {
            rlTool.hideCmd(true);
        }

        // show usage
        if (null != mCouponInfo.getConditionDes() && mCouponInfo.getConditionDes().size() > 0) {
            mAdapter.clearItems();
            mAdapter.addItems(mCouponInfo.getConditionDes());
            mAdapter.notifyDataSetChanged();
        } else {
            String conditionDes = CouponController.getInstance(getContext()).getLimit(mCouponInfo);
            List<String> descs = new ArrayList<>();
            descs.add(conditionDes);

            mAdapter.clearItems();
            mAdapter.addItems(descs);
        }

        // Exchange coupons are redeemed by showing a code, so the use button is hidden. The coupon
        // number is shown both as text and as a bar code sized from the small bar code dimensions.
        if (mCouponInfo.getCouponType() == Const.CouponType.exchange.ordinal()) {
            btnUse.setVisibility(View.GONE);
            layoutBarCode.setVisibility(View.VISIBLE);

            txtCouponCode.setText(mCouponInfo.getCouponNumber());

            int BAR_CODE_WIDTH = getResources().getDimensionPixelSize(R.dimen.bar_code_width_s);
            int BAR_CODE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.bar_code_height_s);

            Bitmap bitmap = EncodingHandler.createBarCode(mCouponInfo.getCouponNumber(), BAR_CODE_WIDTH, BAR_CODE_HEIGHT);
            ivBarCode.setImageBitmap(bitmap);

        } else {
            btnUse.setVisibility(View.VISIBLE);
            layoutBarCode.setVisibility(View.GONE);
        }
    }

    @Event(R.id.btnUse)
    private void useCoupon(View view) {

        Action action = new Action(FragmentFactory.FRAG_PAYMENT_QRCODE, GenericActivity.WHAT_HIDE_TITLE_BAR);
        // The current CouponInfo is passed to the payment page, including the detail fields once
        // they have loaded.
        action.obj = mCouponInfo;
        startFragment(action);
    }

    // coupon use event
    public void onEventMainThread(Object e) {
        if (e instanceof BaseEvent) {
            if (((BaseEvent) e).what == EventType.WHAT_COUPONS_PAID) {
                mCouponStatus = Const.CouponStatus.used.ordinal();
                showCouponInfo();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onViewCreated, so the bus stops delivering events to
        // this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Row holder for one usage-condition line in list_item_coupon_condition.
     */
    public class MyConditionViewHolder extends GenericViewHolder<String> {
        TextView content;

        public MyConditionViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.txtContent);
        }

        @Override
        public void bindHolder(String item) {
            content.setText(item);
        }
    }
}
