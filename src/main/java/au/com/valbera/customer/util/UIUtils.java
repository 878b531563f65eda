/*
 * Static helpers for the Android UI layer: toasts, progress and confirmation dialogs, popup
 * windows with a dimmed background, soft-keyboard control, dp-to-pixel and screen-size queries,
 * keyboard-aware scrolling, slide animations and button state. Two mutable static fields,
 * SCREEN_WIDTH and SCREEN_HEIGHT, size popups and stand in for a view's width when it has not been
 * measured. Overloads delegate to one full method per feature, so non-cancelable dialogs and
 * button recoloring each live in one place. Popups and dimming work as a pair: showPopupWindow
 * dims the activity to half alpha, and the dismiss listener installed by createPopupWindow
 * restores it.
 */
package au.com.valbera.customer.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.valbera.customer.R;
import au.com.valbera.customer.view.AlertDialog;

/**
 * UI辅助类
 *
 */
public class UIUtils {

    /**
     * Fallback screen size in pixels. createPopupWindow multiplies its positive ratios by these,
     * and setAnimationX uses the width when the view reports zero width. Both are plain public
     * statics, so the value last assigned is the one used.
     */
    public static int SCREEN_WIDTH = 720;
    public static int SCREEN_HEIGHT = 1080;

    /**
     * 弹出Toast，调用方法
     *
     * @param context
     * @param message
     * @param duration
     */
    public static final void showToast(Context context, String message, int duration) {
        // A null context is ignored here. The two shorter overloads always use Toast.LENGTH_SHORT.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, duration).show();
    }

    /**
     * 弹出Toast，调用方法
     *
     * @param context
     * @param message
     */
    public static final void showToast(Context context, int message) {
        // Resolves the string resource id to text before delegating, so message must be a valid
        // string resource id.
        showToast(context, context.getResources().getString(message), Toast.LENGTH_SHORT);
    }

