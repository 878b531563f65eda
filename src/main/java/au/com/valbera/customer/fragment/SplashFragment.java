/*
 * Welcome screen with a banner of five images that turns by itself, plus sign-in and register
 * buttons. Both buttons go through checkLinks, which fetches links with checkDevice once if needed
 * and also refreshes the Firebase messaging token. Sign-in tries the saved login parameters first,
 * then a cached, unexpired Facebook token, and otherwise opens the login screen. Every path that
 * leaves the screen starts the next one and finishes this activity.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.banner.CustomBanner;

import com.facebook.AccessToken;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_splash)
public class SplashFragment extends BaseFragment {

    @ViewInject(R.id.cbWelcome)
    private CustomBanner cbWelcome;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindBanner();
    }

    @Event(R.id.login)
    private void signIn(View view) {
        // The action is deferred until links are available. If checkDevice fails, only a toast
        // appears and the user stays on this screen.
        checkLinks(new Runnable() {
            @Override
            public void run() {
                autoLogin();
            }
        });
    }

    @Event(R.id.btnRegister)
    private void register(View view) {
        checkLinks(new Runnable() {
            @Override
            public void run() {
                startFragment(new Action(FragmentFactory.FRAG_SIGN_UP), R.string.register);
                getActivity().finish();
            }
        });
    }

    private void autoLogin() {
        // Saved login parameters, if any, are sent to UserController.login. Success opens
        // MainActivity, and failure falls back to the login screen. The return stops the Facebook
        // attempt from also running.
        String user = DataStore.getInternalData(getContext(), Const.SavedKey.LOGIN_USER_PARAMS);
        if (!TextUtils.isEmpty(user)) {
            showProgressDialog();
            UserController.getInstance(getContext()).login(user, new IBaseCallback<UserInfo>() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    closeProgressDialog();
                    startActivity(new Intent(getContext(), MainActivity.class));
                    getActivity().finish();
                }

                @Override
                public void onFailure(String code, String msg) {
                    closeProgressDialog();
                    startLoginFragment();
                }
            });
            return;
        }

        // Checking whether need to authorize by facebook account.
        if (tryFacebookLogin()) {
            return;
        }

        startLoginFragment();
    }

    private boolean tryFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The cached token counts only if it is non-null and not expired. The return value tells
        // autoLogin whether this path has taken over.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            loginByFacebook(accessToken.getUserId());
        }
        return isLoggedIn;
    }

    private void loginByFacebook(String userId) {
        UserController.getInstance(getContext()).loginByFacebook(userId, new IBaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                closeProgressDialog();
                // An empty user id or a failure both fall back to the login screen; there is no
                // bind-phone step here, unlike SignUpFragment.
                if (!TextUtils.isEmpty(userInfo.getUserId())) {
                    // Login is successful
                    startActivity(new Intent(getContext(), MainActivity.class));
                    getActivity().finish();
                } else {
                    startLoginFragment();
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                closeProgressDialog();
                startLoginFragment();
            }
        });
    }

    private void startLoginFragment() {
        startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR));
        // Finishing the activity keeps the splash screen off the back stack.
        getActivity().finish();
    }

    private void checkLinks(Runnable runnable) {
        MainController controller = MainController.getInstance(getContext());
        // Once hasGotLinks is true, checkDevice is skipped. Otherwise the token refresh happens
        // before the deferred action runs.
        if (controller.hasGotLinks()) {
            runnable.run();
        } else {
            showProgressDialog();
            controller.checkDevice(new IBaseCallback<LinkInfo>() {
                @Override
                public void onSuccess(LinkInfo linkInfo) {
                    updateMsgToken();
                    closeProgressDialog();
                    runnable.run();
                }

                @Override
                public void onFailure(String code, String msg) {
                    closeProgressDialog();
                    UIUtils.showToast(getContext(), msg);
                }
            });
        }
    }

    private void bindBanner() {
        List<Integer> elements = new ArrayList<>();
        elements.add(R.drawable.welcome1);
        elements.add(R.drawable.welcome2);
        elements.add(R.drawable.welcome3);
        elements.add(R.drawable.welcome4);
        elements.add(R.drawable.welcome5);
        // Pages advance every 4000 ms with a 200 ms scroll.
        cbWelcome.startTurning(4 * 1000);
        cbWelcome.setScrollDuration(200);
        // createView makes a full-size ImageView scaled FIT_XY, and updateUI puts the drawable id
        // stored at that position into it.
        cbWelcome.setPages(new CustomBanner.ViewCreator<Integer>() {
            @Override
            public View createView(Context context, int position) {
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                return imageView;
            }

            @Override
            public void updateUI(Context context, View view, int position, Integer data) {
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(data);
            }
        }, elements);
    }

    private void updateMsgToken() {
        String newToken = FirebaseInstanceId.getInstance().getToken();
        String oldToken = DataStore.getInternalData(getContext(), Const.SavedKey.DEVICE_MSG_TOKEN_KEY);
        Utils.println("----->tokenNew-spfragment1:" + newToken);
        Utils.println("----->tokenNew-spfragment2:" + oldToken);
        // Sends the token only when it is non-empty and differs from the stored one, for example a
        // stored null and a new non-empty token. The null callback means the result is ignored.
        if (!TextUtils.isEmpty(newToken) && !newToken.equals(oldToken)) {
            MainController.getInstance(getContext()).updateMsgToken(newToken, null);
        }
    }
}
