/*
 * Collects a card number, holder name, expiry and security code, typed by hand or filled from a
 * card.io scan, and submits them to UserController.bindEncryptCard. Every text change on the four
 * fields calls checkInput, which picks the brand icon from the first digit and enables the submit
 * button only when every field passes. bindCard runs the same check again before sending. Expiry
 * is held as "MM|YY", and both the date picker and the scan result write it. On success the
 * fragment posts a card-added event, opens the verification screen with the card's links, and
 * finishes this activity.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CardInfo;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.ComplexEditText;
import au.com.valbera.customer.view.DatePickerDialog;

import de.greenrobot.event.EventBus;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_addcard)
public class CardAddFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {


    @ViewInject(R.id.cxCardNumber)
    private ComplexEditText cxCardNumber;
    @ViewInject(R.id.cxCardName)
    private ComplexEditText cxCardName;
    @ViewInject(R.id.cxExpireDate)
    private ComplexEditText cxExpireDate;
    @ViewInject(R.id.cxSecurityCode)
    private ComplexEditText cxSecurityCode;
    @ViewInject(R.id.btn_go_submit)
    private Button btnSubmit;
    @ViewInject(R.id.layout_top)
    private View toolBar;


    /**
     * Request code matched in onActivityResult to recognise the scan reply.
     */
    private static final int REQUEST_SCAN = 100;

    //forRegisterUser
    private boolean mForRegisterUser;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pan mode keeps the window from resizing, so the focused field is scrolled into view
        // instead.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onViewCreated(view, savedInstanceState);

        StatusBarUtil.setMargin(getContext(), toolBar);

        Action action = (Action) getSerializable();
        // Read once here and passed on as arg10 of the verify Action after a successful bind.
        mForRegisterUser = action.arg9;


        // Expiry cannot be typed. Focus is disabled so a tap reaches the click listener below and
        // opens the date picker instead of the keyboard.
        cxExpireDate.getEditText().setCursorVisible(false);
        cxExpireDate.getEditText().setFocusable(false);
        cxExpireDate.getEditText().setFocusableInTouchMode(false);

        cxExpireDate.getEditText().setOnClickListener((v) -> {
            getValidDate();
        });


        // Each of these three listeners shows a required-field error when its field loses focus
        // while empty. Expiry has no such listener because only the picker or the scan sets it.
        cxCardNumber.setEditFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxCardNumber.getEditTextStr())) {
                cxCardNumber.setBaseError(getString(R.string.card_bind_need_number));
            }
        });
        cxCardName.setEditFocusChangeListener((view12, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxCardName.getEditTextStr())) {
                cxCardName.setBaseError(getString(R.string.card_bind_need_name));
            }
        });
        cxSecurityCode.setEditFocusChangeListener((view13, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxSecurityCode.getEditTextStr())) {
                cxSecurityCode.setBaseError(getString(R.string.card_bind_need_cvv));
            }
        });
        cxCardNumber.setEditTextWatcher(this);
        cxCardName.setEditTextWatcher(this);
        cxExpireDate.setEditTextWatcher(this);
        cxSecurityCode.setEditTextWatcher(this);
        FBAnalytics.addEvent("card_add_start");
        // Runs once at start so the button state and card icon match the fields before any typing.
        checkInput();

        //pre-load the card encrypt key
        UserController.getInstance(getContext()).getCardEncryptKey(null);
    }

    @Event(R.id.cxExpireDate)
    private void editValidDate(View view) {
        getValidDate();
    }

    private void getValidDate() {
        Calendar c = Calendar.getInstance();
        // The picker's month is zero-based, so it gets +1 and zero-padding, and substring(2) keeps
        // the last two digits of a four-digit year; for example, year 2027 and month index 2 give
        // "03|27".
        DatePickerDialog dialog = new DatePickerDialog(getContext(), 0, (view, year, month, dayOfMonth) -> {

            String yy = String.valueOf(year).substring(2);

            String mm = month + 1 + "";
            if (mm.length() <= 1) {
                mm = "0" + mm;
            }
            cxExpireDate.setEditText(mm + "|" + yy);

        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
        dialog.show();
    }

    @Event(R.id.btnScan)
    private void goSacnCard(View view) {
        // Scanning starts here only when setPermission returns true; otherwise it starts from
        // onPermissionGranted once the permission is granted.
        if (PermissionUtils.setPermission(getActivity(), PermissionUtils.permissionCamera, PermissionUtils.REQUESTCODE_CAMERA)) {
            goScan();
        }
    }

    @Event(R.id.btn_go_submit)
    private void submit(View view) {
        FBAnalytics.addEvent("card_submit_info");
        bindCard();
    }

    @Event(R.id.CardSecurity)
    private void security(View view) {
        Action action = new Action(FragmentFactory.FRAG_H5, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg3 = "https://static.wallet.example/cardsafe.html";
        startFragment(action);
    }

    public void goScan() {
        Intent scanIntent = new Intent(getContext(), CardIOActivity.class);

        // Expiry is required and scanned, while CVV and postal code are not requested, so the
        // security code is still typed by hand.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.WHITE);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        //suppress confirmation screen
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        startActivityForResult(scanIntent, REQUEST_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultStr = "";
        // Only the scan request code with a result extra is handled; any other reply leaves the
        // fields unchanged.
        if (requestCode == REQUEST_SCAN && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // Never log a raw card number.
            if (scanResult != null) {
                resultStr += "Card number: " + scanResult.getRedactedCardNumber() + ":" + scanResult.expiryMonth + ":" + scanResult.expiryYear + "\n";
                cxCardNumber.setEditText(scanResult.cardNumber);
                // With no positive month, the expiry field keeps its value. For example, month 7
                // and year 2029 give "07|29".
                if (scanResult.expiryMonth > 0) {
                    // same "MM|YY" format as the date picker
                    String mm = scanResult.expiryMonth < 10 ? "0" + scanResult.expiryMonth : "" + scanResult.expiryMonth;
                    String yy = String.format("%02d", scanResult.expiryYear % 100);
                    cxExpireDate.setEditText(mm + "|" + yy);
                }
            }

            Log.i("TAG", "Set result: " + resultStr);
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so the brand icon is always
     * updated; returns the same flag it applies to the button.
     */
    private boolean checkInput() {
        String cardNum = cxCardNumber.getEditTextStr();
        boolean enable = true;

        //支持visa和mastercard
        if (!TextUtils.isEmpty(cardNum)) {
            // A leading 4 shows the Visa icon and a leading 5 the Mastercard icon. Any other first
            // digit shows the default icon and an unsupported-card error, and blocks submit.
            if (cardNum.startsWith("4")) {
                enable = true;
                cxCardNumber.setLeftImage(R.drawable.card_visa);
            } else if (cardNum.startsWith("5")) {
                enable = true;
                cxCardNumber.setLeftImage(R.drawable.card_mastercard);
            } else {
                enable = false;
                cxCardNumber.setLeftImage(R.drawable.card_default);
                cxCardNumber.setBaseError(getString(R.string.card_bind_supported));
            }
        } else {
            cxCardNumber.setLeftImage(R.drawable.card_default);
            enable = false;
        }

        String cardname = cxCardName.getEditTextStr();
        if (TextUtils.isEmpty(cardname)) {
            enable = false;
        }
        String expire = cxExpireDate.getEditTextStr();
        // Five characters matches the "MM|YY" form written by both the picker and the scan.
        if (TextUtils.isEmpty(expire) || expire.length() != 5) {
            enable = false;
        }

        String verify = cxSecurityCode.getEditTextStr();
        if (TextUtils.isEmpty(verify)) {
            enable = false;
        }

        // Button is enabled only when all fields are valid
        UIUtils.setButtonState(getContext(), btnSubmit, enable);

        return enable;
    }

    private void bindCard() {
        // Rechecked at submit time so a click cannot send fields that fail validation.
        if (!checkInput()) {
            return;
        }

        String cardNum = cxCardNumber.getEditTextStr();
        String cardName = cxCardName.getEditTextStr();
        String verify = cxSecurityCode.getEditTextStr();
        String expire = cxExpireDate.getEditTextStr();
        // monthYear[0] is the month and monthYear[1] the year. bindEncryptCard takes the year first.
        String[] monthYear = expire.split("\\|");

        showProgressDialog();
        UserController.getInstance(getContext()).bindEncryptCard(cardNum, cardName, monthYear[1], monthYear[0], verify, new IBaseCallback <CardInfo>() {
            @Override
            public void onSuccess(CardInfo card) {
                closeProgressDialog();
                FBAnalytics.addEvent("card_submit_ok");
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_CARD_ADDED));
                Action action = new Action(FragmentFactory.FRAG_CARD_VERIFY, GenericActivity.WHAT_HIDE_TITLE_BAR);
                // The card's two links become the verify and resend URLs for the next screen, and
                // the card object itself travels as obj.
                action.arg3 = card.getLink("verifyCardIdentity");
                action.arg4 = card.getLink("sendVerifyCardIdentity");
                action.arg10 = mForRegisterUser;
                action.obj = card;
                // The verify screen starts before this activity finishes, so the user lands there
                // instead of returning to the form.
                startFragment(action, R.string.card_verify_title);
                getActivity().finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                // On failure the form stays filled, so the user can correct it and submit again.
                closeProgressDialog();
                UIUtils.showToast(getContext(), msg);
            }
        });
    }

    @Override
    public void onPermissionGranted(String[] permission, boolean result) {
        // A denied permission shows an explanation toast; a granted one starts the scan that was
        // waiting.
        if (!result) {
            PermissionUtils.showRightsToast(permission, getActivity());
        } else {
            goScan();
        }
    }

    @Event(R.id.back)
    private void back(View view) {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing.
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit in any of the four fields runs validation again to refresh the button and the
        // card icon.
        checkInput();
    }
}
