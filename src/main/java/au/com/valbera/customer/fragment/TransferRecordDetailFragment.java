/*
 * Shows the details of one transfer record. The record is rebuilt from JSON passed in the opening
 * Action's arg3, which the records list writes with Gson from the tapped TransferInfo.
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
import au.com.valbera.customer.bean.TransferInfo;
import au.com.valbera.customer.util.Utils;

import com.google.gson.GsonBuilder;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transfer_record_detail)
public class TransferRecordDetailFragment extends BaseFragment {

    private View mRootView;
    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.txtInputAmount)
    private TextView txtInputAmount;
    @ViewInject(R.id.txtTransactionType)
    private TextView txtTransactionType;
    @ViewInject(R.id.txtPayMethod)
    private TextView txtPayMethod;
    @ViewInject(R.id.txt_time)
    private TextView txtTime;
    @ViewInject(R.id.txtOrderId)
    private TextView txtOrderId;
    @ViewInject(R.id.rlRemark)
    private ViewGroup rlRemark; // 备注区域
    @ViewInject(R.id.txtRemark)
    private TextView txtRemark; // 备注区域 内容

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Data is bound only after super.onCreateView has built the layout that the annotated
        // fields refer to.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        Action action = (Action) getSerializable();
        // restore transfer info
        TransferInfo transferInfo = new GsonBuilder().create().fromJson(action.arg3, TransferInfo.class);
        bindViewData(transferInfo);
        return mRootView;
    }

    /**
     * Copies the record's fields into the views. Order ID, amount, subject and money flow are
     * shown as given, and the creation time is formatted with Utils.getDateLong.
     */
    private void bindViewData(TransferInfo transferInfo) {
        // transaction id
        txtOrderId.setText(transferInfo.getOrderId());
        // amount
        txtInputAmount.setText(transferInfo.getAmount());
        // title
        txtTitle.setText(transferInfo.getSubject());
        // transaction type
        txtTransactionType.setText(transferInfo.getMoneyFlow());
        // pay type
        txtPayMethod.setText(R.string.rpay_plus);
        // transfer time
        txtTime.setText(Utils.getDateLong(transferInfo.getCreateTime()));
        // note
        if (!TextUtils.isEmpty(transferInfo.getRemark())) {
            txtRemark.setText(transferInfo.getRemark());
        } else rlRemark.setVisibility(View.GONE);

    }
}
