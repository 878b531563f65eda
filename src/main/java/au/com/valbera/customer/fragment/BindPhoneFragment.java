/*
 * Lets the user enter a mobile number to bind to a social profile and requests an SMS code for it.
 * The region defaults to 61 with a "04" prefix and a 10-character limit; a WHAT_SELECT_COUNTRY
 * event over EventBus switches region, flag, limit and prefix. Each text change reruns checkInput,
 * which enables the submit button only at the exact length for the region. Submitting calls
 * bindSocialAccount with the send-SMS URL from the incoming Action; on success the returned token
 * is stored on the profile and the code-check screen opens with region, mobile and both URLs.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.FBAnalytics;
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
public class BindPhoneFragment extends BaseFragment implements ComplexEditText.EditTextWatcher{

    @ViewInject(R.id.ivRegion)
    private ImageView ivRegion;
    @ViewInject(R.id.txtRegionNo)
    private TextView txtRegionNo;
    @ViewInject(R.id.edtMobile)
    private MyEditText edtMobile;
    @ViewInject(R.id.btnRegister)
    private Button btnRegister;

    /**
     * Region code without the plus sign; "61" selects the 10-digit rule in checkInput, and any
     * other value selects the 11-digit rule.
     */
    private String mRegionNo = "61";
    private String mSendSmsUrl;
    private UserSocialProfile mUserSocialProfile;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroy, so country selections reach
        // onEventMainThread while the fragment exists.
        EventBus.getDefault().register(this);

        Action action = (Action) getSerializable();
        // With no Action, the send-SMS URL and the profile stay null; they are read only when the
        // button is pressed.
        if (action != null){
            mSendSmsUrl = action.arg3;
            mUserSocialProfile = (UserSocialProfile) action.obj;
            btnRegister.setText(R.string.submit);
        }

        ivRegion.setImageResource(R.drawable.australia);
        txtRegionNo.setText("+" + mRegionNo);
        edtMobile.setText("04");
        // Caps the field at 10 characters, the exact length checkInput requires for region 61.
        edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        edtMobile.setEditTextWatcher(this);
        UIUtils.setSelection(edtMobile);

        // Runs once up front so the button state matches the prefilled "04", which has 2
        // characters and so leaves the button disabled.
        checkInput();
        // Forces the soft keyboard to stay visible while the number field has focus.
        edtMobile.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    @Event(R.id.btnRegister)
    private void register(View view) {
        FBAnalytics.addEvent("social_submit_phone");
        getVerificationCode();
    }

    private void getVerificationCode() {
        showProgressDialog();
        // Region and mobile are captured before the async call, so the next screen receives
        // exactly the values that were sent.
        String region = mRegionNo;
        String mobile = edtMobile.getText().toString();
        UserController.getInstance(getContext()).bindSocialAccount(mSendSmsUrl, region, mobile, mUserSocialProfile, new IBaseCallback<VerifyInfo>() {
            @Override
            public void onSuccess(VerifyInfo verifyInfo) {
                closeProgressDialog();
                Action action = new Action(FragmentFactory.FRAG_SOCIAL_BIND_PHONE_CHECK, GenericActivity.WHAT_DISABLE_SWIPE);
                action.arg3 = region;
                action.arg4 = mobile;
                action.arg5 = mSendSmsUrl;
                // arg5 keeps the send URL for resending, and arg6 holds the "verifyVCode" link for
                // checking the code.
                action.arg6 = verifyInfo.getLink("verifyVCode");
                // The profile now carries the token from the send reply and is handed to the check
                // screen, which passes it with the code.
                mUserSocialProfile.setCheckPhoneToken(verifyInfo.getToken());
                action.obj = mUserSocialProfile;
                startFragment(action, R.string.verification_code);
            }

            @Override
            public void onFailure(String code, String message) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), message);
            }
        });
    }

    @Event(R.id.layRegionNo)
    private void regionSelect(View view) {
        Action action = new Action(FragmentFactory.FRAG_REGISTER_SELECT_COUNTRY);
        action.what = GenericActivity.WHAT_SHOW_CLOSE;
        startFragment(action, R.string.user_register_select_country);
    }

    /**
     * EventBus delivers this on the main thread, so views can be updated directly. Only
     * WHAT_SELECT_COUNTRY is handled, and its arg4 carries the chosen region code.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof BaseEvent){
            BaseEvent event = (BaseEvent) object;
            switch (event.what){
                case EventType.WHAT_SELECT_COUNTRY:
                    mRegionNo = event.arg4;
                    txtRegionNo.setText("+" + mRegionNo);
                    // Region 61 resets the field to "04" with a 10-character cap; any other region
                    // empties it, sets an 11-character cap and shows the china flag.
                    if ("61".equals(mRegionNo)){
                        ivRegion.setImageResource(R.drawable.australia);
                        edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                        edtMobile.setText("04");
                        UIUtils.setSelection(edtMobile);
                    }else {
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
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    /**
     * For example, region 61 with "0412345678" (10 characters) enables the button, while the same
     * text under any other region needs 11 and stays disabled.
     */
    private void checkInput() {
        String mobile = edtMobile.getText().toString();
        boolean enable = false;
        if ("61".equals(mRegionNo))
            enable = mobile.length() == 10;
        else
            enable = mobile.length() == 11;

        UIUtils.setButtonState(getContext(), btnRegister, enable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) { }

}
