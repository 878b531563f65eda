/*
 * Home activity. It records the screen size, adds the main fragment and, if MainController holds a
 * notification of a known type, opens its order detail in GenericActivity. Back asks for exit
 * confirmation. A gallery pick or camera shot is sent through UCrop, and the cropped image is
 * posted on EventBus. Camera and location permission results become EventBus events on grant and a
 * toast on denial.
 */
package au.com.valbera.customer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.NotifyBean;
import au.com.valbera.customer.controller.MainController;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.fragment.BaseFragment;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import com.yalantis.ucrop.UCrop;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored in static UIUtils fields for other code to read; they are captured once per
        // creation.
        UIUtils.SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
        UIUtils.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
        BaseFragment main = FragmentFactory.createFragment(FragmentFactory.FRAG_MAIN);
        // Added with tag "Main" and put on the back stack. commitAllowingStateLoss does not throw
        // if the state has already been saved.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, main, "Main").addToBackStack(null).commitAllowingStateLoss();
        showNotifyMsg();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is skipped, so back never closes the activity directly; it closes only when the
        // user confirms the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        MainActivity aty = this;
        // On confirm this activity finishes, BaseActivity.destroyAll is called and the
        // PaymentController singleton is destroyed.
        UIUtils.showSystemDialog(this, R.string.dialog_title_tip, getString(R.string.dialog_msg_close_confirm), (dialog, which) -> {
            aty.finish();
            BaseActivity.destroyAll();
            PaymentController.getInstance(aty).destroy();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through and are ignored.
        if (resultCode == Activity.RESULT_OK) {

            // A gallery pick needs data for its Uri, while the camera result reads from the cache
            // Uri from Utils.getCacheImageUri and does not use data.
            if (requestCode == Const.REQUEST_CODE_PROFILE && data != null) {
                Uri inputUri = data.getData();
                startCrop(inputUri);
                return;
            }

            if (requestCode == Const.REQUEST_CODE_CAMERA) {
                Uri imageUri = Utils.getCacheImageUri(this);
                startCrop(imageUri);
                return;
            }
            // The cropped output goes to any EventBus subscriber as WHAT_USER_PROFILE_UPDATED,
            // with the Uri in the event's object field.
            if (requestCode == UCrop.REQUEST_CROP) {
                Uri croppedFileUri = UCrop.getOutput(data);
                BaseEvent baseEvent = new BaseEvent(EventType.WHAT_USER_PROFILE_UPDATED);
                baseEvent.object = croppedFileUri;
                EventBus.getDefault().post(baseEvent);
                return;
            }
        }
    }

    private void startCrop(@NonNull Uri uri) {
        // The destination comes from the same helper that supplies the camera input Uri.
        Uri destinationUri = Utils.getCacheImageUri(this);
        UCrop uCrop = UCrop.of(uri, destinationUri);

        // The value from UIUtils.dip2px for 150 caps both sides, and the 1:1 ratio keeps the crop
        // square.
        int maxSize = UIUtils.dip2px(this, 150);

        uCrop = uCrop.withAspectRatio(1, 1);
        uCrop = uCrop.withMaxResultSize(maxSize, maxSize);
        // The crop result comes back through onActivityResult with UCrop.REQUEST_CROP.
        uCrop.start(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Only camera and location are handled; any other granted code is ignored.
                if (requestCode == PermissionUtils.REQUESTCODE_CAMERA) {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_PERMISSION_GRANTED_CAMERA));
                    return;
                }
                if (requestCode == PermissionUtils.REQUESTCODE_LOCATION) {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_PERMISSION_GRANTED_LOCATION));
                    return;
                }

            }

            @Override
            public void onPermissionFailure(int requestCode) {
                if (requestCode == PermissionUtils.REQUESTCODE_CAMERA) {
                    PermissionUtils.showRightsToast(permissions, MainActivity.this);
                    return;
                }
                if (requestCode == PermissionUtils.REQUESTCODE_LOCATION) {
                    PermissionUtils.showRightsToast(permissions, MainActivity.this);
                    return;
                }

            }
        });
    }

    private void showNotifyMsg() {
        NotifyBean notifyBean = MainController.getInstance(this).getNotifyBean();
        // Only these four types open the order detail. A null bean or any other type leaves the
        // stored bean untouched.
        if (notifyBean != null &&
                ("payment".equals(notifyBean.getType())
                        || "topUp".equals(notifyBean.getType())
                        || "transfer".equals(notifyBean.getType())
                        || "recipient".equals(notifyBean.getType()))) {
            Action action = new Action(FragmentFactory.FRAG_ORDER_DETAIL);
            action.arg3 = MainController.getInstance(this).getNotifyBean().getLink();
            Intent i = new Intent();
            i.putExtra(GenericActivity.EXTRA_TITLE_NAME, getString(R.string.order_title));
            i.putExtra(GenericActivity.EXTRA_ACTION, action);
            i.setClass(this, GenericActivity.class);
            startActivity(i);
            // Cleared after launch, so the same notification does not open again on the next
            // creation.
            MainController.getInstance(this).setNotifyBean(null);
        }
    }
}
