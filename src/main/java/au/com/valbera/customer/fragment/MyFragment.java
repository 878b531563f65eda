/*
 * Shows the signed-in user's account screen: the user's name, photo and a star rating of account
 * security, plus rows that open account security, settings, app sharing, a how-it-works page and a
 * photo picker. The profile is fetched through UserController when the view is created. It is
 * fetched again, forced, when an EventBus event reports a verified email or a new pay password.
 * Photo pick and capture are started on the host activity. A later WHAT_USER_PROFILE_UPDATED event
 * carrying an image Uri makes this fragment upload that file and show the returned URL.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.FileUploadResult;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.ShareUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.AlertDialog;
import au.com.valbera.customer.view.MyRatingBar;

import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my)
public class MyFragment extends BaseFragment {

    @ViewInject(R.id.rlHeader)
    private ViewGroup rlHeader;
    @ViewInject(R.id.ivUserProfile)
    private SimpleDraweeView ivUserProfile;
    @ViewInject(R.id.txtUserName)
    private TextView txtUserName;
    @ViewInject(R.id.rbStars)
    private MyRatingBar rbStars;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration here is paired with the unregister in onDestroy. While registered, every
        // posted event reaches onEventMainThread.
        EventBus.getDefault().register(this);
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setMargin(getContext(), rlHeader);
        // Non-forced load; a verified email or a new pay password asks for a forced reload.
        getUserProfile(false);
    }

    /**
     * force is passed straight to UserController. On success all views are rebound; on failure
     * nothing changes, so the name, photo and stars shown before stay as they were.
     */
    private void getUserProfile(boolean force) {
        UserController.getInstance(getContext()).getUserProfile(new IBaseCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile data) {
                bindViewData(data);
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
            }
        }, force);
    }

    /**
     * The name is first and last name joined by one space, so "Ann" and "Lee" give "Ann Lee". The
     * star count comes from the cached UserInfo returned by getUser, not from the fetched profile,
     * so getUser must return a user here.
     */
    private void bindViewData(UserProfile data) {
        txtUserName.setText(data.getFirstName() + " " + data.getLastName());
        updateUserProfile(data.getPhoto());
        UserInfo userInfo = UserController.getInstance(getContext()).getUser();
        rbStars.setStars(userInfo.getAccountSecurityLevel());
    }

    private void selectProfilePicDialog() {
        // The view is inflated with no parent because it is handed to the dialog, which becomes
        // its container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_picture, null, false);
        View camera = view.findViewById(R.id.rlCamera);
        View album = view.findViewById(R.id.rlAlbum);
        final AlertDialog alertDialog = UIUtils.showViewDialog(getContext(), getString(R.string.my_avatar_select_title), view);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        album.setOnClickListener(v -> {
            alertDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/jpg"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started on the activity, so the request code comes back to the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(Intent.createChooser(intent, null), Const.REQUEST_CODE_PROFILE);
        });
        camera.setOnClickListener(v -> {
            // When state is false the camera is not opened here; WHAT_PERMISSION_GRANTED_CAMERA
            // calls toCamera without a check of its own.
            boolean state = PermissionUtils.setPermission(getActivity(), PermissionUtils.permissionCamera, PermissionUtils.REQUESTCODE_CAMERA);
            alertDialog.dismiss();
            if (state) toCamera();
        });
    }

    private void toCamera() {
        // The capture app is told to write the image to the Uri from Utils.getCameraUri. The
        // result comes back to the activity under REQUEST_CODE_CAMERA.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getCameraUri(getContext()));
        getActivity().startActivityForResult(intent, Const.REQUEST_CODE_CAMERA);
    }

    @Event(R.id.ivHeadImage)
    private void updateProfile(View view) {
        selectProfilePicDialog();
    }

    @Event(R.id.rlAccountSecurity)
    private void toAccountSecurity(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING_ACCOUNT_SAFE, GenericActivity.WHAT_HIDE_TITLE_BAR));
    }

    @Event(R.id.rlSetting)
    private void toSetting(View view) {
        startFragment(new Action(FragmentFactory.FRAG_MY_SETTING), R.string.my_others_setting);
    }

    @Event(R.id.rlInviteFriends)
    private void shareApp(View view) {
        ShareUtil.shareApp(getContext());
    }

    @Event(R.id.rlHowItWorks)
    private void howItWorks(View view) {
        Action action = new Action(FragmentFactory.FRAG_H5, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg3 = "https://static.walletapp.example/howitworks.html";
        startFragment(action);
    }

    @Event(R.id.rlHelpTutorials)
    private void help(View view) {
        UIUtils.showToast(getContext(), R.string.coming_soon);
    }

    /**
     * EventBus calls this method on the main thread, found by its name. Because the parameter is
     * Object, every posted event arrives here; anything that is not a BaseEvent, or has a what
     * code not matched below, is ignored.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) event;
            if (baseEvent.what == EventType.WHAT_USER_PROFILE_UPDATED) {
                // Here the event object must be a Uri, or the cast throws.
                changeUserPhoto((Uri) baseEvent.object);
            } else if (baseEvent.what == EventType.WHAT_PERMISSION_GRANTED_CAMERA) {
                toCamera(); // directly to camera
            } else if (baseEvent.what == EventType.WHAT_USER_EMAIL_VERIFY_OK) {
                // In both of these branches the stars are first set from the cached UserInfo. The
                // forced fetch then rebinds every view, stars included, once it succeeds.
                getUserProfile(true);
                UserInfo userInfo = UserController.getInstance(getContext()).getUser();
                rbStars.setStars(userInfo.getAccountSecurityLevel());
            } else if (baseEvent.what == EventType.WHAT_SET_PAY_PASSWORD_OK) {
                UserInfo userInfo = UserController.getInstance(getContext()).getUser();
                rbStars.setStars(userInfo.getAccountSecurityLevel());
                getUserProfile(true);
            }
        }
    }

    /**
     * The Uri's path is used directly as a local file path, so the Uri must name a file on disk.
     * The progress dialog is closed in both callbacks. On success the returned URL replaces the
     * shown photo; on failure the server's error description is shown as a toast.
     */
    private void changeUserPhoto(Uri uri) {
        showProgressDialog();
        File file = new File(uri.getPath());
        UserController.getInstance(getContext()).changeUserPhoto(file, new IBaseCallback<FileUploadResult>() {
            @Override
            public void onSuccess(FileUploadResult data) {
                closeProgressDialog();
                updateUserProfile(data.getUrl());
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorDesc);
            }
        });
    }

    /**
     * The same loader serves both the profile's photo URL and the URL returned by a new upload.
     */
    private void updateUserProfile(String url) {
        ImageUtil.getInstance(getContext()).loadImage(url, ivUserProfile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
