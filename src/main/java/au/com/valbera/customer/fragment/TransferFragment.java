/*
 * Shows the transfer home screen: three entry rows (to a friend, to an account, to a bank) and a
 * list of recent transfer contacts. When the view is created, the fragment registers on the
 * default EventBus, builds the list and loads account info. That request's success callback asks
 * for the balance and fetches contacts from the account's "recentContacts" link. The link is kept
 * in a field so a WHAT_TRANSFER_SUCCESS event can fetch the list again. Tapping a contact passes
 * it as JSON in Action.arg3 to the transfer confirm screen.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.TransferFriendInfo;
import au.com.valbera.customer.bean.TransferFriendList;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_transfer)
public class TransferFragment extends BaseFragment {

    /**
     * Wraps the recent contacts section. It is shown only when a fetch returns at least one item,
     * and hidden on an empty result or a failure.
     */
    @ViewInject(R.id.llTransferFriendList)
    private ViewGroup llTransferFriendList; // transfer friend list
    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;

    private GenericRecycleAdapter mAdapter;

    /**
     * Link to the recent contacts list, set only after account info loads. Until then it is null
     * and fetchFriendList returns without a request, so an early transfer event reloads nothing.
     */
    private String mFetchFriendLink;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread receives events from
        // view creation until the fragment is destroyed.
        EventBus.getDefault().register(this);
        // The adapter is built before the account request starts, because the fetch callback
        // writes into mAdapter.
        initRecycleView();
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo data) {
                UserController.getInstance(getContext()).getBalanceAccount(null);
                // get friend data
                mFetchFriendLink = data.getLink("recentContacts");
                fetchFriendList(mFetchFriendLink);
            }

            @Override
            public void onFailure(String code, String msg) {

            }
        });
    }

    private void initRecycleView() {

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GenericRecycleAdapter<TransferFriendInfo>(getContext()) {
            @Override
            public GenericViewHolder<TransferFriendInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(TransferFragment.this.getContext()).inflate(R.layout.list_item_friend, parent, false);
                return new MyFriendViewHolder(view);
            }
        };
        // The item arrives as Object and is cast back. It is serialized with Gson because Action
        // carries it only as the string arg3.
        mAdapter.setOnItemClickListener((v, info) -> {
            TransferFriendInfo transferFriendInfo = (TransferFriendInfo) info;
            String json = new GsonBuilder().create().toJson(transferFriendInfo);
            Action action = new Action(FragmentFactory.FRAG_TRANSFER_CONFIRM);
            action.arg3 = json; // friend info
            action.cmdText = R.string.transfer_records_with_friend;
            startFragment(action, R.string.transfer_to);
        });
        recyclerView.setAdapter(mAdapter);
    }

    private void fetchFriendList(String link) {
        if (TextUtils.isEmpty(link)) return;
        PaymentController.getInstance(getContext()).fetchTransferFriendList(link, new IBaseCallback<TransferFriendList>() {
            @Override
            public void onSuccess(TransferFriendList data) {
                if (data != null && data.getItems() != null && !data.getItems().isEmpty()) {
                    llTransferFriendList.setVisibility(View.VISIBLE);
                    // Clearing first makes each refetch replace the list instead of appending to
                    // it.
                    mAdapter.clearItems();
                    mAdapter.addItems(data.getItems());
                    mAdapter.notifyDataSetChanged();
                } else {
                    llTransferFriendList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                llTransferFriendList.setVisibility(View.GONE);
            }
        });
    }

    @Event(R.id.llTransfer2Friend)
    private void transfer2Friend(View view) {
        // When setPermission returns true, the friends screen opens at once. Otherwise it opens
        // from onPermissionGranted, and only when every requested permission was granted.
        if (PermissionUtils.setPermission(getActivity(), PermissionUtils.permissionContacts, PermissionUtils.REQUESTCODE_CONTACTS)) {
            startFragment(new Action(FragmentFactory.FRAG_TRANSFER_FRIENDS, GenericActivity.WHAT_HIDE_TITLE_BAR));
        }
    }

    @Event(R.id.llTransfer2Account)
    private void transfer2Account(View view) {
        startFragment(new Action(FragmentFactory.FRAG_TRANSFER_ACCOUNT), R.string.transfer_to_account);
    }

    @Event(R.id.llTransfer2Bank)
    private void transfer2Bank(View view) {
        // The bank option has no screen of its own; it only shows a toast.
        UIUtils.showToast(getContext(), R.string.coming_soon);
    }

    @Override
    public void onPermissionGranted(String[] permissions, boolean isAllGranted) {
        if (!isAllGranted) {
            PermissionUtils.showRightsToast(permissions, getActivity());
        } else startFragment(new Action(FragmentFactory.FRAG_TRANSFER_FRIENDS, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    public void onEventMainThread(Object object) {
        if (object instanceof BaseEvent) {
            BaseEvent event = (BaseEvent) object;
            // Only WHAT_TRANSFER_SUCCESS is handled: it reloads recent contacts with the stored
            // link so a new recipient can appear. All other events are ignored.
            switch (event.what) {
                case EventType.WHAT_TRANSFER_SUCCESS:
                    fetchFriendList(mFetchFriendLink);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public class MyFriendViewHolder extends GenericViewHolder<TransferFriendInfo> {
        TextView name;
        TextView mobile;
        TextView time;
        SimpleDraweeView profile;

        public MyFriendViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txtName);
            mobile = itemView.findViewById(R.id.txtMobile);
            time = itemView.findViewById(R.id.txtLastTime);
            profile = itemView.findViewById(R.id.ivProfile);
        }

        @Override
        public void bindHolder(TransferFriendInfo data) {
            name.setText(data.getOtherAccountName());
            // The mobile number goes through Utils.getPrivateStr with true before display, and the
            // contact time goes through Utils.getShortDate.
            mobile.setText(Utils.getPrivateStr(data.getAccountMobile(), true));
            time.setText(Utils.getShortDate(data.getContactTime()));
            ImageUtil.getInstance(TransferFragment.this.getContext()).loadImage(data.getPhoto(), profile);
        }
    }

}
