/*
 * Shows the account settings screen: masked phone and e-mail, the app version, and entries for the
 * about page, phone change, e-mail change, login settings and sign-out. bindInfo reads the user
 * from UserController's cache and runs again when an e-mail verification event arrives over
 * EventBus. The fragment registers on EventBus in onViewCreated and unregisters in onDestroy.
 * Changing the phone first fetches the user's settings, then either verifies identity or opens
 * phone verification directly.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的设置
 */
@ContentView(R.layout.fragment_settings)
public class MySettingFragment extends BaseFragment {
    /**
     * Snapshot taken by bindInfo; the phone and e-mail handlers return early when it or its
     * profile is null.
     */
    private UserInfo mUser;
    @ViewInject(R.id.txtEmail)
    private TextView txtEmail;
    @ViewInject(R.id.txtTel)
    private TextView txtTel;
    @ViewInject(R.id.txtVersion)
    private TextView txtVersion;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        bindInfo();
        // The version name is inserted into the localized version format string.
        txtVersion.setText(Utils.format(getString(R.string.my_settings_version), new String[]{Utils.getVersionName(getContext())}));
    }

    private void bindInfo() {
        mUser = UserController.getInstance(getContext()).getUser();
        // With no user or profile, the fields keep their layout text.
        if (mUser != null && mUser.getProfile() != null) {
            txtTel.setText(Utils.getPrivateStr(mUser.getProfile().getMobile(), true));
            txtEmail.setText(Utils.getPrivateStr(mUser.getProfile().getEmail(), false));
        }
    }

    @Event(R.id.txtAbout)
    private void aboutUs(View v) {
        Action action = new Action(FragmentFactory.FRAG_H5, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg3 = "https://static.app.example/about.html";
        startFragment(action);
    }

    @Event(R.id.layoutChangePhoneSetting)
    private void toChangeTel(View view) {
        // Nothing happens until a user with a profile is bound.
        if (mUser == null || mUser.getProfile() == null) return;
        String changeTelUrl = mUser.getProfile().getLink("changeMobileWithNewMobile");
        showProgressDialog();
        UserController.getInstance(getContext()).getUserSettings(changeTelUrl, new IBaseCallback<UserSettingInfo>() {
            @Override
            public void onSuccess(UserSettingInfo r) {
                closeProgressDialog();
                // If the account has an identity method available, identity is verified first,
                // with changeTel as the target. Otherwise the phone verification page opens on a
                // new stack using the returned URL.
                if (r.hasAvailIdentity())
                    UserController.get().verifyIdentity(MySettingFragment.this, r, Const.AuthTarget.changeTel.ordinal());
                else {
                    Action action = new Action(FragmentFactory.FRAG_VERIFY_PHONE);
                    action.arg3 = r.getVerifyPhoneUrl();
                    action.newStack = true;
                    action.arg9 = true;
                    startFragment(action, R.string.user_change_phone_title);
                }
            }

            @Override
            public void onFailure(String code, String content) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), content);
            }
        });
    }

    @Event(R.id.layoutChangeEmailSetting)
    private void toChangeEmail(View view) {
        if (mUser == null || mUser.getProfile() == null) return;
        Action action = new Action(FragmentFactory.FRAG_CHANGE_EMAIL_TIP);
        action.newStack = true;
        // The e-mail change flow receives the change link and the current mobile number.
        action.arg3 = mUser.getProfile().getLink("sendChangeEmailVCode");
        action.arg4 = mUser.getProfile().getMobile();
        startFragment(action, R.string.user_change_email);
    }

    @Event(R.id.layoutLoginSetting)
    private void toLoginSettings(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING_LOGIN), R.string.my_settings_login);
    }

    /**
     * Refreshes the displayed phone number and e-mail.
     */
    public void onEventMainThread(Object obj) {
        if (!(obj instanceof BaseEvent))
            return;
        BaseEvent event = (BaseEvent) obj;
        switch (event.what) {
            case EventType.WHAT_USER_EMAIL_VERIFY_OK:
                // This re-reads the user from UserController, so new contact details replace
                // the shown ones.
                bindInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        EventBus.getDefault().unregister(this);
    }

    @Event(R.id.btnSignOut)
    private void signOut(View view) {
        // A failed sign-out shows its message and the user stays on this screen.
        UserController.getInstance(getContext()).signOut(new IBaseCallback() {
            @Override
            public void onSuccess(Object r) {
                // All activities are closed before the login screen opens with its title bar
                // hidden.
                BaseActivity.destroyAll();
                startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR));
            }

            @Override
            public void onFailure(String code, String content) {
                UIUtils.showToast(getContext(), content);
            }
        });
    }


}
