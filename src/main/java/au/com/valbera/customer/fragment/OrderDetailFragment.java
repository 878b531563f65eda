/*
 * Shows one order's details after loading them from PaymentController. onCreateView returns the
 * wrapper with a loading view inside and starts the request using the link from the passed Action.
 * The callback then replaces the wrapper's content with either the inflated layout, filled in by
 * bindViewData, or a failure view. The amount, surcharge, discount and remark rows are hidden when
 * their value is empty, and a default logo is used for transfer orders that have no merchant logo.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_order_detail)
public class OrderDetailFragment extends BaseFragment {
    /**
     * Holds the inflated layout until the order arrives; it is added to the wrapper only on
     * success.
     */
    private View mRootView;
    @ViewInject(R.id.txtOrderId)
    private TextView txtOrderId;
    @ViewInject(R.id.txtPayAmount)
    private TextView txtPayAmount;
    @ViewInject(R.id.txtInputAmount)
    private TextView txtInputAmount;
    @ViewInject(R.id.txtSurcharge)
    private TextView txtSurcharge;
    @ViewInject(R.id.txtDiscountPlatform)
    private TextView txtDiscountPlatform;
    @ViewInject(R.id.txtDiscountMch)
    private TextView txtDiscountMch;
    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.txtPayMethod)
    private TextView txtPayMethod;
    @ViewInject(R.id.txtRemark)
    private TextView txtRemark;
    @ViewInject(R.id.txtStatus)
    private TextView txtStatus;
    @ViewInject(R.id.txtOrderTime)
    private TextView txtOrderTime;
    @ViewInject(R.id.ivMerchantLogo)
    private SimpleDraweeView ivMerchantLogo;

    //region hide items
    @ViewInject(R.id.rlInputAmount)
    private ViewGroup rlInputAmount;
    @ViewInject(R.id.rlSurcharge)
    private ViewGroup rlSurcharge;
    @ViewInject(R.id.rlDiscountPlatform)
    private ViewGroup rlDiscountPlatform;
    @ViewInject(R.id.rlDiscountMch)
    private ViewGroup rlDiscountMch;
    @ViewInject(R.id.rlRemark)
    private ViewGroup rlRemark;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout inflated by the base class is kept back rather than returned, so the wrapper
        // can show a loading view first.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getWrapper().addView(createLoadingView());
        // The order link is taken from arg3 of the Action passed to this fragment.
        Action action = (Action) getSerializable();
        getOrderInfo(action.arg3);
        return getWrapper();
    }

    private void getOrderInfo(String orderLink) {
        // Both callbacks clear the wrapper before adding a view, so it ends up holding exactly one
        // child: the layout or the failure view.
        PaymentController.getInstance(getContext()).getOrderInfo(orderLink, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo data) {
                getWrapper().removeAllViews();
                getWrapper().addView(mRootView);
                bindViewData(data);
            }

            @Override
            public void onFailure(String code, String message) {
                getWrapper().removeAllViews();
                getWrapper().addView(createFailedView());
            }
        });
    }

    private void bindViewData(OrderInfo data) {
        txtOrderId.setText(data.getOrder_id());
        txtPayAmount.setText(data.getPay_amount());

        // TextUtils.isEmpty treats null and "" alike, so either value hides the whole row, label
        // included.
        if (!TextUtils.isEmpty(data.getAmount())) {
            txtInputAmount.setText(data.getAmount());
        } else {
            rlInputAmount.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getSurcharge_amount())) {
            txtSurcharge.setText(data.getSurcharge_amount());
        } else {
            rlSurcharge.setVisibility(View.GONE);
        }

        // The discount rows are also set VISIBLE when a value is present, and their text is
        // cleared when hidden, so each of them depends only on this order's value.
        if (!TextUtils.isEmpty(data.getPlatform_discount_amount())) {
            rlDiscountPlatform.setVisibility(View.VISIBLE);
            txtDiscountPlatform.setText(data.getPlatform_discount_amount());
        } else {
            rlDiscountPlatform.setVisibility(View.GONE);
            txtDiscountPlatform.setText("");
        }

        if (!TextUtils.isEmpty(data.getMerchant_discount_amount())) {
            rlDiscountMch.setVisibility(View.VISIBLE);
            txtDiscountMch.setText(data.getMerchant_discount_amount());
        } else {
            rlDiscountMch.setVisibility(View.GONE);
            txtDiscountMch.setText("");
        }

        txtTitle.setText(data.getTitle());
        txtPayMethod.setText(data.getPay_type());

        if (!TextUtils.isEmpty(data.getRemark())) {
            txtRemark.setText(data.getRemark());
        } else {
            rlRemark.setVisibility(View.GONE);
        }

        txtStatus.setText(data.getStatusStr());
        // create_time is converted by Utils.getDateLong before it is shown.
        txtOrderTime.setText(Utils.getDateLong(data.getCreate_time()));
        // A non-empty logo URL is loaded as a circular image. Without one, the default profile
        // image is set only when getStatus equals the toString of TRANSFER_FAIL, TRANSFER_SUCCESS
        // or TRANSFERRING; for other statuses the view keeps what the layout gives it.
        if (!TextUtils.isEmpty(data.getMerchant_logo())) {
            ImageUtil.getInstance(getContext()).loadCircleDraweeImage(data.getMerchant_logo(), ivMerchantLogo);
        } else {
            String failed = Const.OrderStatus.TRANSFER_FAIL.toString();
            String success = Const.OrderStatus.TRANSFER_SUCCESS.toString();
            String transfering = Const.OrderStatus.TRANSFERRING.toString();
            if (failed.equals(data.getStatus())
                    || success.equals(data.getStatus())
                    || transfering.equals(data.getStatus())) {
                ImageUtil.getInstance(getContext()).loadRes(ivMerchantLogo, R.drawable.user_profile_default);
            }
        }
    }
}
