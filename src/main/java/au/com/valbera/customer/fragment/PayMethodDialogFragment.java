/*
 * Shows the current user's activated payment account items in a dialog and lets the user pick one.
 * onCreateView builds the list with a footer that opens the add-card screen. setListData refills
 * the adapter from UserController on creation and on refresh. Tapping an enabled item clears the
 * selection flag on the account's items, marks the tapped one, reports it through the listener if
 * one is set, and dismisses. Disabled items are drawn with a gray logo and summary-coloured name
 * and ignore taps.
 */
package au.com.valbera.customer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.view.adapter.DataHolder;
import au.com.valbera.customer.view.adapter.GenericAdapter;
import au.com.valbera.customer.view.adapter.ViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint is suppressed because the constructor the app calls takes an Activity, which the dialog uses
 * for its fragment manager, adapter and inflation. The framework recreates the dialog through the
 * empty one; the view then takes the activity the dialog is attached to.
 */
@SuppressLint("ValidFragment")
public class PayMethodDialogFragment extends BaseDialogFragment {

    /**
     * Set by the Activity constructor and replaced in onCreateView by the attached activity;
     * show() relies on the constructor value, since onCreateView has not run when it is called.
     */
    private Activity mActivity;

    /**
     * The account last read by setListData; the click handler resets the selection flags on its
     * items.
     */
    private AccountInfo mAccount;

    private IPayMethodListener mListener;

    /**
     * Null until onCreateView has built the list, which is how refresh tells that there is nothing
     * to update yet.
     */
    private GenericAdapter mAdapter;

    private ListView mListView;

    public PayMethodDialogFragment() {
        super();
    }

    public PayMethodDialogFragment(Activity activity) {
        super();
        this.mActivity = activity;
    }

    public void setResultListener(IPayMethodListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_select_pay_method, container);
        mActivity = getActivity();

        mListView = (ListView) rootView.findViewById(R.id.lvMethods);

        rootView.findViewById(R.id.layoutClose).setOnClickListener(v -> dismiss());

        bindListView();

        return rootView;
    }

    public void show() {
        show(mActivity.getFragmentManager(), "PaymentMethodDialog");
    }

    /**
     * 更新数据
     */
    public void refresh() {
        // Before the view exists there is nothing to refresh; the list built in onCreateView reads
        // the current account anyway.
        if (mAdapter == null) {
            return;
        }

        setListData();
        mAdapter.notifyDataSetChanged();
    }

    private void bindListView() {
        mAdapter = new GenericAdapter(mActivity);
        setListData();

        View footerView = LayoutInflater.from(mActivity).inflate(R.layout.item_card_add_footer, null, false);
        // The footer starts GenericActivity on the card-add fragment with the title bar hidden.
        footerView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(GenericActivity.EXTRA_ACTION, new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
            intent.setClass(mActivity, GenericActivity.class);
            startActivity(intent);
        });

        // The footer is added before setAdapter, the order older platform versions required for
        // footers.
        mListView.addFooterView(footerView);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getAdapter().getItem(position);
            // The footer row is also clickable through this listener; its item is not a
            // DataHolder, so the check skips it.
            if (item instanceof DataHolder) {
                AccountInfo.AccountItem account = (AccountInfo.AccountItem) ((DataHolder) item).getData();
                if (!account.isEnable()) return;

                // Clearing every item first means the previous choice is not left marked next to
                // the new one.
                for (AccountInfo.AccountItem acc : mAccount.getItems()) {
                    acc.isSelected = false;
                }

                account.isSelected = true;

                if (mListener != null) {
                    mListener.onResult(account);
                }

                dismiss();
            }
        });
    }

    private void setListData() {
        // Clearing first keeps refresh from appending duplicate rows.
        mAdapter.clearDataHolders();

        AccountInfo account = UserController.getInstance(mActivity).getUser().getAccount();
        mAccount = account;
        List<AccountInfo.AccountItem> items = account.getActivatedItems();
        // With no activated items the adapter stays empty and only the add-card footer shows.
        if (items == null || items.isEmpty()) {
            return;
        }

        account.getSelectedItem();

        List<DataHolder> list = new ArrayList<>();
        for (AccountInfo.AccountItem item : items) {
            DataHolder holder = new DataHolder(item) {
                @Override
                public View onCreateView(Context context, int position, Object data) {
                    // Builds a new row and caches its four child views in a ViewHolder; bindData
                    // reads them back in the same order: logo, name, description, selection mark.
                    View convertView = LayoutInflater.from(context).inflate(R.layout.item_card_select, null, false);

                    SimpleDraweeView ivLogo = (SimpleDraweeView) convertView.findViewById(R.id
                            .ivLogo);
                    TextView txtName = (TextView) convertView.findViewById(R.id
                            .txtName);
                    TextView txtDesc = (TextView) convertView.findViewById(R.id
                            .txtDesc);
                    ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);

                    convertView.setTag(new ViewHolder(ivLogo, txtName, txtDesc, ivSelect));

                    bindData(mActivity, position, convertView, data);

                    return convertView;
                }

                @Override
                public void onUpdateView(Context context, int position, View convertView, Object data) {
                    bindData(context, position, convertView, data);
                }

                public void bindData(Context context, int position, View convertView, Object data) {
                    AccountInfo.AccountItem item = (AccountInfo.AccountItem) data;
                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    View[] params = holder.getParams();
                    SimpleDraweeView ivLogo = (SimpleDraweeView) params[0];
                    TextView txtName = (TextView) params[1];
                    txtName.setText(item.getName());
                    TextView txtDesc = (TextView) params[2];
                    // An empty description hides its line instead of leaving a blank gap.
                    if (!TextUtils.isEmpty(item.getDesc())) {
                        txtDesc.setText(item.getDesc());
                        txtDesc.setVisibility(View.VISIBLE);
                    } else {
                        txtDesc.setVisibility(View.GONE);
                    }

                    // Disabled items get a gray logo and the summary text colour, matching the
                    // click handler's refusal to select them.
                    if (item.isEnable()) {
                        ImageUtil.getInstance(mActivity).loadImage(item.getLogo(), ivLogo);
                        txtName.setTextColor(getResources().getColor(R.color.generic_name_color));
                    } else {
                        ImageUtil.getInstance(mActivity).loadGrayImage(item.getLogo(), ivLogo);
                        txtName.setTextColor(getResources().getColor(R.color.generic_summary_color));
                    }

                    // The selection mark follows isSelected, which the click handler sets on the
                    // tapped item.
                    params[3].setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
                }

            };
            list.add(holder);
        }
        mAdapter.addDataHolders(list);

    }

    /**
     * Receives the chosen item; only enabled items reach it, and it is called before the dialog
     * dismisses.
     */
    public interface IPayMethodListener {

        void onResult(AccountInfo.AccountItem account);

    }
}
