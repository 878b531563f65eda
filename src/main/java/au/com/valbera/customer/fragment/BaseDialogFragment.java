/*
 * A DialogFragment base that makes its dialog a bottom-anchored, full-width sheet with a
 * transparent background, no title and a custom window animation. It also keeps one reusable
 * loading dialog for subclasses. The style is applied in onActivityCreated, once the dialog
 * exists, and the progress helpers create the loading dialog lazily and reuse it afterwards.
 */
package au.com.valbera.customer.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.UIUtils;

public class BaseDialogFragment extends DialogFragment {


    protected Dialog mLoadingDialog;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set, and super.onActivityCreated
        // is what sets it, so this line has to come first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//标题
        super.onActivityCreated(savedInstanceState);

        setDialogStyle();
    }
    /**
     * 设置弹窗的样式
     */
    private void setDialogStyle() {
        WindowManager.LayoutParams params= getDialog().getWindow().getAttributes();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.dialog_anim_style);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // MATCH_PARENT width with WRAP_CONTENT height makes the sheet span the screen and fit its
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void showProgressDialog(String message) {
        // A dialog that exists but is hidden is shown again. If none exists, a new one is created;
        // one that is showing stays.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        } else if (mLoadingDialog == null) {
            // The message takes effect only here, on creation; later calls reuse the dialog with
            // its first message.
            mLoadingDialog = UIUtils.showProgressDialog(getActivity(), message, true);
        }
    }

    protected void showProgressDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        } else if (mLoadingDialog == null) {
            mLoadingDialog = UIUtils.showProgressDialog(getActivity());
        }
    }

    protected void closeProgressDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
