/*
 * Collects a four-digit card activation code from an on-screen number pad, submits it to activate
 * the card, and then moves to pay-password setup or registration completion. onViewCreated reads
 * the activation link, resend URL, flags and card details from the incoming Action, draws the card
 * face, and wires the keypad to four code slots tracked by mInputIndex. Entering the fourth digit
 * triggers activeCard, which joins the slots and calls UserController; success and some failures
 * are posted on the default EventBus. The fragment registers on that bus in onViewCreated and
 * unregisters in onDestroy, and it finishes its activity when a pay-password-set event arrives.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_card_verify)
public class CardVerifyFragment extends BaseFragment
{
    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;

    @ViewInject(R.id.txtVerifyTip)
    private TextView txtVerifyTip;

    @ViewInject(R.id.txtGetCode)
    private TextView txtGetCode;

    @ViewInject(R.id.itemCode1)
    private TextView txtCode1;

    @ViewInject(R.id.itemCode2)
    private TextView txtCode2;

    @ViewInject(R.id.itemCode3)
    private TextView txtCode3;

    @ViewInject(R.id.itemCode4)
    private TextView txtCode4;

    @ViewInject(R.id.layout_top)
    private View            toolBar;

    /**
     * The four code slots in entry order. They are filled in onViewCreated and read by the keypad
     * callback, resetInput and activeCard.
     */
    private TextView[] mViews;
    /**
     * Count of filled slots, kept between 0 and 4, which is also the index of the next empty slot.
     */
    private int        mInputIndex;
    /**
     * Set from arg10 and arg9 of the incoming Action. mFromCardList suppresses the card_add_active
     * analytics event, and mForRegisterUser picks the registration-completed screen and is
     * forwarded to pay-password setup.
     */
    private boolean    mForRegisterUser, mFromCardList;
    /**
     * Taken from arg3 and sent by activeCard. verifyUrl comes from arg4 and is used only by the
     * resend button, which does nothing when it is empty.
     */
    private String     mActiveCardLink;
    private String     verifyUrl;
    private CardInfo   mCardInfo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Pan mode moves the window content instead of resizing it when a soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.setMargin(getContext(), toolBar);
        // onEventMainThread receives events only after this call. The matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);

        cardContent = view.findViewById(R.id.rlContent);
        cardName = (TextView) view.findViewById(R.id.txtCardName);
        cardType = (TextView) view.findViewById(R.id.txtCardType);
        cardNo = (TextView) view.findViewById(R.id.txtCardNo);
        logo = (SimpleDraweeView) view.findViewById(R.id.ivCardLogo);
        cardScheme = (ImageView)view.findViewById(R.id.ivCardScheme);

        // An Action must be supplied. If it is null, the arg3 read below throws a
        // NullPointerException.
        final Action action = (Action) getSerializable();
        mActiveCardLink = action.arg3;
        verifyUrl = action.arg4;
        mFromCardList = action.arg9;
        mForRegisterUser = action.arg10;
        // mCardInfo may be null, in which case showCardInfo leaves the card views as laid out.
        mCardInfo = (CardInfo)action.obj;
        showCardInfo(mCardInfo);
        txtVerifyTip.setText(Html.fromHtml(getString(R.string.card_verify_tip)));
        txtGetCode.setText(Html.fromHtml(getString(R.string.card_get_verify_code)));
        mViews = new TextView[]{txtCode1, txtCode2, txtCode3, txtCode4};
        niKeyboard.setInputCallback(input ->
                                    {
                                        // The code is digits only, so the pad's decimal key is
                                        // ignored.
                                        if (".".equals(input))
                                        {
                                            return;
                                        }

                                        if ("DEL".equals(input))
                                        {
                                            // DEL with no digits entered is ignored, which keeps
                                            // the index from going below zero.
                                            if (mInputIndex == 0)
                                            {
                                                return;
                                            }

                                            // Pre-decrement clears the last filled slot. For
                                            // example, with three digits entered the index drops
                                            // to 2 and the third slot is emptied.
                                            mViews[--mInputIndex].setText("");
                                        }
                                        else
                                        {
                                            // Digits after the fourth are dropped, which keeps the
                                            // write below inside the array.
                                            if (mInputIndex >= 4)
                                            {
                                                return;
                                            }

                                            // Post-increment writes the current slot and then
                                            // advances. Starting at index 0, the digit lands in
                                            // the first slot and the index becomes 1.
                                            mViews[mInputIndex++].setText(input);

                                            // Submission fires once, when the fourth digit lands.
                                            // Later digits are blocked until resetInput returns
                                            // the index to 0 after a failure.
                                            if (mInputIndex == 4)
                                            {
                                                activeCard();
                                            }
                                        }
                                    });
    }

    /**
     * Card-face views are looked up by id in onViewCreated and must be set before showCardInfo
     * runs.
     */
    TextView cardName, cardType, cardNo;
    SimpleDraweeView logo;
    ImageView cardScheme;
    View cardContent;
    public void showCardInfo(CardInfo bankCard) {
        if(bankCard == null)
            return;

        cardName.setText(bankCard.getBank());
        // Shows only the last three characters, so "4111111111111234" displays as "234". The card
        // number must be non-null and at least three characters long, or substring throws.
        String cardNoStr = bankCard.getCardNo().substring(bankCard.getCardNo().length() - 3);
        cardNo.setText(cardNoStr);
        cardType.setText(bankCard.getCardTypeRes());
        int res = bankCard.getCardSchemeIcon();
        // A resource id of zero or less hides the scheme icon with INVISIBLE, so its space in the
        // layout is kept.
        if(res > 0)
            cardScheme.setImageResource(res);
        else
            cardScheme.setVisibility(View.INVISIBLE);
        cardContent.setBackgroundResource(bankCard.getCardBg());
        ImageUtil.getInstance(getContext()).loadImage(bankCard.getCardLogo(), logo);
    }

    @Event(value = R.id.btnGetCode)
    private void getVerifyCode(View view)
    {
        FBAnalytics.addEvent("card_verify_resend");
        // The analytics event above is logged even when there is no resend URL and nothing is
        // requested.
        if (TextUtils.isEmpty(verifyUrl))
        {
            return;
        }

        showProgressDialog();
        UserController.getInstance(getContext()).verify(verifyUrl, new IBaseCallback<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                closeProgressDialog();
                UIUtils.showAlertDialog(getContext(), getString(R.string.card_verify_get_ok));
            }

            @Override
            public void onFailure(String errorCode, String errorMessage)
            {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMessage);
            }
        });
    }

    @Event(value = R.id.btnGetHelp)
    private void getHelp(View view)
    {
        FBAnalytics.addEvent("card_verify_help");
        startFragment(new Action(FragmentFactory.FRAG_CARD_VERIFY_HELP, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    private void resetInput()
    {
        // The index is reset with the text so that the next digit goes into the first slot.
        mInputIndex = 0;
        for (TextView tx : mViews)
        {
            tx.setText("");
        }
    }

    private void activeCard()
    {
        showProgressDialog();
        // Joins the four slots in order, so "1", "2", "3", "4" becomes "1234".
        String code = "";
        for (TextView tx : mViews)
        {
            code += tx.getText().toString();
        }

        UserController.getInstance(getContext()).activeCard(mActiveCardLink, code, new IBaseCallback<CardInfo>()
        {
            @Override
            public void onSuccess(CardInfo data)
            {
                if (!mFromCardList)
                {
                    FBAnalytics.addEvent("card_add_active");
                }

                closeProgressDialog();
                // WHAT_CARD_ACTIVATED is posted to other subscribers before this screen leaves.
                BaseEvent event = new BaseEvent(EventType.WHAT_CARD_ACTIVATED);
                EventBus.getDefault().post(event);

                // The pay-password check comes first. When it applies, the registration flag
                // travels through setPayPassword instead of opening the registration-completed
                // screen here.
                if (UserController.getInstance(getContext()).needSetPayPassword())
                {
                    setPayPassword();
                }
                else if (mForRegisterUser)
                {
                    startFragment(new Action(FragmentFactory.FRAG_REGISTER_COMPLETED, GenericActivity.WHAT_HIDE_TITLE_BAR));
                }

                // The activity is finished in every success branch, after any next screen has been
                // started, including when neither screen is opened.
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorCode, String errorMessage)
            {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMessage);
                // Clears all slots so the user can type a new code. The keypad submits again only
                // after four more digits.
                resetInput();
                // Locked and disabled errors are also broadcast as WHAT_CARD_STATE_CHANGED,
                // carrying the matching card status.
                if (NetManager.ErrorCode.CUS_CARD_ACCOUNT_LOCKED.toString().equals(errorCode))
                {
                    BaseEvent event = new BaseEvent(EventType.WHAT_CARD_STATE_CHANGED, Const.CardStatus.locked.toString());
                    EventBus.getDefault().post(event);
                }
                else if (NetManager.ErrorCode.CUS_CARD_ACCOUNT_DISABLED.toString().equals(errorCode))
                {
                    BaseEvent event = new BaseEvent(EventType.WHAT_CARD_STATE_CHANGED, Const.CardStatus.disable.toString());
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    private void setPayPassword()
    {
        Action action = new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD);
        // Forwards the registration flag on arg9 and sets arg10 to true for the pay-password
        // screen.
        action.arg9 = mForRegisterUser;
        action.arg10 = true;
        action.what = GenericActivity.WHAT_HIDE_BACK;

        startFragment(action, R.string.user_pay_password);
    }

    /**
     * greenrobot EventBus calls this on the main thread for every posted object. It also receives
     * this fragment's own WHAT_CARD_ACTIVATED event.
     */
    public void onEventMainThread(Object event)
    {
        if (event instanceof BaseEvent)
        {
            BaseEvent e = (BaseEvent) event;
            // WHAT_SET_PAY_PASSWORD_OK closes this screen. Other events are ignored.
            if (e.what == EventType.WHAT_SET_PAY_PASSWORD_OK)
            {
                getActivity().finish();
            }
        }
    }

    @Event(value = R.id.btnBack)
    private void back(View view)
    {
        getActivity().finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the register call in onViewCreated so that the destroyed fragment stops
        // receiving events.
        EventBus.getDefault().unregister(this);
    }
}
