package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.FileUploadResult;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserProfile;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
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

/**
 * Screen with the signed-in user's name, avatar and security-level stars, plus entries to change
 * the avatar and open related pages.
 */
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
        // Paired with unregister in onDestroy, so events reach onEventMainThread until then.
        EventBus.getDefault().register(this);
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setMargin(getContext(), rlHeader);
        // Non-forced load; events 137 and 129 ask for a forced reload by passing true.
        getUserProfile(false);
    }

    private void getUserProfile(boolean force) {
        UserController.getInstance(getContext()).getUserProfile(new IBaseCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile data) {
                bindViewData(data);
            }

            // On failure the views keep their previous content and no message is shown.
            @Override
            public void onFailure(String errorCode, String errorDesc) {
            }
        }, force);
    }

    private void bindViewData(UserProfile data) {
        // A null first or last name prints as the text "null", so "Ann" with no last name shows
        // "Ann null".
        txtUserName.setText(data.getFirstName() + " " + data.getLastName());
        updateUserProfile(data.getPhoto());
        UserInfo userInfo = UserController.getInstance(getContext()).getUser();
        // The star count comes from the cached user, not from the profile just fetched.
        rbStars.setStars(userInfo.getAccountSecurityLevel());
    }

    private void selectProfilePicDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_picture, null, false);
        View v1 = view.findViewById(R.id.rlCamera);
        View v2 = view.findViewById(R.id.rlAlbum);
        final AlertDialog alertDialog = UIUtils.showViewDialog(getContext(), getString(R.string.my_avatar_select_title), view);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        v2.setOnClickListener(view1 -> {
            alertDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/jpg"});
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started on the activity, so request code 128 comes back to the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(Intent.createChooser(intent, null), 128);
        });
        v1.setOnClickListener(view12 -> {
            // 2 is the request code for the permission prompt. When state is false the camera is
            // not opened here; event 134 calls toCamera without a check of its own.
            boolean state = PermissionUtils.setPermission(getActivity(), PermissionUtils.permissionCamera, 2);
            alertDialog.dismiss();
            if (state) toCamera();
        });
    }

    private void toCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The full-size photo is written to this Uri instead of being returned in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getCameraUri(getContext()));
        getActivity().startActivityForResult(intent, 129);
    }

    @Event(R.id.ivHeadImage)
    private void updateProfile(View view) {
        selectProfilePicDialog();
    }

    @Event(R.id.rlAccountSecurity)
    private void toAccountSecurity(View view) {
        startFragment(new Action(532, 1));
    }

    @Event(R.id.rlSetting)
    private void toSetting(View view) {
        startFragment(new Action(52), R.string.my_others_setting);
    }

    @Event(R.id.rlInviteFriends)
    private void shareApp(View view) {
        ShareUtil.shareApp(getContext());
    }

    @Event(R.id.rlHowItWorks)
    private void howItWorks(View view) {
        Action action = new Action(15, 1);
        action.arg3 = "https://static.walletapp.example/howitworks.html";
        startFragment(action);
    }

    @Event(R.id.rlHelpTutorials)
    private void help(View view) {
        UIUtils.showToast(getContext(), R.string.coming_soon);
    }

    /**
     * EventBus calls this on the main thread for every posted object; only BaseEvent values with
     * the codes below have an effect.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent _event = (BaseEvent) event;
            if (_event.what == 132) {
                // For code 132 the event object must be a Uri, or the cast throws.
                changeUserPhoto((Uri) _event.object);
            } else if (_event.what == 134) {
                toCamera(); // directly to camera
            } else if (_event.what == 137) {
                getUserProfile(true);
                UserInfo userInfo = UserController.getInstance(getContext()).getUser();
                // Stars are set from the cached user now and again by bindViewData if the forced
                // reload succeeds.
                rbStars.setStars(userInfo.getAccountSecurityLevel());
            } else if (_event.what == 129) {
                UserInfo userInfo = UserController.getInstance(getContext()).getUser();
                rbStars.setStars(userInfo.getAccountSecurityLevel());
                getUserProfile(true);
            }
        }
    }

    private void changeUserPhoto(Uri uri) {
        showProgressDialog();
        // Only the Uri's path is used, so it has to name a readable local file.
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

    private void updateUserProfile(String url) {
        ImageUtil.getInstance(getContext()).loadImage(url, ivUserProfile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
