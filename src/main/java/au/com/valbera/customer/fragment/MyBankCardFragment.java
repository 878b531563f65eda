/*
 * Shows the user's bank cards in a pull-to-refresh list, with an empty view when there are none
 * and a failed view when a request fails. On creation it puts a loading view in the wrapper, wires
 * the toolbar and list, then asks for account info; only when that succeeds does it request the
 * card items, swap the wrapper back to the inflated layout and refill the adapter. The fragment
 * registers with EventBus in onCreateView and unregisters in onDestroy, so card events posted
 * elsewhere reload the list while it is alive. Tapping a card opens its info screen, and tapping a
 * row's activate button opens the verify screen with that card's links.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.bean.CardItems;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my_bank_cards)
public class MyBankCardFragment extends BaseFragment {

    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;
    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;
    @ViewInject(R.id.srCards)
    private SmartRefreshLayout srCards;

    /**
     * Layout returned by the base class, kept aside because the wrapper, not this view, is what
     * the fragment returns; refreshList puts it back into the wrapper once cards load.
     */
    private View mRootView;

    /**
     * Created once in initRecycleView; refreshList clears and refills it on every successful load.
     */
    private GenericRecycleAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registration lasts until onDestroy; in between, onEventMainThread receives every posted
        // event.
        EventBus.getDefault().register(this);

        // Until account info and the card list both load, the wrapper shows only this loading
        // view.
        getWrapper().addView(createLoadingView());

        toolbar.inflateMenu(R.menu.my_bank_menu_item);

        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), toolbar);
        // Back navigation closes the hosting activity rather than popping a fragment.
        toolbar.setNavigationOnClickListener(v -> getActivity().finish());

        // 设置右上角的填充菜单
        toolbar.setOnMenuItemClickListener((MenuItem item) -> {
            // Any other menu id is still reported as handled, because the listener returns true in
            // every case.
            if (item.getItemId() == R.id.add_card) {
                startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
            }
            return true;
        });

        // Runs before getAccountInfo so mAdapter and the refresh listener exist before any
        // callback reaches refreshList.
        initRefreshLayout();
        // Not forced here; only WHAT_CARD_REMOVED asks for a forced account info fetch.
        getAccountInfo(false);
        // The wrapper holds the loading view at this point; refreshList later swaps in mRootView.
        return getWrapper();
    }

    @Event(R.id.txtAddBankCard)
    private void addCard(View view) {
        // Same action as the toolbar's add_card item.
        startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    /**
     * The card list is requested only after account info succeeds. On failure the wrapper shows
     * the failed view and no card request is made. isForced is passed straight through to the
     * controller.
     */
    private void getAccountInfo(boolean isForced) {
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo result) {
                refreshList();
            }

            @Override
            public void onFailure(String code, String message) {
                mWrapper.removeAllViews();
                mWrapper.addView(createFailedView());
            }
        }, isForced);
    }

    private void initRefreshLayout() {
        // Pull-to-refresh reloads cards directly and does not fetch account info again.
        srCards.setOnRefreshListener((RefreshLayout refreshLayout) -> onRefresh());
        initRecycleView();
    }

    private void initRecycleView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GenericRecycleAdapter<CardInfo>(getContext()) {
            @Override
            public GenericViewHolder<CardInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(MyBankCardFragment.this.getContext()).inflate(R.layout.list_item_bank_card, parent, false);
                return new MyBankCardViewHolder(view);
            }
        };
        // The clicked card object is handed to the info screen, opened in a new stack with the
        // remove string as its command text.
        mAdapter.setOnItemClickListener((View view, Object obj) -> {
            Action action = new Action(FragmentFactory.FRAG_CARD_INFO);
            action.obj = obj;
            action.newStack = true;
            action.cmdText = R.string.remove;
            startFragment(action, R.string.card_information_title);
        });
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Closes the pull-to-refresh indicator; refreshList calls it on every outcome so the spinner
     * never stays on.
     */
    private void setLoadState() {
        srCards.finishRefresh();
    }

    /**
     * On success, whatever the wrapper shows (loading or failed view) is swapped for the real
     * layout. The adapter is cleared before refilling, so repeated loads don't duplicate rows. A
     * null or empty item list shows layoutEmpty and hides the list.
     */
    private void refreshList() {
        UserController.getInstance(getContext()).getCardItems(new IBaseCallback<CardItems>() {
            @Override
            public void onSuccess(CardItems result) {
                mWrapper.removeAllViews();
                mWrapper.addView(mRootView);
                mAdapter.clearItems();

                if (result.getItems() == null || result.getItems().isEmpty()) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    setLoadState();
                } else {
                    layoutEmpty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mAdapter.addItems(result.getItems());
                    mAdapter.notifyDataSetChanged();
                    setLoadState();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                setLoadState();
                // A failed reload replaces even an already shown list with the failed view.
                mWrapper.removeAllViews();
                mWrapper.addView(createFailedView());
            }
        });
    }


    /**
     * Reached from the pull-to-refresh listener.
     */
    public void onRefresh() {
        refreshList();
    }

    /**
     * EventBus calls this on the main thread for any posted object. A card activated, changed or
     * added reloads the list. A card removed forces an account info reload, and its success then
     * reloads the list. All other events are ignored.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent e = ((BaseEvent) event);
            if (e.what == EventType.WHAT_CARD_ACTIVATED
                    || e.what == EventType.WHAT_CARD_ADDED
                    || e.what == EventType.WHAT_CARD_STATE_CHANGED) {
                refreshList();
            } else if (e.what == EventType.WHAT_CARD_REMOVED) {
                getAccountInfo(true);
            }
        }
    }

    /**
     * Inner, non-static class so rows can use the fragment's getContext and startFragment.
     */
    public class MyBankCardViewHolder extends GenericViewHolder<CardInfo> {
        View content;
        TextView cardName;
        TextView cardType;
        SimpleDraweeView logo;
        TextView cardNo;
        TextView activate;
        ImageView cardScheme;
        ViewGroup cardStatusAction;
        ImageView cardStatus;

        public MyBankCardViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.rlContent);
            cardName = (TextView) itemView.findViewById(R.id.txtCardName);
            cardType = (TextView) itemView.findViewById(R.id.txtCardType);
            cardNo = (TextView) itemView.findViewById(R.id.txtCardNo);
            logo = (SimpleDraweeView) itemView.findViewById(R.id.ivCardLogo);
            cardScheme = itemView.findViewById(R.id.ivCardScheme);
            activate = (TextView) itemView.findViewById(R.id.tv_activate);
            cardStatusAction = itemView.findViewById(R.id.rlCardActionStatus);
            cardStatus = itemView.findViewById(R.id.ivCardStatus);
        }

        @Override
        public void bindHolder(CardInfo data) {
            cardName.setText(data.getBank());
            // Only the last three characters of the card number are shown; for example,
            // "1234567812345678" has length 16, so substring(13) gives "678".
            cardNo.setText(data.getCardNo().substring(data.getCardNo().length() - 3));

            cardType.setText(data.getCardTypeRes());
            int schemeIcon = data.getCardSchemeIcon();
            // A non-positive icon id means no scheme icon; INVISIBLE rather than GONE keeps the
            // icon's space, so the row layout does not shift.
            if(schemeIcon > 0){
                cardScheme.setVisibility(View.VISIBLE);
                cardScheme.setImageResource(schemeIcon);
            } else {
                cardScheme.setVisibility(View.INVISIBLE);
            }
            content.setBackgroundResource(data.getCardBg());
            ImageUtil.getInstance(MyBankCardFragment.this.getContext()).loadImage(data.getCardLogo(), logo);


            // 如果是未激活的卡片，显示激活按钮
            String cardStatusCreated = Const.CardStatus.created.toString();
            String cardStatusFailed = Const.CardStatus.failed.toString();
            String cardStatusLocked = Const.CardStatus.locked.toString();
            String cardStatusDisable = Const.CardStatus.disable.toString();
            // Status is matched against the enum names. Created or failed shows only activate;
            // locked shows activate plus the lock icon; disable shows only the forbidden icon. Any
            // other status, including null, hides both. Every branch sets both views because
            // holders are reused across rows.
            if (cardStatusCreated.equals(data.getStatus()) ||
                    cardStatusFailed.equals(data.getStatus())) {
                // 如果激活失败，允许重试
                activate.setVisibility(View.VISIBLE);
                cardStatusAction.setVisibility(View.GONE);
            } else if(cardStatusLocked.equals(data.getStatus()) ){
                activate.setVisibility(View.VISIBLE);
                cardStatusAction.setVisibility(View.VISIBLE);
                cardStatus.setImageResource(R.drawable.mycard_lock);
            } else if(cardStatusDisable.equals((data.getStatus()))){
                activate.setVisibility(View.GONE);
                cardStatusAction.setVisibility(View.VISIBLE);
                cardStatus.setImageResource(R.drawable.mycard_forbidden);
            } else {
                activate.setVisibility(View.GONE);
                cardStatusAction.setVisibility(View.GONE);
            }

            // The listener is set on every bind, even when the button is hidden, and captures this
            // row's data, so a recycled holder opens the card it currently shows.
            activate.setOnClickListener((v) -> {

                Action action = new Action(FragmentFactory.FRAG_CARD_VERIFY, GenericActivity.WHAT_HIDE_TITLE_BAR);
                // The verify screen receives the card's two links looked up by name, plus the card
                // itself as obj.
                action.arg3 = data.getLink("verifyCardIdentity");
                action.arg4 = data.getLink("sendVerifyCardIdentity");
                action.arg9 = true;
                action.arg10 = false;
                action.obj = data;
                startFragment(action, R.string.card_verify_title);
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
