/*
 * Collects first name, last name, email and password to create a user account. Region code, mobile
 * number, create-user link and token come from the incoming Action. When a social profile is
 * passed in Action.obj, its names and email pre-fill the form, and its photo, provider type and id
 * are sent with the profile. Fields are checked when they lose focus and again on submit. A
 * successful create calls destroyAll, starts MainActivity and opens the add-card guide.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.bean.UserSocialProfile;
import au.com.valbera.customer.controller.FBAnalytics;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.ComplexEditText;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * create user account
 */

@ContentView(R.layout.fragment_create_account)
public class CreateAccountFragment extends BaseFragment {

    @ViewInject(R.id.cxFirstName)
    private ComplexEditText cxFirstName;
    @ViewInject(R.id.cxLastName)
    private ComplexEditText cxLastName;
    @ViewInject(R.id.cxEmail)
    private ComplexEditText cxEmail;
    @ViewInject(R.id.cxPassword)
    private ComplexEditText cxPassword;

    private String mRegionNo;
    private String mMobile;
    private String mToken;
    private String mCreateUserLink;

    /**
     * Null for a plain registration. When set, it switches on pre-filling, the extra profile
     * fields and the social analytics event names.
     */
    private UserSocialProfile mSocialProfile;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Blur checks only mark the field and do not block submission; createUser repeats its own
        // checks.
        cxFirstName.setEditFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxFirstName.getEditTextStr())) {
                cxFirstName.setBaseError(getString(R.string.user_create_account_need_first_name));
            }
        });

        cxLastName.setEditFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(cxLastName.getEditTextStr())) {
                cxLastName.setBaseError(getString(R.string.user_create_account_need_last_name));
            }
        });

        cxEmail.setEditFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus) {
                String email = cxEmail.getEditTextStr();
                // Empty and badly formatted emails get different messages here, but submit checks
                // only that the email is not empty.
                if (TextUtils.isEmpty(email)) {
                    cxEmail.setBaseError(getString(R.string.user_create_account_need_email));
                } else if (!Utils.isEmailFormat(email)) {
                    cxEmail.setBaseError(getString(R.string.user_create_account_need_email_2));
                }
            }
        });


        cxPassword.setEditFocusChangeListener((view1, hasFocus) -> {
            if (!hasFocus) {
                if (TextUtils.isEmpty(cxPassword.getEditTextStr())) {
                    // An empty password gets only an error line here, with no text message.
                    cxPassword.setErrorLine();
                }
            }
        });

        // action
        Action action = (Action) getSerializable();
        mRegionNo = action.arg3;
        mMobile = action.arg4;
        mCreateUserLink = action.arg5;
        mToken = action.arg6;
        mSocialProfile = (UserSocialProfile) action.obj;

        showProfileInfo();
    }

    private void showProfileInfo() {
        if (mSocialProfile == null) {
            return;
        }

        // Only names and email are pre-filled; the password is left for the user to type.
        cxFirstName.setEditText(mSocialProfile.getFirst_name());
        cxLastName.setEditText(mSocialProfile.getLast_name());
        cxEmail.setEditText(mSocialProfile.getEmail());

        // show keyboard
        cxPassword.getEditText().requestFocus();
    }

    @Event(R.id.btnSubmit)
    private void createUser(View view) {
        String firstName = cxFirstName.getEditTextStr();
        String lastName = cxLastName.getEditTextStr();
        String email = cxEmail.getEditTextStr();
        String password = cxPassword.getEditTextStr();

        // Every empty field is marked before any early return, so the user sees all missing fields
        // at once.
        if(TextUtils.isEmpty(firstName)){
            cxFirstName.setBaseError(getString(R.string.user_create_account_need_first_name));
        }

        if(TextUtils.isEmpty(lastName)){
            cxLastName.setBaseError(getString(R.string.user_create_account_need_last_name));
        }

        if(TextUtils.isEmpty(email)){
            cxEmail.setBaseError(getString(R.string.user_create_account_need_email));
        }

        // An empty password stops here with a toast, after the name and email errors above have
        // already been set.
        if(TextUtils.isEmpty(password)){
            cxPassword.setErrorLine();
            UIUtils.showToast(getContext(), R.string.user_create_account_need_password);
            return;
        }

        // Reached only with a non-empty password. An empty name or email stops here without a
        // toast, relying on the field errors set above.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
                || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }

        showProgressDialog();

        // create user request object
        UserProfile profile = new UserProfile();
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        // Region number and mobile come from the Action rather than the form.
        profile.setNationCode(mRegionNo);
        profile.setMobile(mMobile);
        profile.setEmail(email);
        profile.setPassword(password);


        // Social sign-ups attach photo, provider type and provider user id, and log social_ rather
        // than reg_ analytics events.
        if (mSocialProfile != null) {
            // social profile
            profile.setPhoto(mSocialProfile.getPhoto());
            profile.setProviderId(mSocialProfile.getType());
            profile.setProviderUserId(mSocialProfile.getId());

            FBAnalytics.addEvent("social_submit_account");
        } else {
            FBAnalytics.addEvent("reg_submit_account");
        }

        UserController.getInstance(getContext()).createUser(mCreateUserLink, mToken, profile, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo response) {
                if (mSocialProfile != null) {
                    FBAnalytics.addEvent("social_complete");
                } else {
                    FBAnalytics.addEvent("reg_complete");
                }

                // The progress dialog is closed only on failure. On success the app moves on to
                // MainActivity and then opens the add-card guide.
                BaseActivity.destroyAll();
                CreateAccountFragment.this.startActivity(new Intent(getContext(), MainActivity.class));
                startFragment(new Action(FragmentFactory.FRAG_CARD_ADD_GUIDE, GenericActivity.WHAT_NO_TITLE_NO_BACK));
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                closeProgressDialog();
                // The server's error message is shown as is, and the form stays filled for another
                // try.
                UIUtils.showToast(getContext(), errorMessage);
            }
        });
    }

    @Event(R.id.tvHelpTxt)
    private void passwordHelp(View view) {
        // Shows the password rules text in an alert dialog.
        UIUtils.showAlertDialog(getContext(), getString(R.string.user_create_account_pwd_tip_2));
    }
}