    public static final void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }


    /**
     * 弹出进度 dialog
     *
     * @param context
     * @param title
     * @param cancelable
     * @return
     */
    public static Dialog showProgressDialog(Context context, String title, boolean cancelable) {
        // Any exception while inflating or showing is printed and the method returns null, so
        // callers must null-check before dismissing.
        try {
            View progressView = LayoutInflater.from(context).inflate(R.layout.alertdialog_progress, null);

            // 填充title
            TextView titleView = (TextView) progressView.findViewById(R.id.desc);

            // The layout must contain a TextView with id desc. If it is missing, findViewById
            // returns null and the NullPointerException is caught, so the method returns null.
            titleView.setText(title);

            Dialog dialog = new Dialog(context);
            // The title feature must be requested before setContentView. The transparent
            // background lets the inflated layout supply its own shape.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(cancelable);
            dialog.setContentView(progressView);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Dialog showProgressDialog(Context context, int title, boolean cancelable) {
        return showProgressDialog(context, context.getResources().getString(title), cancelable);
    }

    public static Dialog showProgressDialog(Context context) {
        // Default loading dialog shows the loading_tip text and can be cancelled with the back
        // key.
        return showProgressDialog(context, R.string.loading_tip, true);
    }

    /**
     * 弹出view dialog
     *
     * @param context
     * @param title
     * @param view
     * @return
     */
    public static AlertDialog showViewDialog(Context context, String title, View view, View.OnClickListener listener) {
        // The dialog cannot be cancelled with the back key, so it closes only through its own
        // controls. The listener is handed to the dialog's close handling and may be null, which
        // is what the three-argument overload passes.
        AlertDialog alertDialog = new AlertDialog(context);
        alertDialog.setTitle(title);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setCloseListenrer(listener);
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog showViewDialog(Context context, String title, View view) {
        return showViewDialog(context,title,view,null);
    }

    /**
     * 弹出简单的View 对话框,自己控制按钮部分
     *
     * @param context
     * @param view
     * @return
     */
    public static Dialog showSimpleDialog(final Context context, View view) {
        {
            final Dialog dialog;
            dialog = new Dialog(context);
            // Width and height are set to WRAP_CONTENT on the window attributes, so the dialog
            // takes the size of the given view. Because the dialog is not cancelable, the view
            // must offer some way to dismiss the returned dialog.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        }
    }

    /**
     * 弹出系统AlertDialog对话框（标题）
     *
     * @param context
     * @param msg
     * @param listener 确认按钮回调
     * @return
     */
    public static Dialog showSystemDialog(Context context, int title, String msg, DialogInterface.OnClickListener listener) {
        // Confirm dialog with two buttons: the positive button runs listener and the negative
        // button only dismisses. The back key does not close it.
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_confirm, listener)
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
                .create();
        alertDialog.show();
        // AlertDialog buttons exist only after show(), so recoloring must come after it. Any
        // failure here is printed and the dialog is still returned with default colors.
        try {
            Button btnPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btnNag = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            btnNag.setTextColor(context.getResources().getColor(R.color.generic_summary_color));
            btnPos.setTextColor(context.getResources().getColor(R.color.theme_color));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * 弹出系统AlertDialog，无取消文字和取消回调时仅有确认按钮
     *
     * @param context
     * @param title
     * @param msg
     * @param cancelText
     * @param confirmText
     * @param btnPosOnClickListener
     * @param btnNagOnClickListener
     * @return
     */
    public static Dialog showSystemDialog(Context context, int title, String msg, int cancelText, int confirmText, DialogInterface.OnClickListener btnPosOnClickListener, DialogInterface.OnClickListener btnNagOnClickListener) {

        android.app.AlertDialog alertDialog;
        // A cancel button is added when cancelText is a positive resource id or a cancel listener
        // is given. showAlertDialog passes -1 and null, so it gets only the confirm button.
        if (cancelText > 0 || btnNagOnClickListener != null) {
            alertDialog = new android.app.AlertDialog.Builder(context).setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(cancelText, btnNagOnClickListener)
                    .setPositiveButton(confirmText, btnPosOnClickListener)
                    .create();
        } else {
            alertDialog = new android.app.AlertDialog.Builder(context).setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(confirmText, btnPosOnClickListener)
                    .create();
        }
        alertDialog.show();

        // The positive button is recolored first. If the negative lookup or recolor then throws,
        // the positive color stays applied and the exception is only printed.
        try {
            Button btnPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPos.setTextColor(context.getResources().getColor(R.color.theme_color));
            Button btnNag = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNag.setTextColor(context.getResources().getColor(R.color.generic_summary_color));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * 弹出系统AlertDialog对话框（标题）
     *
     * @param context
     * @param msg
     * @param listener 确认按钮回调
     * @return
     */
    public static Dialog showAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
        // Calls the seven-argument form with cancelText -1 and no cancel listener, so only the
        // dialog_ok button appears.
        return showSystemDialog(context, R.string.dialog_title_tip, msg, -1, R.string.dialog_ok, listener, null);
    }

    public static Dialog showAlertDialog(Context context, String msg) {
        // The default confirm action just dismisses the dialog.
        return showAlertDialog(context, msg, (dialog, which) -> dialog.dismiss());
    }

    /**
     * 弹出系统AlertDialog对话框（标题）
     *
     * @param context
     * @param msg
     * @return
     */
    public static Dialog showSystemDialog(Context context, int title, String msg, int confirmText, DialogInterface.OnClickListener listener) {
        // Passes dialog_cancel as cancelText. That is a positive resource id, so this variant
        // always shows a cancel button, which has no listener of its own.
        return showSystemDialog(context, title, msg, R.string.dialog_cancel, confirmText, listener, null);
    }

    /**
     * 检查软键盘显示状态
     *
     * @param context
     * @param inputView
     * @return
     */
    public static boolean isSoftKeyboardOpen(Context context, View inputView) {
        // Reads the softInputMode stored in the activity's window attributes, which
        // showSoftKeyboard and hideSoftKeyboard(Context, View) set to VISIBLE or HIDDEN. The
        // result reflects that recorded mode, not a measurement of the screen. context must be an
        // Activity or the cast throws ClassCastException.
        return ((Activity) context).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    /**
     * 显示软键盘
     *
     * @param context
     * @param inputView
     */
    public static void showSoftKeyboard(Context context, View inputView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED requests the keyboard even if the user did not focus the view. The mode then
        // written to the attributes is what isSoftKeyboardOpen reports. context must be an
        // Activity.
        imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
        ((Activity) context).getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    /**
     * 隐藏软键盘
     *
     * @param context
     * @param inputView
     */
    public static void hideSoftKeyboard(Context context, View inputView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using inputView's window token, so the view must be attached. It then
        // records HIDDEN for isSoftKeyboardOpen.
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        ((Activity) context).getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    /**
     * 隐藏软键盘
     *
     * @param activity activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Acts only when the input method is active and a focused view with a window token exists.
        // HIDE_NOT_ALWAYS does not hide a keyboard shown with SHOW_FORCED, as showSoftKeyboard
        // does; for that case use the (Context, View) overload.
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            if (activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }

    /**
     * Each size is either a ratio of SCREEN_WIDTH or SCREEN_HEIGHT, or, when zero or negative, a
     * raw layout value passed through unchanged, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     * Example: relWidth 0.8 with SCREEN_WIDTH 720 gives (int) 576.0 = 576 px, while relHeight -2
     * stays -2.
     */
    public static PopupWindow createPopupWindow(final Activity activity, View popContentView, float relWidth, float relHeight) {
        int width = 0;
        int height = 0;

        if (relWidth <= 0) {
            width = (int) relWidth;
        } else {
            width = (int) (SCREEN_WIDTH * relWidth);
        }

        if (relHeight <= 0) {
            height = (int) relHeight;
        } else {
            height = (int) (SCREEN_HEIGHT * relHeight);
        }

        // The final true makes the popup focusable, so it takes input focus and the back key
        // dismisses it.
        PopupWindow popupWindow = new PopupWindow(popContentView, width, height, true);

        // 设置popupwindow外面可点击取消
        popupWindow.setTouchable(true);
        // A non-null background is set alongside outside-touchable because on older platform
        // versions PopupWindow needs a background to dismiss on outside touches.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Every dismissal, however it is triggered, resets the activity alpha to 1.0 and clears
        // the dim flag. This undoes the 0.5 dimming applied by showPopupWindow.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                setBackgroundAlpha(activity, 1.0f);
            }
        });

        return popupWindow;
    }


    /**
     * 显示PopupWindow
     *
     * @param activity
     * @param anchor
     */
    public static PopupWindow showPopupWindow(final Activity activity, View popContentView, int relWidth, int relHeight, View anchor) {
        // relWidth and relHeight are ints here and are widened to float, so only whole multiples
        // of the screen size or raw values like -2 can be expressed; 1 gives the full
        // SCREEN_WIDTH. The popup is shown below anchor, and then the activity is dimmed to 0.5.
        PopupWindow popupWindow = createPopupWindow(activity, popContentView, relWidth, relHeight);
        popupWindow.showAsDropDown(anchor);
        setBackgroundAlpha(activity, 0.5f);
        return popupWindow;
    }

    /**
     * 把dip值转化成像素(px)单位
     *
     * @param context
     * @param dip
     * @return
     */
    public static int dip2px(Context context, int dip) {
        // Uses density only, like the float overload, so the user's font size setting does not
        // change it.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive input. Example:
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 设置屏幕背景透明度
     *
     * @param activity
     * @param alpha
     */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        // Alpha 1.0 clears FLAG_DIM_BEHIND and any other value adds it. The comparison is exact,
        // so only 1.0f restores the undimmed state. The attributes must be written back with
        // setAttributes for the window to pick up the change.
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        if (alpha == 1.0f) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(layoutParams);
    }


    /**
     * 把dip值转化成像素(px)单位
     *
     * @param context
     * @param dip
     * @return
     */
    public static int dip2px(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as the int overload. Example: 1.5 dp at density 3.0 gives 4.5 + 0.5 = 5.0,
        // so 5 px.
        return (int) (dip * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // Reads the metrics of the default display through WindowManager. The value is in pixels
        // and follows the current orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // Same display query as getScreenWidth, but returns heightPixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 设置EditText光标在字符串结束位置
     *
     * @param editText
     */
    public static void setSelection(EditText editText) {
        // Places the cursor after the last character, for example after setText, so typing
        // continues at the end.
        Editable editable = editText.getEditableText();
        Selection.setSelection(editable, editText.getEditableText().length());
    }

    /**
     * 添加layout点击监听（用于软键盘和可编辑控件之间的智能滑动）
     *
     * @param rootView    root view
     * @param navigatorView scrollView
     */
    public static void addLayoutListener(final View rootView, final View navigatorView) {
        // Runs on every global layout pass. The keyboard is taken as open when the visible frame's
        // bottom is more than a quarter of the root height above the root's bottom. Example: root
        // height 1920 and visible bottom 1200 give a difference of 720, which is more than 480, so
        // the keyboard counts as open.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();

            int heightDifference = screenHeight - (r.bottom);

            // 如果高度差超过屏幕的1/4，说明键盘弹起（小于1/4可以忽略不计）
            if (heightDifference > screenHeight / 4) {
                // 弹起
                int[] location = new int[2];
                navigatorView.getLocationInWindow(location);

                // Continuing the example: a navigatorView whose top is at 1000 with height 300
                // ends at 1300, so h = 100 and the root scrolls to 100. Zero or negative h means
                // the view is already visible, so nothing scrolls.
                int h = location[1] + navigatorView.getHeight() - r.bottom;
                if (h > 0) {
                    smoothScroll(rootView, h);
                }
            } else {
                // 收起
                rootView.scrollTo(0, 0);
            }
        });
    }

    /**
     * 动画滑动
     *
     * @param rootView scrollView
     * @param h        height
     */
    private static void smoothScroll(View rootView, int h) {
        // Animates scrollY from its current value to h over 100 ms. h is an absolute target, not a
        // delta, so repeated layout passes with the same h settle at the same offset.
        ValueAnimator animator = ValueAnimator.ofInt(rootView.getScrollY(), h);
        animator.setDuration(100);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            rootView.scrollTo(0, value);
        });
        animator.start();
    }

    /**
     * Animation types for setAnimationX. The IN values slide a view in and make it VISIBLE; the
     * OUT values slide it out and make it GONE.
     */
    public static final int L2R_IN = 1;
    public static final int L2R_OUT = 2;
    public static final int R2L_IN = 3;
    public static final int R2L_OUT = 4;

    /**
     * add animation
     *
     * @param view          view
     * @param animationType paramter
     */
    public static void setAnimationX(View view, int animationType) {
        // A null view is ignored. The slide distance is the view's own width, or SCREEN_WIDTH
        // before the view is measured. An unknown type hides the view at once with no animation.
        // Visibility is applied right after the 300 ms animation starts, not when it ends.
        if (view == null) {
            return;
        }

        int width = view.getWidth() > 0 ? view.getWidth() : SCREEN_WIDTH;
        int visibleType = View.VISIBLE;
        TranslateAnimation mShowAnimation = null;
        switch (animationType) {
            case L2R_IN:
                mShowAnimation = new TranslateAnimation(-width, 0, 0, 0);
                break;
            case R2L_IN:
                mShowAnimation = new TranslateAnimation(width, 0, 0, 0);
                break;
            case L2R_OUT:
                mShowAnimation = new TranslateAnimation(0, width, 0, 0);
                visibleType = View.GONE;
                break;
            case R2L_OUT:
                mShowAnimation = new TranslateAnimation(0, -width, 0, 0);
                visibleType = View.GONE;
                break;
            default:
                visibleType = View.GONE;
                break;
        }
        if (mShowAnimation != null) {
            mShowAnimation.setDuration(300);
            view.startAnimation(mShowAnimation);
        }
        view.setVisibility(visibleType);
    }

    /**
     * 设置button状态
     *
     * @param context  context
     * @param view     view
     * @param isEnable status
     */
    public static void setButtonState(Context context, Button view, boolean isEnable) {
        // Enabled uses the ripple background with theme_color text. Disabled uses the disabled
        // drawable with theme_color_light text and turns off clicks.
        if (isEnable) {
            view.setBackgroundResource(R.drawable.btn_ripple_bg);
            view.setTextColor(context.getResources().getColor(R.color.theme_color));
            view.setEnabled(true);
        } else {
            view.setBackgroundResource(R.drawable.btn_disabled_radius_nm);
            view.setTextColor(context.getResources().getColor(R.color.theme_color_light));
            view.setEnabled(false);
        }
    }
}
