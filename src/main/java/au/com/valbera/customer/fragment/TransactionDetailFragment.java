/*
 * Shows the details of one order. The screen starts with a loading view, fetches the order from
 * the link carried in the fragment's Action, then swaps in the inflated layout and fills it, or
 * shows a failure view if the fetch fails. The inflated layout is held in mRootView and added to
 * the wrapper only once data arrives, so the loading, content and failure views occupy the wrapper
 * one at a time. Binding also posts a balance-changed event on the default EventBus for the
 * success statuses.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transaction_detail)
public class TransactionDetailFragment extends BaseFragment {

    @ViewInject(R.id.txtStatus)
    private TextView txtStatus;

    @ViewInject(R.id.ivMerchantLogo)
    private SimpleDraweeView ivMerchantLogo;

    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;

    @ViewInject(R.id.txtInputAmount)
    private TextView txtInputAmount;

    @ViewInject(R.id.txtDiscountPlatform)
    private TextView txtDiscountPlatform;

    @ViewInject(R.id.txtDiscountMch)
    private TextView txtDiscountMch;

    @ViewInject(R.id.txtSurcharge)
    private TextView txtSurcharge;

    @ViewInject(R.id.txtPayAmount)
    private TextView txtPayAmount;

    @ViewInject(R.id.txtPayMethod)
    private TextView txtPayMethod;

    @ViewInject(R.id.txtOrderId)
    private TextView txtOrderId;

    @ViewInject(R.id.ivStatus)
    private ImageView ivStatus;

    @ViewInject(R.id.txtRemark)
    private TextView txtRemark;

    @ViewInject(R.id.rlRemark)
    private ViewGroup rlRemark;

    @ViewInject(R.id.rlInputAmount)
    private ViewGroup rlInputAmount;

    @ViewInject(R.id.rlDiscountPlatform)
    private ViewGroup rlDiscountPlatform;

    @ViewInject(R.id.rlDiscountMch)
    private ViewGroup rlDiscountMch;

    @ViewInject(R.id.rlSurcharge)
    private ViewGroup rlSurcharge;


    /**
     * Content view inflated by the base class. It stays out of the wrapper until the order loads,
     * and it is added back on success.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // At first the wrapper holds only the loading view; the content returned by the base class
        // is not attached yet.
        getWrapper().addView(createLoadingView());

        // The caller must pass an Action as the serializable argument; its arg3 holds the order
        // link given to getOrderInfo.
        Action action = (Action) getSerializable();

        getOrderInfo(action.arg3);

        return getWrapper();
    }

    private void getOrderInfo(String link) {
        // Each callback clears the wrapper before adding one child, so the loading view is removed
        // whichever way the request ends.
        PaymentController.getInstance(getContext()).getOrderInfo(link, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo orderDetailBean) {
                getWrapper().removeAllViews();
                getWrapper().addView(mRootView);
                bindViewData(orderDetailBean);
            }

            @Override
            public void onFailure(String errorCode, String message) {
                getWrapper().removeAllViews();
                // A failed fetch leaves the content hidden, and nothing here retries it.
                getWrapper().addView(createFailedView());
            }
        });
    }

    private void bindViewData(OrderInfo info) {
        String successStatus = Const.OrderStatus.SUCCESS.toString();
        String transferSuccessStatus = Const.OrderStatus.TRANSFER_SUCCESS.toString();
        String refundSuccessStatus = Const.OrderStatus.REFUND_SUCCESS.toString();

        // Only the three success statuses post WHAT_USER_BALANCE_CHANGED. Any other status posts nothing.
        if (successStatus.equals(info.getStatus()) || transferSuccessStatus.equals(info.getStatus()) || refundSuccessStatus.equals(info.getStatus())) {
            EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_BALANCE_CHANGED));
        }

        // Status icon and status text both come from the OrderInfo, so this class does not map
        // statuses to resources.
        ivStatus.setImageResource(info.getStatusIcon());

        txtOrderId.setText(info.getOrder_id());

        txtPayAmount.setText(info.getPay_amount());

        // These optional values hide their whole row when the string is empty or null, instead of
        // showing a blank value.
        if (TextUtils.isEmpty(info.getAmount())) {
            rlInputAmount.setVisibility(View.GONE);
        } else {
            txtInputAmount.setText(info.getAmount());
        }

        if (TextUtils.isEmpty(info.getSurcharge_amount())) {
            rlSurcharge.setVisibility(View.GONE);
        } else {
            txtSurcharge.setText(info.getSurcharge_amount());
        }

        // The discount rows set visibility both ways and clear their text when empty, so they end
        // in a defined state whatever was shown before.
        if (TextUtils.isEmpty(info.getPlatform_discount_amount())) {
            rlDiscountPlatform.setVisibility(View.GONE);
            txtDiscountPlatform.setText("");
        } else {
            rlDiscountPlatform.setVisibility(View.VISIBLE);
            txtDiscountPlatform.setText(info.getPlatform_discount_amount());
        }

        if (TextUtils.isEmpty(info.getMerchant_discount_amount())) {
            rlDiscountMch.setVisibility(View.GONE);
            txtDiscountMch.setText("");
        } else {
            rlDiscountMch.setVisibility(View.VISIBLE);
            txtDiscountMch.setText(info.getMerchant_discount_amount());
        }

        txtTitle.setText(info.getTitle());
        txtPayMethod.setText(info.getPay_type());

        if (TextUtils.isEmpty(info.getRemark())) {
            rlRemark.setVisibility(View.GONE);
        } else {
            txtRemark.setText(info.getRemark());
        }

        txtStatus.setText(info.getStatusStr());

        // A logo URL is loaded as a circle image. Without one, only the transfer statuses (failed,
        // succeeded, in progress) get the default profile image; any other status leaves the view
        // as it is.
        if (!TextUtils.isEmpty(info.getMerchant_logo())) {
            ImageUtil.getInstance(getContext()).loadCircleDraweeImage(info.getMerchant_logo(), ivMerchantLogo);
        } else {
            String failStatus = Const.OrderStatus.TRANSFER_FAIL.toString();
            String transferingStatus = Const.OrderStatus.TRANSFERRING.toString();

            if (failStatus.equals(info.getStatus()) || transferSuccessStatus.equals(info.getStatus()) || transferingStatus.equals(info.getStatus())) {
                ImageUtil.getInstance(getContext()).loadRes(ivMerchantLogo, R.drawable.user_profile_default);
            }
        }
    }
}
