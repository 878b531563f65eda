/*
 * Looks up an order from a code passed in the Action and hands it to PayFlowDialog. A loading view
 * fills the wrapper while the request runs. On success the wrapper is emptied and the dialog opens
 * with the returned order. On failure a failed view and a toast are shown and the activity is
 * finished. Both callbacks return early once the fragment is detached.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.fragment_confirm_payment)
public class PayConfirmFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The loading view is added before the request starts, so the screen shows progress rather
        // than nothing.
        getWrapper().addView(createLoadingView());
        String orderCode = ((Action) getSerializable()).arg3;
        getOrderInfo(orderCode);

        return mWrapper;
    }

    private void getOrderInfo(final String code) {
        PaymentController.getInstance(getContext()).scanOrderCode(code, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo data) {
                if (getActivity() == null) {
                    return;
                }
                getWrapper().removeAllViews();
                PayFlowDialog dialog = new PayFlowDialog();
                // Passes true, where PayCollectFragment passes false for an order it created
                // itself.
                dialog.setData(getContext(), data, true);
                dialog.show(getActivity().getFragmentManager(), "PayDialogFragment");
            }

            @Override
            public void onFailure(String errCode, String msg) {
                if (getActivity() == null) {
                    return;
                }
                getWrapper().removeAllViews();
                getWrapper().addView(createFailedView());
                UIUtils.showToast(getContext(), msg);
                getActivity().finish();
            }
        });
    }
}
