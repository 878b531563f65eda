/*
 * Shows one balance transaction. The id arrives in an Action argument, and a loading view fills
 * the wrapper while PaymentController fetches the transaction. On success the inflated layout
 * replaces the loading view and each field is filled; on failure a failed view is shown instead.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceTransaction;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.Utils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_balance_order_detail)
public class BalanceTranDetailFragment extends BaseFragment {
    /**
     * 交易信息
     */
    @ViewInject(R.id.txtOrderId)
    private TextView txtOrderId;
    @ViewInject(R.id.txtInputAmount)
    private TextView txtInputAmount;
    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.txt_time)
    private TextView txtTime;
    @ViewInject(R.id.txtPayMethod)
    private TextView txtPayMethod;
    @ViewInject(R.id.txtBalance)
    private TextView txtBalance;
    @ViewInject(R.id.txtTransactionType)
    private TextView txtTransactionType;
    @ViewInject(R.id.txtRemark)
    private TextView txtRemark;
    @ViewInject(R.id.rlRemark)
    private ViewGroup rlRemark;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held until the fetch succeeds; the wrapper is what the fragment returns.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getWrapper().addView(createLoadingView());
        // The fragment argument must be an Action, and its arg3 is passed on as the transaction
        // id.
        Action action = (Action) getSerializable();
        getOrderInfo(action.arg3);
        return getWrapper();
    }

    private void getOrderInfo(String id) {
        PaymentController.getInstance(getContext()).getOrderInfoBalance(id,
                new IBaseCallback<BalanceTransaction>() {
                    @Override
                    public void onSuccess(BalanceTransaction data) {
                        // Removing the loading view before adding the root leaves the layout as
                        // the wrapper's only child.
                        getWrapper().removeAllViews();
                        getWrapper().addView(mRootView);
                        bindViewData(data);
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        getWrapper().removeAllViews();
                        getWrapper().addView(createFailedView());
                    }
                });
    }

    /**
     * Values from the transaction are set as they come, except the time, which Utils.getDateLong
     * formats from createTime.
     */
    private void bindViewData(BalanceTransaction transaction) {
        txtOrderId.setText(transaction.getId());
        txtInputAmount.setText(transaction.getAmount());
        txtTitle.setText(transaction.getTitle());
        txtTransactionType.setText(transaction.getBalanceAccountMoneyFlow());
        txtPayMethod.setText(transaction.getPayMethod());
        txtTime.setText(Utils.getDateLong(transaction.getCreateTime()));
        txtBalance.setText(transaction.getPostBalance());
        // TextUtils.isEmpty is true for both null and an empty string, so either one hides the
        // whole remark row.
        if (!TextUtils.isEmpty(transaction.getRemark())) {
            txtRemark.setText(transaction.getRemark());
        } else {
            rlRemark.setVisibility(View.GONE);
        }
    }
}
