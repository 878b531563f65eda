/*
 * Displays one stored card, taken from the Action's obj, and lets the user activate it, see why it
 * is locked or disabled, or unbind it. showCardInfo fills the card face and sets which status
 * controls are visible. It runs again whenever an EventBus event changes the card's status, so
 * mCardInfo is the state shared between the UI and the events. Unbinding goes from the menu item
 * to a confirmation dialog, then to checkUnbindLink, then to a verification screen chosen from the
 * server's links. That screen's success callback posts WHAT_CARD_REMOVED and finishes the
 * activity.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.bean.VerifyResult;
import au.com.valbera.customer.controller.UICallback;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.IBaseResult;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.UIUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.fragment_card_info)
public class CardInfoFragment extends BaseFragment {

    /**
     * Views of the card face and the status controls, looked up in onViewCreated before
     * showCardInfo uses them.
     */
    View content;
    TextView cardName;
    TextView cardType;
    TextView cardNo;
    SimpleDraweeView logo;
    ImageView cardScheme;
    TextView activate;
    ViewGroup cardStatusAction;
    ImageView cardStatus;


    /**
     * The card shown on screen; status updates from events are written into this same object.
     */
    private CardInfo mCardInfo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister call in onDestroy; while registered, onEventMainThread
        // receives posted events.
        EventBus.getDefault().register(this);
        content = view.findViewById(R.id.rlContent);
        cardName = (TextView) view.findViewById(R.id.txtCardName);
        cardType = (TextView)view.findViewById(R.id.txtCardType);
        cardNo = (TextView) view.findViewById(R.id.txtCardNo);
        logo = (SimpleDraweeView) view.findViewById(R.id.ivCardLogo);
        cardScheme = (ImageView) view.findViewById(R.id.ivCardScheme);
        activate = (TextView) view.findViewById(R.id.tv_activate);
        cardStatusAction = (ViewGroup)view.findViewById(R.id.rlCardActionStatus);
        cardStatus = (ImageView)view.findViewById(R.id.ivCardStatus);

        // Requires the fragment's serializable argument to be an Action whose obj is a CardInfo. A
        // null obj leaves the card face unfilled, because showCardInfo returns early.
        Action action = (Action)getSerializable();
        mCardInfo = (CardInfo) action.obj;
        showCardInfo(mCardInfo);

    }

    /**
     * Can be called more than once for the same card. Each call resets visibility and icons from
     * the status and replaces both click listeners.
     */
    public void showCardInfo(final CardInfo cardInfo) {
        if(cardInfo == null) return;

        cardName.setText(cardInfo.getBank());
        String cardNumber = cardInfo.getCardNo();
        // Keeps only the last three characters; for example, "4111111111111234" becomes "234". The
        // number must be non-null and at least three characters long, or substring throws.
        cardNumber = cardNumber.substring(cardInfo.getCardNo().length() - 3);
        cardNo.setText(cardNumber);

        cardType.setText(cardInfo.getCardTypeRes());

        int schemeIcon = cardInfo.getCardSchemeIcon();
        // A non-positive icon means no known scheme, so the image is hidden with INVISIBLE, which
        // keeps its space in the layout.
        if(schemeIcon >0){
            cardScheme.setImageResource(schemeIcon);
        }else{
            cardScheme.setVisibility(View.INVISIBLE);
        }
        content.setBackgroundResource( cardInfo.getCardBg());

        ImageUtil.getInstance(getContext()).loadImage(cardInfo.getCardLogo(),logo);


        String status_created = Const.CardStatus.created.toString();
        String status_failed = Const.CardStatus.failed.toString() ;

        String status_locked = Const.CardStatus.locked.toString() ;
        String status_disable = Const.CardStatus.disable.toString() ;

        // Status rules: created or failed shows only the activate button; locked shows both the
        // button and the lock icon; disable shows only the forbidden icon; any other status,
        // active included, shows neither.
        if(status_created.equals(cardInfo.getStatus()) || status_failed.equals(cardInfo.getStatus()) ){
            activate.setVisibility(View.VISIBLE);
            cardStatusAction.setVisibility(View.GONE);

        }else {
            if( status_locked.equals(cardInfo.getStatus())) {
                cardStatusAction.setVisibility(View.VISIBLE);
                activate.setVisibility(View.VISIBLE);
                cardStatus.setImageResource(R.drawable.mycard_lock);
            } else if (status_disable.equals( cardInfo.getStatus())  ){
                cardStatusAction.setVisibility(View.VISIBLE);
                activate.setVisibility(View.GONE);

                cardStatus.setImageResource(R.drawable.mycard_forbidden);
            } else {
                activate.setVisibility(View.GONE);
                cardStatusAction.setVisibility(View.GONE);
            }
        }

        // Opens the verification screen with the card's two verify links in arg3 and arg4 and the
        // card itself in obj. The lambda captures cardInfo, so calling showCardInfo with another
        // object rebinds it.
        activate.setOnClickListener(view->{
            Action action1 = new Action(FragmentFactory.FRAG_CARD_VERIFY, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action1.arg3 = cardInfo.getLink("verifyCardIdentity");
            action1.arg4 = cardInfo.getLink("sendVerifyCardIdentity");
            action1.arg9 = true;
            action1.arg10 = false;
            action1.obj = cardInfo;
            startFragment(action1,R.string.card_verify_title);
        });

        cardStatusAction.setOnClickListener( view->{
            // Statuses other than locked and disable leave tip empty, so no dialog is shown; the
            // view is hidden for those statuses anyway.
            String tip = "";
            if( status_locked.equals(cardInfo.getStatus())) {
                tip = getString(R.string.card_verify_locked);
            } else if (status_disable.equals( cardInfo.getStatus())  ){
                tip = getString(R.string.card_verify_disable);
            }

            if(!android.text.TextUtils.isEmpty(tip)){
                UIUtils.showAlertDialog(getContext(),tip);
            }

        });

    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {


        // The unbind flow starts only from the dialog's button callback; the menu click itself
        // returns at once with the superclass result.
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, getString(R.string.card_un_bind_tip),
                (dialog, which) -> {

                    checkUnbindLink();
                });
        return super.onMenuItemClick(item);
    }

    // Unbinding requires a verification step: payment password, e-mail code or SMS code, whichever the server offers
    private void checkUnbindLink(){

        // The server URL comes from the card's unbind link. The progress dialog stays up until one
        // of the two callbacks closes it.
        final String link = mCardInfo.getLink("unbind");
        showProgressDialog();
        UserController.getInstance(getContext()).checkUnbindLink(link,new IBaseCallback<VerifyInfo>(){

            @Override
            public void onSuccess(VerifyInfo verifyInfo) {

                closeProgressDialog();

                // Run by whichever verification screen finishes. It posts WHAT_CARD_REMOVED and
                // closes this activity.
                IBaseResult unbindResult = (IBaseResult<VerifyResult>) result -> {

                    UIUtils.showToast(getContext(), R.string.card_un_bind_success);
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_CARD_REMOVED));
                    getActivity().finish();

                };

                // Links are checked in a fixed order: payment password, then e-mail code, then SMS
                // code. The first non-empty one is used, and if none is present only the progress
                // dialog closes.
                String validPaymentPasswordLink = verifyInfo.getLink("validPaymentPassword");
                if(!TextUtils.isEmpty(validPaymentPasswordLink)){

                    Action action = new Action(FragmentFactory.FRAG_VERIFY_PAY_PASSWORD);
                    // The current time in milliseconds is the key under which UICallback.set
                    // stores unbindResult, so the verification screen can find it through
                    // callbackId.
                    action.callbackId =  ""+System.currentTimeMillis();
                    action.arg0 = Const.AuthTarget.unBindCard.ordinal();
                    action.arg3 = validPaymentPasswordLink;
                    // Each screen takes the verification token in a different field: arg5 here,
                    // arg6 for e-mail, and obj for SMS.
                    action.arg5 = verifyInfo.getToken();
                    UICallback.set(getContext(), action.callbackId, unbindResult);
                    startFragment(action,R.string.user_verify_pay_pwd);
                    return;
                }

                String emailVCodeLink = verifyInfo.getLink("sendEmailVCode");
                if(!TextUtils.isEmpty(emailVCodeLink)){
                    Action action = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_VERIFY);
                    action.callbackId =  ""+System.currentTimeMillis();

                    action.arg0 = Const.AuthTarget.unBindCard.ordinal();
                    action.arg5 = emailVCodeLink;
                    action.arg6 = verifyInfo.getToken();
                    action.arg9 = true;
                    action.arg10 = true;

                    UICallback.set(getContext(), action.callbackId, unbindResult);
                    startFragment(action,R.string.my_settings_email_verify_enter);
                    return;
                }

                String smsVCodeLink = verifyInfo.getLink("sendSMSVCode");
                if(!TextUtils.isEmpty(smsVCodeLink)){
                    Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
                    action.callbackId =  ""+System.currentTimeMillis();
                    action.arg0 = Const.AuthTarget.unBindCard.ordinal();
                    action.arg5 = smsVCodeLink;
                    action.obj =  verifyInfo.getToken();
                    action.arg10 = true;

                    UICallback.set(getContext(), action.callbackId, unbindResult);
                    startFragment(action,R.string.verification_code);
                    return;
                }



            }

            @Override
            public void onFailure(String code, String message) {

                // On failure the dialog closes and nothing else happens; code and message are not
                // shown.
                closeProgressDialog();
            }
        });

    }


    /**
     * EventBus delivers this on the main thread. WHAT_CARD_ACTIVATED marks the card active,
     * WHAT_CARD_STATE_CHANGED takes the new status from arg3, and all other events are ignored.
     */
    public void onEventMainThread(Object object) {

        if(object instanceof BaseEvent){
            BaseEvent baseEvent = (BaseEvent)object;

            if(baseEvent.what == EventType.WHAT_CARD_ACTIVATED){
                // mCardInfo is changed in place before redrawing, so later redraws and the rebound
                // click listeners see the new status.
                mCardInfo.setStatus(Const.CardStatus.active.toString());
                showCardInfo(mCardInfo);
            }else if(baseEvent.what == EventType.WHAT_CARD_STATE_CHANGED){
                // arg3 carries the status string, which showCardInfo compares against the
                // Const.CardStatus names.
                mCardInfo.setStatus(baseEvent.arg3);
                showCardInfo(mCardInfo);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
