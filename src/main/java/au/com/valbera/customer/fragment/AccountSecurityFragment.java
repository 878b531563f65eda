/*
 * Shows the account security screen, with two rows marked complete or pending (pay password and
 * email verification), a star rating of the user's security level, and links that open the
 * matching setup screens. The user is read from UserController when the view is created and again
 * when an EventBus event reports that one of the two steps finished, so the checkmarks update
 * without reloading the screen. EventBus registration happens in onViewCreated and is undone in
 * onDestroy.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyRatingBar;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_account_security)
public class AccountSecurityFragment extends BaseFragment {
    @ViewInject(R.id.layout_top)
    private View toolBar;
    @ViewInject(R.id.ivComplete3)
    private View ivComplete3;
    @ViewInject(R.id.ivComplete4)
    private View ivComplete4;
    @ViewInject(R.id.ivArrow3)
    private View ivArrow3;
    @ViewInject(R.id.ivArrow4)
    private View ivArrow4;

    @ViewInject(R.id.rbStars)
    private MyRatingBar rbStars;

    /**
     * Cached user that the click handlers read to decide whether to open a setup screen, so it is
     * re-read whenever one of the handled events arrives.
     */
    private UserInfo mUser;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setMargin(getContext(), toolBar);
        mUser = UserController.getInstance(getContext()).getUser();
        // With no user the layout defaults stay as they are: arrows shown, checkmarks hidden,
        // stars not set.
        if (mUser != null) {
            // An active account is what marks the pay password row complete, and toSetPayPassword
            // uses the same test in reverse.
            if (mUser.getAccount() != null && mUser.getAccount().isActive()) {
                ivArrow3.setVisibility(View.GONE);
                ivComplete3.setVisibility(View.VISIBLE);
            }
            if (mUser.getProfile() != null && mUser.getProfile().isHasEmailVerified()) {
                ivArrow4.setVisibility(View.GONE);
                ivComplete4.setVisibility(View.VISIBLE);
            }
            rbStars.setStars(mUser.getAccountSecurityLevel());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Event(R.id.imgBack)
    private void back(View view) {
        getActivity().finish();
    }

    /**
     * Opens the pay password screen only when the account exists and is not yet active; a null
     * user or account does nothing.
     */
    @Event(R.id.layout_set_pay_password)
    private void toSetPayPassword(View view) {
        // if already set password, no need to open this module
        if (null != mUser && null != mUser.getAccount() && !mUser.getAccount().isActive())
            startFragment(new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD), R.string.user_pay_password);
    }

    @Event(R.id.layout_verify_email)
    private void toVerifyEmail(View v) {
        // if email already verified, no need to open this module
        if (null != mUser && null != mUser.getProfile() && !mUser.getProfile().isHasEmailVerified()) {
            // newStack is set for the email check screen but not for the pay password screen.
            Action a = new Action(FragmentFactory.FRAG_MY_SETTING_EMAIL_CHECK);
            a.newStack = true;
            startFragment(a, R.string.user_verify_by_email);
        }
    }

    @Event(R.id.layout_verify_identity)
    private void toVerifyIdentity(View v) {
        UIUtils.showToast(getContext(), R.string.coming_soon);
    }

    /**
     * greenrobot EventBus calls this by name on the main thread for every posted object, because
     * the parameter is Object. Only the email-verified and pay-password-set BaseEvent codes are
     * handled, and all others are ignored. Unlike onViewCreated, these branches mark the row
     * complete without testing the user's flags, relying on the event itself.
     */
    public void onEventMainThread(Object obj) {
        if (obj instanceof BaseEvent) {
            BaseEvent e = (BaseEvent) obj;
            switch (e.what) {
                case EventType.WHAT_USER_EMAIL_VERIFY_OK:
                    mUser = UserController.getInstance(getContext()).getUser();
                    ivArrow4.setVisibility(View.GONE);
                    ivComplete4.setVisibility(View.VISIBLE);
                    rbStars.setStars(mUser.getAccountSecurityLevel());
                    break;
                case EventType.WHAT_SET_PAY_PASSWORD_OK:
                    mUser = UserController.getInstance(getContext()).getUser();
                    ivArrow3.setVisibility(View.GONE);
                    ivComplete3.setVisibility(View.VISIBLE);
                    rbStars.setStars(mUser.getAccountSecurityLevel());
                    break;
            }
        }
    }
}
