/*
 * Shows the user's payable account items in a drag-to-reorder list and saves the new order when
 * the user leaves the screen. onCreateView builds the list from the cached account and also asks
 * UserController for account info; when that succeeds, the list is rebuilt from the cached
 * account. The adapter reads and swaps the fragment's mPayableItems in place, and each swap sets
 * hasExchange. onBack checks that flag and, if it is set, sends the list in its current order
 * through setPayPriorities instead of going back normally.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.controller.AccountSettingController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.ViewUtil;
import au.com.valbera.customer.view.DragListView;

import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_settings_payment_order)
public class PaymentPriorityFragment extends BaseFragment {

    @ViewInject(R.id.draglist)
    private DragListView draglist;

    /**
     * Recreated on every initList call that finds items, replacing any adapter already bound to
     * draglist.
     */
    private PayableItemAdapter mAdapter;

    private AccountInfo mAccount;

    private View mRootView;

    /**
     * Only ever set to true, by PayableItemAdapter.exchange; once true, every back press goes
     * through setPayPriorities.
     */
    private boolean hasExchange;

    /**
     * The same list reference is swapped by the adapter and sent by setPayPriorities, so its
     * element order is the priority order submitted.
     */
    private List<AccountInfo.AccountItem> mPayableItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        refreshAccountInfo(false);

        mAccount = UserController.getInstance(getContext()).getUser().getAccount();

        initList();
        return mRootView;
    }


    /**
     * The fetch flag is passed straight to getAccountInfo. A failure is ignored, and the list
     * keeps whatever it was showing.
     */
    public void refreshAccountInfo(boolean fetch) {

        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo response) {
                mAccount = UserController.getInstance(getContext()).getUser().getAccount();
                initList();
            }

            @Override
            public void onFailure(String errorCode, String err) {

            }
        }, fetch);
    }

    public void initList() {

        mPayableItems = mAccount.getPayableItems();

        // With no items, no adapter or drag listener is installed, so the list stays as it was
        // (empty on the first call).
        if (mPayableItems == null || mPayableItems.isEmpty()) return;

        mAdapter = new PayableItemAdapter(getContext());

        draglist.setAdapter(mAdapter);
        // A new listener replaces the old one each time initList runs.
        draglist.setDragItemListener(new DragListView.SimpleAnimationDragItemListener() {
            // Holds the row's own selection state from beforeDrawingCache until afterDrawingCache
            // restores it.
            private boolean mIsSelected;
            private Rect mFrame = new Rect();

            // Dragging may only start from the move handle of a row
            @Override
            public boolean canDrag(View itemView, int x, int y) {

                View moveView = itemView.findViewById(R.id.dl_plugin_move);
                if (moveView == null || moveView.getVisibility() != View.VISIBLE)
                    return false;

                // Touch coordinates arrive relative to the list; subtracting the row's offset puts
                // them in the row's space, where the handle's hit rect lives. Example: a touch at
                // (300, 460) on a row whose top is 400 is tested as (300, 60).
                x -= ViewUtil.getX(itemView);
                y -= ViewUtil.getY(itemView);

                // mFrame is reused across touches rather than allocated per call.
                moveView.getHitRect(mFrame);
                if (mFrame.contains(x, y)) {
                    return true;
                }
                return false;
            }

            @Override
            public void beforeDrawingCache(View itemView) {
                // The drag image is captured with the row and its handle drawn as selected; the
                // row's prior state is saved here so it can be put back.
                mIsSelected = itemView.isSelected();
                View moveView = itemView.findViewById(R.id.dl_plugin_move);
                itemView.setSelected(true);
                if (moveView != null) {
                    moveView.setSelected(true);
                }
            }

            @Override
            public Bitmap afterDrawingCache(View itemView, Bitmap bitmap) {
                // The row gets its saved state back, but the handle is always cleared to
                // unselected rather than restored.
                itemView.setSelected(mIsSelected);
                View moveView = itemView.findViewById(R.id.dl_plugin_move);
                if (moveView != null) {
                    moveView.setSelected(false);
                }
                return bitmap;
            }

            @Override
            public boolean canExchange(int targetposition, int startposition) {
                // Arguments go in as (target, start) to exchange(drag, drop). Collections.swap is
                // symmetric, so the order makes no difference. Returning false tells the list that
                // no move happened.
                return mAdapter.exchange(targetposition, startposition);
            }
        });
    }

    @Override
    public boolean onBack() {

        // Returning true consumes the back press; the activity is then closed by setPayPriorities'
        // callbacks or by the retry dialog.
        if (hasExchange) {
            setPayPriorities();
            return true;
        }

        return super.onBack();
    }

    public void setPayPriorities() {
        showProgressDialog();
        // On success, account info is fetched again with fetch true, and the activity finishes
        // whether that fetch succeeds or fails. On failure, the progress dialog closes and a retry
        // dialog shows the server's message.
        AccountSettingController.getInstance(getContext()).setPayPriorities(mPayableItems, new IBaseCallback<String>() {
            @Override
            public void onSuccess(String response) {

                UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
                    @Override
                    public void onSuccess(AccountInfo response) {
                        closeProgressDialog();
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(String errorCode, String err) {
                        closeProgressDialog();
                        getActivity().finish();
                    }
                }, true);
            }

            @Override
            public void onFailure(String errorCode, String err) {
                closeProgressDialog();
                showSystemDialog(err);
            }
        });
    }

    public void showSystemDialog(String err) {

        // One button calls setPayPriorities again; the other finishes the activity without another
        // attempt.
        UIUtils.showSystemDialog(getContext(),
                R.string.dialog_title_tip,
                err, R.string.dialog_cancel,
                R.string.my_settings_payment_try_again,
                (dialog, which) -> setPayPriorities(),
                (dialog, which) -> getActivity().finish());
    }

    /**
     * Holds no data of its own; every row is read from the enclosing fragment's mPayableItems by
     * position.
     */
    public class PayableItemAdapter extends BaseAdapter {

        private Context mContext;

        public PayableItemAdapter(Context context) {

            this.mContext = context;
        }

        @Override
        public int getCount() {
            // Count comes from mPayableItems, which initList has already checked is non-empty
            // before creating the adapter.
            return mPayableItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A position of -1 means there is no valid row, so nothing changes. The entries swap
         * places rather than one being moved: dragging 0 onto 2 turns [A, B, C] into [C, B, A],
         * not [B, C, A].
         */
        public boolean exchange(int dragPosition, int dropPosition) {
            boolean moved = false;
            if (dragPosition != -1 && dropPosition != -1) {
                Collections.swap(mPayableItems, dragPosition, dropPosition);
                hasExchange = true;
                moved = true;
            }
            if (moved)
                notifyDataSetChanged();
            return moved;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only once
            // per inflated row.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.list_item_deductions_order, null);
                holder = new ViewHolder();

                holder.mName = (TextView) convertView.findViewById(R.id.textview_pay_name);
                // dl_plugin_move is the handle that canDrag, beforeDrawingCache and
                // afterDrawingCache look up by id.
                holder.mMoveIcon = (LinearLayout) convertView.findViewById(R.id.dl_plugin_move);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mName.setText(mPayableItems.get(position).getName());

            return convertView;
        }

        private class ViewHolder {

            public TextView mName;
            public LinearLayout mMoveIcon;
        }
    }
}
