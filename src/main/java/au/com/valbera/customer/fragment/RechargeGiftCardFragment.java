/*
 * Lists gift card amounts in a two-column grid, loaded from a link on the user's balance account,
 * and starts a payment for the card the user taps. While the list loads, the wrapper shows a
 * loading view; the result swaps in the inflated layout, or a failure view if the request fails. A
 * tap creates a gift card recharge order, reloads account info and opens PayFlowDialog with the
 * order held in mPayInfo.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BalanceRecharge;
import au.com.valbera.customer.bean.GiftCardInfo;
import au.com.valbera.customer.bean.GiftCardList;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_recharge_giftcard)
public class RechargeGiftCardFragment extends BaseFragment {

    /**
     * Set from the rechargeGiftCard response and read by showPayDialog.
     */
    private OrderInfo mPayInfo;

    private View mRootView;

    @ViewInject(R.id.rvGiftCards)
    private RecyclerView rvGiftCards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {

        // The inflated layout is kept aside and only attached to the wrapper once the gift cards
        // load; the wrapper is what this method returns.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        getWrapper().addView(createLoadingView());

        getGiftCards();

        return getWrapper();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    private void getGiftCards() {

        // The request URL is the "giftCardsLogos" link of the balance account held by
        // UserController.
        String url = UserController.getInstance(getContext()).getBalanceAccount().getLink("giftCardsLogos");

        PaymentController.getInstance(getContext()).getGiftCards(url, new IBaseCallback<GiftCardList>() {
            @Override
            public void onSuccess(GiftCardList response) {

                // Binding happens before the swap, so the grid already has its items when it
                // appears; an empty response still shows the layout, just with no adapter.
                bindGiftCards(response);

                // Removes the loading view before attaching the real content.
                getWrapper().removeAllViews();
                getWrapper().addView(mRootView);
            }

            @Override
            public void onFailure(String errorCode, String err) {

                getWrapper().removeAllViews();
                getWrapper().addView(createFailedView());
            }
        });
    }

    private void bindGiftCards(GiftCardList response) {

        // Null or empty responses leave rvGiftCards without an adapter.
        if (response == null || response.getItems() == null || response.getItems().isEmpty())
            return;

        rvGiftCards.setItemAnimator(new DefaultItemAnimator());

        rvGiftCards.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The anonymous subclass only supplies the view holder; each row is filled in by
        // MyGiftCardViewHolder.bindHolder.
        GenericRecycleAdapter adapter = new GenericRecycleAdapter<GiftCardInfo>(getContext()) {

            @Override
            public GenericViewHolder<GiftCardInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(RechargeGiftCardFragment.this.getContext()).inflate(R.layout.grid_item_giftcard, parent, false);
                return new MyGiftCardViewHolder(view);
            }
        };

        adapter.setOnItemClickListener((v, item) -> {

            // The adapter hands back a plain object, which is cast to the GiftCardInfo it was
            // given through setItems.
            createOrder((GiftCardInfo) item);

        });

        adapter.setItems(response.getItems());

        rvGiftCards.setAdapter(adapter);
    }

    public class MyGiftCardViewHolder extends GenericViewHolder<GiftCardInfo> {

        SimpleDraweeView image;
        TextView amount;

        public MyGiftCardViewHolder(View view) {
            super(view);

            amount = (TextView) view.findViewById(R.id.txtAmount);
            image = (SimpleDraweeView) view.findViewById(R.id.ivGiftCardImage);
        }

        @Override
        public void bindHolder(GiftCardInfo model) {


            // Shows the card's formatted amount string, while createOrder sends the raw getAmount
            // value.
            amount.setText(model.getAmountString());

            ImageUtil.getInstance(RechargeGiftCardFragment.this.getContext()).loadImage(model.getImage(), image);

        }
    }

    private void createOrder(GiftCardInfo card) {


        // The card's own amount is used directly, so unlike the typed top-up there is no input
        // check before the order.
        String money = card.getAmount();

        BalanceRecharge recharge = new BalanceRecharge();

        recharge.setAmount(money);

        recharge.setAmountCurrency(getString(R.string.unit_AUD) + money);

        showProgressDialog();

        // Same callback chain as the balance top-up, but through rechargeGiftCard.
        PaymentController.getInstance(getContext()).rechargeGiftCard(recharge, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo response) {
                if (getActivity() == null) {
                    return;
                }
                closeProgressDialog();
                mPayInfo = response;
                getAccountInfo();
            }

            @Override
            public void onFailure(String errorCode, String err) {
                UIUtils.showToast(getContext(), err);
                closeProgressDialog();
            }
        });
    }

    /**
     * Refreshes account info before the pay dialog, substituting an empty list when the response
     * has none; a failure shows a toast and no dialog.
     */
    private void getAccountInfo() {

        showProgressDialog();

        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo response) {
                if (getActivity() == null) {
                    return;
                }

                closeProgressDialog();

                if (response.getItems() == null) {
                    response.setItems(new ArrayList<>());
                }

                showPayDialog();

            }

            @Override
            public void onFailure(String errorCode, String err) {

                closeProgressDialog();
                UIUtils.showToast(getContext(), err);


            }
        });
    }

    private void showPayDialog() {

        PayFlowDialog fragment = new PayFlowDialog();
        mPayInfo.setOnly_accept_debit_cards(true);
        // The third setData argument is false here, where the balance top-up passes true.
        fragment.setData(getContext(), mPayInfo, false);
        fragment.show(getActivity().getFragmentManager(), "PayDialogFragment");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Every menu item opens the gift card records screen with the title bar hidden, then falls
        // through to the base handling.
        startFragment(new Action(FragmentFactory.FRAG_MY_WALLET_GIFT_CARD_RECORDS, GenericActivity.WHAT_HIDE_TITLE_BAR));

        return super.onMenuItemClick(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
