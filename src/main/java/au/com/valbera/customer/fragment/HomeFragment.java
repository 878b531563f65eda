/*
 * Runs the home screen: a collapsing app bar with quick actions, the latest payment card and a
 * grid of recommended merchants. Setup registers with EventBus, links the app bar offset to a
 * cross-fade between the large action buttons and the small toolbar icons, asks for location
 * permission and loads the latest payment. The location lookup drives the merchant area.
 * getLocation shows a loading view, and every outcome of the GPS lookup ends in getRecommendMch,
 * which swaps llContent to the merchant grid or an empty view. Pay and transfer first request
 * account info, then either open their screen or prompt the user to bind a card.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.QRCodeActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BusinessMerchantList;
import au.com.valbera.customer.bean.BusinessesInfo;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.bean.TransMessage;
import au.com.valbera.customer.controller.BusinessController;
import au.com.valbera.customer.controller.TransactionController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.LocationUtil;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.MyRefreshHeader;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_home)
public class HomeFragment extends BaseFragment {

    @ViewInject(R.id.llContent)
    private ViewGroup llContent;

    @ViewInject(R.id.llMerchants)
    private ViewGroup llMerchants;

    @ViewInject(R.id.rlScan)
    private View rlScan;
    @ViewInject(R.id.rlPay)
    private View rlPay;
    @ViewInject(R.id.rlTransfer)
    private View rlTransfer;
    @ViewInject(R.id.rlMainMenu)
    private View rlMainMenu;

    @ViewInject(R.id.ivScanTool)
    private ImageView ivScanTool;
    @ViewInject(R.id.ivPayTool)
    private ImageView ivPayTool;
    @ViewInject(R.id.ivTransferTool)
    private ImageView ivTransferTool;

    @ViewInject(R.id.rvRecommends)
    private RecyclerView rvRecommends;

    @ViewInject(R.id.rlLatestMessage)
    private View rlLatestMessage;

    @ViewInject(R.id.ivStatus)
    private ImageView ivStatus;

    @ViewInject(R.id.txtMoney)
    private TextView txtMoney;

    @ViewInject(R.id.txtTransactionInfo)
    private TextView txtTransactionInfo;

    @ViewInject(R.id.appbar)
    private AppBarLayout appbar;

    @ViewInject(R.id.srHome)
    private SmartRefreshLayout srHome;

    @ViewInject(R.id.rhDragHeader)
    private MyRefreshHeader rhDragHeader;

    /**
     * Refresh header offset from the previous onPulling call, used to detect the move from resting
     * (0 or less) to pulled, and back to 0.
     */
    private int mLastPullOffset;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.darkMode(getActivity(),false);
        // Events arrive through onEventMainThread; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        // verticalOffset is 0 when the bar is fully expanded and turns negative as it collapses,
        // so each scroll step recomputes the icon alphas.
        appbar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> appBarMenuAnimation(verticalOffset));
        srHome.setOnRefreshListener(refreshLayout -> onRefresh());
        // This also starts the location lookup, which in turn loads the recommended merchants.
        getLocationPermissions();
        getLatestMsg();
        rhDragHeader.setDragHeaderListener(new MyRefreshHeader.OnDragHeaderListener() {
            // Example: offsets 0 then 30 turn dark mode on at the first move; later offsets 40 and
            // 50 make no call because the last offset is already above 0; dropping back to 0 turns
            // it off.
            @Override
            public void onPulling(float percent, int offset, int headerHeight, int extendHeight) {
                // Dark status bar while the header is pulled down, light again once it is back at the top
                if (offset > mLastPullOffset && mLastPullOffset <= 0)
                    StatusBarUtil.darkMode(getActivity(),true);
                if(offset == 0 && mLastPullOffset > 0)
                    StatusBarUtil.darkMode(getActivity(),false);
                mLastPullOffset = offset;
            }

            @Override
            public void onReleasing(float percent, int offset, int headerHeight, int extendHeight) {
                // Once the release reaches the top, the light bar is restored and the offset is
                // reset so that the next pull switches to dark mode again.
                if(offset == 0){
                    StatusBarUtil.darkMode(getActivity(),false);
                    mLastPullOffset = 0;
                }
            }
        });
    }

    /**
     * scale is |verticalOffset| / home_scroll_height. Example: a height of 200 px and an offset of
     * -50 give 0.25, so the toolbar icons get alpha 0.25 and the big buttons and menu get 0.75; at
     * -200 the icons are fully visible and the buttons are invisible.
     */
    private void appBarMenuAnimation(int verticalOffset) {
        int offset = Math.abs(verticalOffset);
        int height = getResources().getDimensionPixelSize(R.dimen.home_scroll_height);
        float scale = offset / (float) height;
        ivScanTool.setAlpha(scale);
        ivPayTool.setAlpha(scale);
        ivTransferTool.setAlpha(scale);

        float inverseScale = 1.0f - scale;
        rlScan.setAlpha(inverseScale);
        rlPay.setAlpha(inverseScale);
        rlTransfer.setAlpha(inverseScale);
        rlMainMenu.setAlpha(inverseScale);

    }

    /**
     * Shown when no payable account item exists. Confirming opens the add-card screen.
     */
    private void needBindCard() {
        String msg = getString(R.string.payment_need_bind_card);
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, msg, R.string.payment_bind_card_now, (dialog, which) -> {
            startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
        });
    }

    /**
     * Two chained requests: the account response supplies the link named lastPayMessage, and that
     * link is used to fetch the latest transaction. A failure at either step hides the payment
     * panel through bindLatestMsgView(null).
     */
    private void getLatestMsg() {
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo rsp) {
                String link = rsp.getLink("lastPayMessage");
                TransactionController.getInstance(getContext()).getLatestTransaction(link, new IBaseCallback<TransMessage>() {
                    @Override
                    public void onSuccess(TransMessage message) {
                        bindLatestMsgView(message);
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        bindLatestMsgView(null);
                    }
                });
            }

            @Override
            public void onFailure(String code, String msg) {
                bindLatestMsgView(null);
            }
        });
    }

    /**
     * Each outcome first clears llContent, which removes the loading view added by getLocation. On
     * success the injected llMerchants view is put back; it has to be detached by removeAllViews
     * before addView can attach it again. On failure an empty view takes its place.
     */
    private void getRecommendMch() {
        BusinessController.getInstance(getContext()).getIndexRecommended(new IBaseCallback<BusinessMerchantList>() {
            @Override
            public void onSuccess(BusinessMerchantList respData) {
                llContent.removeAllViews();
                llContent.addView(llMerchants);
                bindRecommendedMch(respData);
            }

            @Override
            public void onFailure(String code, String msg) {
                llContent.removeAllViews();
                llContent.addView(createEmptyView(80));
            }
        });
    }

    private void bindRecommendedMch(BusinessMerchantList respData) {
        // A null or empty list returns early, leaving the grid with whatever adapter it had
        // before.
        if (respData == null || respData.getItems() == null || respData.getItems().isEmpty()) return;
        rvRecommends.setItemAnimator(new DefaultItemAnimator());
        // A new two-column layout manager and a new adapter are built on every successful load.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        rvRecommends.setLayoutManager(layoutManager);
        GenericRecycleAdapter<MerchantInfo> adapter = new GenericRecycleAdapter<MerchantInfo>(getContext()) {
            @Override
            public GenericViewHolder<MerchantInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(HomeFragment.this.getContext()).inflate(R.layout.grid_item_mch, parent, false);
                return new MyMerchantViewHolder(itemView);
            }
        };
        // A tap opens the merchant detail screen, passing the merchant's href in arg3.
        adapter.setOnItemClickListener((view, data) -> {
            MerchantInfo mch = (MerchantInfo) data;
            Action action = new Action(FragmentFactory.FRAG_MERCHANT_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.arg3 = mch.getHref();
            startFragment(action);
        });
        adapter.setItems(respData.getItems());
        rvRecommends.setAdapter(adapter);
    }

    /**
     * Finds the item views once for each inflated grid cell; bindHolder then fills them for each
     * merchant shown.
     */
    public class MyMerchantViewHolder extends GenericViewHolder<MerchantInfo> {

        TextView name;
        TextView kind;
        RatingBar star;
        TextView distance;
        SimpleDraweeView image;

        public MyMerchantViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.txtMchName);
            kind = (TextView) itemView.findViewById(R.id.txtMchKind);
            distance = (TextView) itemView.findViewById(R.id.txtMchDistance);
            star = (RatingBar) itemView.findViewById(R.id.rbMchStar);
            image = (SimpleDraweeView) itemView.findViewById(R.id.ivMchImage);
        }

        @Override
        public void bindHolder(MerchantInfo merchantInfo) {
            name.setText(merchantInfo.getName());
            kind.setText(merchantInfo.getKind());
            distance.setText(merchantInfo.getDistance());
            star.setRating(merchantInfo.getStar());
            // The merchant image is loaded into the Fresco SimpleDraweeView through ImageUtil.
            ImageUtil.getInstance(getContext()).loadImage(merchantInfo.getImage(), image);
        }
    }

    private void bindLatestMsgView(TransMessage msg) {
        // The panel is hidden when there is no message or its amount is empty, which also covers
        // every request failure. When it is shown, the status icon is always the success drawable.
        if (msg == null || TextUtils.isEmpty(msg.getAmount())) {
            rlLatestMessage.setVisibility(View.GONE);
            return;
        }

        rlLatestMessage.setVisibility(View.VISIBLE);
        ivStatus.setImageResource(R.drawable.success);
        txtMoney.setText(msg.getAmount());
        String time = Utils.getDateLongSimple(msg.getComplete_time());
        // Rendered as "<formatted complete time> | <content>".
        txtTransactionInfo.setText(time + " | " + msg.getContent());
        // The click listener is set again on each bind and opens the transaction list.
        rlLatestMessage.setOnClickListener(v -> {
                    startFragment(new Action(FragmentFactory.FRAG_TRANSACTION, GenericActivity.WHAT_HIDE_TITLE_BAR));
                }
        );
    }

    /**
     * finishRefresh runs straight after the requests are started, so the pull-to-refresh header
     * closes without waiting for their callbacks.
     */
    private void onRefresh() {
        getLatestMsg();
        getLocation();
        srHome.finishRefresh();
    }

    /**
     * All four scene tiles only show a "coming soon" toast.
     */
    @Event({R.id.rlMainMenuRebate, R.id.rlMainMenuG, R.id.rlMainMenuB, R.id.rlMainMenuC})
    private void scene(View v) {
        UIUtils.showToast(getContext(), R.string.coming_soon);
    }

    @Event({R.id.rlScan, R.id.ivScanTool})
    private void scan(View v) {
        Intent intent = new Intent(getContext(), QRCodeActivity.class);
        // Opens the QR scanner with extra action_type set to 0.
        intent.putExtra("action_type", 0);
        startActivity(intent);
    }

    @Event({R.id.rlPay, R.id.ivPayTool})
    private void qrCode(View v) {
        // The payable-account check runs only after the account info request succeeds. On failure
        // the server message is shown as a toast and nothing opens.
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo rsp) {
                if (!UserController.getInstance(getContext()).hasPayableAccountItem()) {
                    needBindCard();
                    return;
                }
                startFragment(new Action(FragmentFactory.FRAG_PAYMENT_QRCODE, GenericActivity.WHAT_HIDE_TITLE_BAR));
            }

            @Override
            public void onFailure(String code, String msg) {
                UIUtils.showToast(getContext(), msg);
            }
        });

    }

    @Event({R.id.rlTransfer, R.id.ivTransferTool})
    private void transfer(View v) {
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo rsp) {
                if (!UserController.getInstance(getContext()).hasPayableAccountItem()) {
                    needBindCard();
                    return;
                }
                // Unlike pay, the transfer screen keeps a title bar showing the transfer string.
                startFragment(new Action(FragmentFactory.FRAG_TRANSFER), R.string.transfer);
            }

            @Override
            public void onFailure(String code, String msg) {
                UIUtils.showToast(getContext(), msg);
            }
        });

    }

    /**
     * Only BaseEvent with what WHAT_PAYMENT_SUCCESS (reload the latest payment) or
     * WHAT_PERMISSION_GRANTED_LOCATION (rerun the location lookup) is handled. Anything else is
     * ignored.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent msg = (BaseEvent) event;
            if (msg.what == EventType.WHAT_PAYMENT_SUCCESS) {
                getLatestMsg();
                return;
            }
            if (msg.what == EventType.WHAT_PERMISSION_GRANTED_LOCATION) {
                getLocation();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onViewCreated.
        EventBus.getDefault().unregister(this);
    }

    private void getLocationPermissions() {
        // getLocation is called straight after the request.
        PermissionUtils.setPermission(getActivity(), PermissionUtils.permissionLocation, PermissionUtils.REQUESTCODE_LOCATION);
        // If permission is granted later, the WHAT_PERMISSION_GRANTED_LOCATION event runs
        // getLocation again.
        getLocation();
    }

    private void getLocation() {
        // Resets BusinessController data and puts up the loading view before the lookup, so a
        // refresh starts from a clean merchant area.
        BusinessController.getInstance(getContext()).initData();
        llContent.removeAllViews();
        llContent.addView(createLoadingView(80));
        LocationUtil.openGPSSettings(getActivity(), 0, new LocationUtil.LocationCallBack() {

            @Override
            public void onSucceed(double latitude, double longitude) {
                getBusinessLink(String.valueOf(latitude), String.valueOf(longitude));
                // Stored as "latitude,longitude", e.g. -33.86 and 151.2 give "-33.86,151.2".
                NetManager.X_GPS = String.valueOf(latitude) + "," + String.valueOf(longitude);
            }

            @Override
            public void onFail() {
                getRecommendMch();
            }

            @Override
            public void onNoOpen() {
                getRecommendMch();
            }
        });
    }

    /**
     * The business-link result is not used here; success and failure both go on to load the
     * recommended merchants.
     */
    private void getBusinessLink(String latitude, String longitude) {
        BusinessController.getInstance(getContext()).getBusinessLinks(latitude, longitude, new IBaseCallback<BusinessesInfo>() {
            @Override
            public void onSuccess(BusinessesInfo respData) {
                getRecommendMch();
            }

            @Override
            public void onFailure(String code, String msg) {
                getRecommendMch();
            }
        });
    }
}
