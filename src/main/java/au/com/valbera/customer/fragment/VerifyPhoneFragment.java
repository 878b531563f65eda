/*
 * Takes a mobile number and a region code and requests an SMS code for it, either for registration
 * or, when the incoming Action's arg9 is true, for changing the phone number. The region starts as
 * AU with Const.MOBILE_PREFIX prefilled and a 10-character limit. A WHAT_SELECT_COUNTRY event from
 * EventBus sets a new region, and any non-AU region gets the china flag, an 11-character limit and
 * an empty field. checkInput enables the button only when the length matches the region, and it
 * runs on every text change. When sendSmsCode succeeds, the SMS verification screen opens with the
 * region, the number, the send link, the returned "verifyVCode" link and the token.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.ComplexEditText;
import au.com.valbera.customer.view.MyEditText;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_register)
public class VerifyPhoneFragment extends BaseFragment implements ComplexEditText.EditTextWatcher {

    @ViewInject(R.id.edtMobile)
    private MyEditText edtMobile;
    @ViewInject(R.id.btnRegister)
    private Button btnRegister;
    @ViewInject(R.id.ivRegion)
    private ImageView ivRegion;
    @ViewInject(R.id.txtRegionNo)
    private TextView txtRegionNo;

    /**
     * Chooses the button label, skips the analytics event, and picks AuthTarget authTel instead of
     * register for the next screen.
     */
    private boolean isForChangePhone;

    /**
     * Stored without "+"; the "+" is added only for display.
     */
    private String mRegionNo = Const.Region.REGION_AU;

    private String mSendSmsUrl;
    private String mToken;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy, so region selections (WHAT_SELECT_COUNTRY) reach
        // onEventMainThread.
        EventBus.getDefault().register(this);

        Action action = (Action) getSerializable();
        // With no Action the screen stays in registration mode, with no send link or token.
        if(action != null) {
            isForChangePhone = action.arg9;
            mSendSmsUrl = action.arg3;
            mToken = action.arg4;
            if (isForChangePhone) {
                btnRegister.setText(R.string.submit);
            }
        }

        ivRegion.setImageResource(R.drawable.australia);
        txtRegionNo.setText("+" + mRegionNo);
        edtMobile.setText(Const.MOBILE_PREFIX);
        // A limit of 10 for AU matches the length checkInput requires for that region.
        edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        edtMobile.setEditTextWatcher(this);

        UIUtils.setSelection(edtMobile);

        // Runs once here so the button state matches the prefilled prefix before any edit.
        checkInput();

        edtMobile.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Asks for the keyboard to stay visible whenever the mobile field gains focus.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    @Event(R.id.btnRegister)
    private void register(View view) {
        // The analytics event is recorded only for registration.
        if (!isForChangePhone) {
            FBAnalytics.addEvent("reg_submit_phone");
        }
        getVerificationCode();
    }

    private void getVerificationCode() {

        showProgressDialog();
        // Region and number are captured at submit time, so the callback forwards these values
        // even if the user changes the field later.
        final String region = mRegionNo, mobile = edtMobile.getText().toString();

        String url = mSendSmsUrl;
        // With no link passed in, the request falls back to the "registerUser" link from
        // MainController.
        if (TextUtils.isEmpty(url)) {
            url =  MainController.getInstance(getContext()).getLinkUrl("registerUser");
        }
        final String sendUrl = url;
        UserController.getInstance(getContext()).sendSmsCode(url, region, mobile, mToken, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo data) {
                closeProgressDialog();
                Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
                // Chooses the target ordinal the SMS screen receives in arg0.
                if (isForChangePhone) {
                    action.arg0 = Const.AuthTarget.authTel.ordinal();
                } else {
                    action.arg0 = Const.AuthTarget.register.ordinal();
                }
                action.arg3 = region;
                action.arg4 = mobile;
                // Forwards the link actually used, including the fallback, so the next screen
                // sends to the same place.
                action.arg5 = sendUrl;
                action.arg6 = data.getLink("verifyVCode");
                action.arg9 = true;
                // The token travels in obj rather than a string argument.
                action.obj = mToken;
                startFragment(action, R.string.verification_code);
            }

            @Override
            public void onFailure(String code, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);
            }
        });
     }

    @Event(R.id.ivRegion)
    private void regionSelect(View view) {
        Action action = new Action(FragmentFactory.FRAG_REGISTER_SELECT_COUNTRY);
        action.what = GenericActivity.WHAT_SHOW_CLOSE;
        startFragment(action, R.string.user_register_select_country);
    }

    /**
     * greenrobot EventBus calls methods named onEventMainThread on the main thread for each posted
     * event, which makes the view updates here legal.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent eventObj = (BaseEvent) event;
            switch (eventObj.what) {
                // region selected
                case EventType.WHAT_SELECT_COUNTRY:
                    // The selected region number arrives in arg4.
                    mRegionNo = eventObj.arg4;
                    txtRegionNo.setText("+" + mRegionNo);
                    // AU restores the prefix and the 10-character limit; any other region clears
                    // the field for 11 digits.
                    if (Const.Region.REGION_AU.equals(mRegionNo)) {
                        ivRegion.setImageResource(R.drawable.australia);
                        edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                        edtMobile.setText(Const.MOBILE_PREFIX);
                        UIUtils.setSelection(edtMobile);
                    } else {
                        ivRegion.setImageResource(R.drawable.china);
                        edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                        edtMobile.setText("");
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching this fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        checkInput();
    }

    private void checkInput() {
        String phoneNum = edtMobile.getText().toString();
        // For AU a 9-character entry disables the button and 10 enables it; any other region needs
        // exactly 11.
        boolean show = Const.Region.REGION_AU.equals(mRegionNo) ? phoneNum.length() == 10 : phoneNum.length() == 11;
        UIUtils.setButtonState(getContext(), btnRegister, show);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
