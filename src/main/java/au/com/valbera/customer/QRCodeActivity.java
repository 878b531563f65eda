package au.com.valbera.customer;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.UIUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Scans a QR code from the camera preview and opens the screen for what it holds: a merchant's
 * collect code (a link with a "collectcodes" path segment) the amount entry, an order code (an
 * "ordercodes" link) the order confirmation, anything else the scan error screen.
 */
@ContentView(R.layout.activity_qrcode)
public class QRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    @ViewInject(R.id.surfaceView)
    private SurfaceView surfaceView;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mHasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView.getHolder().addCallback(this);
        // The callers don't ask for the camera; a refusal is answered in onRequestPermissionsResult.
        PermissionUtils.setPermission(this, PermissionUtils.permissionCamera, PermissionUtils.REQUESTCODE_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtils.checkPermissions(this, PermissionUtils.permissionCamera) == null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                openCamera();
            }

            @Override
            public void onPermissionFailure(int requestCode) {
                // Offers the settings page; declining closes the scanner.
                PermissionUtils.showRightsAlertToSettings(permissions, QRCodeActivity.this);
            }
        });
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            UIUtils.showToast(this, R.string.rights_hint_camera_fail);
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        mPreviewSize = parameters.getPreviewSize();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // The screen is held upright while the sensor lies sideways.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mHasSurface) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            return;
        }
        mCamera.startPreview();
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * Each preview frame (NV21: its first width*height bytes are the luminance) is searched for a QR
     * code until one is read.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera == null) {
            return;
        }
        int width = mPreviewSize.width;
        int height = mPreviewSize.height;
        String text;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return;
        }
        releaseCamera();
        handleResult(text);
    }

    /**
     * Both codes are links the payment screens call as they are, so a code is told apart by its
     * path: Const.RESTApi.KEY_COLLECT_CODES goes to PayCollectFragment (40), KEY_ORDER_CODES to
     * PayConfirmFragment (43), and any other text to QRCodeErrorFragment (90), which shows it.
     */
    private void handleResult(String text) {
        Uri uri = Uri.parse(text);
        boolean isLink = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        List<String> segments = uri.getPathSegments();
        Action action;
        String title = null;
        if (isLink && segments.contains(Const.RESTApi.KEY_COLLECT_CODES)) {
            action = new Action(FragmentFactory.FRAG_PAYMENT);
            title = getString(R.string.payment_to);
        } else if (isLink && segments.contains(Const.RESTApi.KEY_ORDER_CODES)) {
            action = new Action(FragmentFactory.FRAG_PAYMENT_ORDER_CODE);
        } else {
            // The error screen has its own top bar.
            action = new Action(FragmentFactory.FRAG_SCAN_QRCODE_ILLEGAL, GenericActivity.WHAT_HIDE_TITLE_BAR);
        }
        action.arg3 = text;
        startFragment(action, title);
        finish();
    }
}
