/*
 * Shows a payment code as a QR code and a bar code, regenerates it about once a minute, and
 * follows the code until it is used, then drives the payment to its result. Each resume checks for
 * a payable account; getAccountInfo then stores mAccount, getAccountToken stores mToken and builds
 * mPayCode, and a delayed listen on the code's usage link starts along with the refresh timer.
 * When the server reports the code used, an optional coupon change runs, then checkPayFlow picks
 * direct result polling, password entry or fingerprint entry from the reply. Authorization leads
 * to a waiting dialog, and the order result opens the transaction detail screen or a failure
 * dialog before the activity finishes. The callbacks share mAccount, mToken, mPayCode, the two
 * stored links, mFingerprintMatchResult and mHandler, so mAccount must be loaded before any token
 * call.
 */
package au.com.valbera.customer.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.common.paycode.EverySecondBasedCurrentTimeOtp;
import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.QRCodeActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.AccountToken;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.PayAuthResult;
import au.com.valbera.customer.bean.PayCodeInfo;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.FingerprintUtil;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.AlertDialog;
import au.com.valbera.customer.view.MyNumberInputView;
import au.com.valbera.customer.view.MyToolbar;
import au.com.valbera.zxing.encode.EncodingHandler;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_qr_code)
public class GenerateQRCodeFragment extends BaseFragment {

    @ViewInject(R.id.rlTool)
    private MyToolbar rlTool;

    @ViewInject(R.id.ivBarCode)
    private ImageView ivBarCode;

    @ViewInject(R.id.ivQRCode)
    private ImageView ivQRCode;

    @ViewInject(R.id.txtCodeInfo)
    private TextView txtCodeInfo;

    @ViewInject(R.id.ivPayMethodIcon)
    private SimpleDraweeView ivPayMethodIcon;

    @ViewInject(R.id.txtPayMethod)
    private TextView txtPayMethod;

    /**
     * This dialog is created on the first tap of the pay-method button. Until then
     * refreshPaymentMethod has nothing to refresh.
     */
    private PayMethodDialogFragment mPaymentMethodDialog;

    /**
     * Set only by getAccountInfo. Both token callbacks and checkPayPassword dereference it, so
     * every token call needs it loaded first.
     */
    private AccountInfo mAccount;
    /**
     * Holds the latest token response with at least one item. It supplies the token for code
     * generation and the payCodeUsage link template.
     */
    private AccountToken mToken;
    /**
     * The code string currently on screen. Both listen methods return early while it is empty.
     */
    private String mPayCode;
    private Handler mHandler;
    private CouponInfo mCouponInfo;
    /**
     * A single Runnable instance, so removeCallbacks in the timer methods can match and drop a
     * pending post.
     */
    private Runnable mRunnable = () -> refreshQRCode();

    /**
     * Both links are copied from the used pay code in checkPayFlow. The fingerprint, password and
     * waiting steps read them later, because those steps run from callbacks without the original
     * PayCodeInfo.
     */
    private String mAuthLink;
    private String mQueryOrderStatusLink;
    private FingerprintIdentify mFingerprintIdentify;
    private TextView mFingerprintAuthTip;
    private Dialog mFingerprintDialog;
    /**
     * Sent with every authPayment call. It becomes "unmatched" when fingerprint entry falls back
     * to password, and stays null if fingerprint was never tried.
     */
    private String mFingerprintMatchResult;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroy. onEventMainThread receives the posted
        // events in between.
        EventBus.getDefault().register(this);

        StatusBarUtil.darkMode(getActivity(), false);
        StatusBarUtil.setMargin(getContext(), rlTool);

        // The launch argument must be an Action. Its obj may be null, meaning no coupon, and then
        // checkPayment skips changePayment.
        Action action = (Action) getSerializable();
        mCouponInfo = (CouponInfo) action.obj;

        rlTool.setTransparent();
        rlTool.hideCmd(false);
        rlTool.setImgRes(R.drawable.more);

        // Created on the main thread, so the timer and the delayed listen both run there.
        // onDestroy nulls it, which turns later startTimerTask calls into no-ops.
        mHandler = new Handler();
    }

    private void startTimerTask() {
        if (mHandler != null) {
            // Posts mRunnable once, in place of any pending post. 60 * 1000 = 60,000 ms, so the code
            // is regenerated about a minute after each successful getAccountToken or refreshQRCode.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 60 * 1000);
        }
    }

    /**
     * Called when the code is used, illegal or its listen fails. This stops regeneration, which
     * would otherwise replace the code while a payment is in progress.
     */
    final void cancelTimerTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Runs on every resume, so coming back from the set-password or card screens restarts the
     * whole chain. On failure it toasts and finishes the activity.
     */
    private void getAccountInfo() {
        UserController.getInstance(getContext()).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                mAccount = accountInfo;
                getAccountToken(false);
            }

            @Override
            public void onFailure(String errorCode, String error) {
                UIUtils.showToast(getContext(), error);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * The full load, used after getAccountInfo, after the illegal-code dialog (with a loading
     * dialog) and on the token-refreshed event. Unlike refreshQRCode it starts a fresh usage
     * listen and refreshes the method dialog.
     */
    private void getAccountToken(boolean isShowLoading) {
        if (isShowLoading) {
            showProgressDialog();
        }

        UserController.getInstance(getContext()).getAccountToken(new IBaseCallback<AccountToken>() {
            @Override
            public void onSuccess(AccountToken accountToken) {
                closeProgressDialog();

                AccountInfo.AccountItem selectedItem = mAccount.getSelectedItem();
                // An empty item list or no selected account item is routed to onFailure, which
                // toasts and finishes the activity. In that case mToken keeps its previous value.
                if (accountToken.getItems() == null || accountToken.getItems().isEmpty() || selectedItem == null) {
                    onFailure("-1", getString(R.string.payment_no_account_token));
                    return;
                }
                mToken = accountToken;

                setSelectedMethod(selectedItem, txtPayMethod, ivPayMethodIcon);

                // getItemById can yield null for the selected id. createCodeInfo then toasts and
                // finishes instead of drawing.
                createCodeInfo(mToken.getItemById(selectedItem.getId()));

                // The listen is posted 1 second later, while the timer fires after 60 seconds.
                // Both run off the same mHandler.
                listenPayCodeStatus();
                startTimerTask();
                refreshPaymentMethod();
            }

            @Override
            public void onFailure(String errorCode, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, isShowLoading);
    }

    /**
     * Runs from the 60-second timer and after a payment-method change. It shows no progress dialog
     * and, on success, re-posts the timer.
     */
    private void refreshQRCode() {
        UserController.getInstance(getContext()).getAccountToken(new IBaseCallback<AccountToken>() {
            @Override
            public void onSuccess(AccountToken accountToken) {
                AccountInfo.AccountItem selectedItem = mAccount.getSelectedItem();
                if (accountToken.getItems() == null || accountToken.getItems().isEmpty() || selectedItem == null) {
                    onFailure("-1", getString(R.string.payment_no_account_token));
                    return;
                }
                mToken = accountToken;

                setSelectedMethod(selectedItem, txtPayMethod, ivPayMethodIcon);
                createCodeInfo(mToken.getItemById(selectedItem.getId()));

                // Hands the new code's URL to the listen that is already running, instead of
                // starting a second delayed listen as getAccountToken does.
                listenPayCodeChanged();
                startTimerTask();
            }

            @Override
            public void onFailure(String errorCode, String error) {
                UIUtils.showToast(getContext(), error);

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, false);
    }

    /**
     * Builds mPayCode from three inputs: the account-level token, the item's serial number and the
     * item's own token. It writes that one string as text and encodes it into both images, so
     * either scanner reads the same value.
     */
    private void createCodeInfo(AccountToken.ItemToken itemToken) {

        if (itemToken == null) {
            UIUtils.showToast(getContext(), R.string.payment_no_account_token);
            getActivity().finish();
            return;
        }

        final String token = mToken.getToken();
        final String serialNo = itemToken.getSerialNo();
        final String saltHex = itemToken.getToken();

        Utils.log("PayCode====SerialNo:" + serialNo);

        EverySecondBasedCurrentTimeOtp payCodeGenerator = new EverySecondBasedCurrentTimeOtp();
        mPayCode = payCodeGenerator.generate(token, serialNo, saltHex);

        // show pay code information
        txtCodeInfo.setText(mPayCode);

        // Display QR Code
        int qrCodeSize = getResources().getDimensionPixelSize(R.dimen.qr_code_size);
        // The size is a pixel value from a dimension resource. If the encoder returns null, the
        // previous image stays in place.
        Bitmap qrBitmap = EncodingHandler.createQRCode(mPayCode, qrCodeSize);
        if (qrBitmap != null) {
            ivQRCode.setImageBitmap(qrBitmap);
        }

        // Display Bar Code
        int barCodeWidth = getResources().getDimensionPixelSize(R.dimen.bar_code_width);
        int barCodeHeight = getResources().getDimensionPixelSize(R.dimen.bar_code_height);
        Bitmap barBitmap = EncodingHandler.createBarCode(mPayCode, barCodeWidth, barCodeHeight);
        if (barBitmap != null) {
            ivBarCode.setImageBitmap(barBitmap);
        }
    }

    /**
     * Builds the usage URL by replacing {pay_code} in the payCodeUsage link. For example, a
     * template ending in /{pay_code} with code 4821 becomes the same string ending in /4821.
     */
    private void listenPayCodeStatus() {
        if (TextUtils.isEmpty(mPayCode)) {
            return;
        }

        String payCodeUsage = mToken.getLink("payCodeUsage");
        final String listenPayCodeLink = payCodeUsage.replace("{pay_code}", mPayCode);

        // The listen starts 1000 ms after the code is shown. USED and ILLEGAL both stop the timer
        // first; any other status is ignored by this callback.
        mHandler.postDelayed(() -> {
            PaymentController.getInstance(getContext()).listenPayCode(listenPayCodeLink, new IBaseCallback<PayCodeInfo>() {

                @Override
                public void onSuccess(PayCodeInfo payCodeInfo) {
                    String status = payCodeInfo.getUsage_status();
                    if (Const.PayCodeStatus.USED.toString().equals(status)) {
                        cancelTimerTask();

                        checkPayment(payCodeInfo);
                        return;
                    }
                    if (Const.PayCodeStatus.ILLEGAL.toString().equals(status)) {
                        cancelTimerTask();

                        showRefreshTokenDialog();
                        return;
                    }
                }

                @Override
                public void onFailure(String errorCode, String error) {
                    // A failed listen is treated like an illegal code: the timer stops and the
                    // user is offered a token refresh.
                    cancelTimerTask();
                    showRefreshTokenDialog();
                }
            });
        }, 1000);
    }

    /**
     * With a coupon, the payment is first changed to apply it. Without one, the used pay code goes
     * straight to checkPayFlow.
     */
    final void checkPayment(PayCodeInfo payCodeInfo) {
        if (mCouponInfo == null) {
            checkPayFlow(payCodeInfo);
            return;
        }

        changePayment(payCodeInfo);
    }

    /**
     * Sends the coupon to the used code's change_payment link. If that fails, one dialog choice
     * continues with the unchanged payCodeInfo and the other finishes the activity.
     */
    private void changePayment(PayCodeInfo payCodeInfo) {
        String link = payCodeInfo.getLink("change_payment");
        PaymentController.getInstance(getContext()).changePayment(null, mCouponInfo, link, new IBaseCallback<PayCodeInfo>() {
            @Override
            public void onSuccess(PayCodeInfo payCodeInfo) {
                checkPayFlow(payCodeInfo);
            }

            @Override
            public void onFailure(String errorCode, String error) {
                UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, error, R.string.dialog_cancel, R.string.my_coupons_continue,
                        (dialog, which) -> checkPayFlow(payCodeInfo),
                        (dialog, which) -> getActivity().finish());
            }
        });
    }

    /**
     * mQueryOrderStatusLink is stored before branching, so the later password and fingerprint
     * paths can poll the order. "pass" polls at once with no dialog. "auth" with password or
     * fingerprint starts that entry, and any other combination does nothing.
     */
    final void checkPayFlow(PayCodeInfo payCodeInfo) {
        mQueryOrderStatusLink = payCodeInfo.getLink("query_order_status");
        if ("pass".equals(payCodeInfo.getAuth_status())) {
            listenPayResult(mQueryOrderStatusLink, null);
            return;
        }

        if ("auth".equals(payCodeInfo.getAuth_status())) {
            mAuthLink = payCodeInfo.getLink("auth");
            if ("password".equals(payCodeInfo.getAuth_mode())) {
                checkPayPassword(mAuthLink, mQueryOrderStatusLink);
                return;
            }
            if ("fingerprint".equals(payCodeInfo.getAuth_mode())) {
                checkPayFingerprint();
                return;
            }
        }
    }

    private void checkPayFingerprint() {
        // The exception callback is left empty. isFingerprintEnable decides below whether
        // fingerprint entry is offered at all.
        mFingerprintIdentify = new FingerprintIdentify(getContext(), e -> {
        });

        // If fingerprint is not usable, the result is marked unmatched and the user falls back to
        // the password path.
        if (!mFingerprintIdentify.isFingerprintEnable()) {
            mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
            UIUtils.showToast(getContext(), R.string.my_settings_finger_support_fail);
            checkPayPassword(mAuthLink, mQueryOrderStatusLink);
            return;
        }

        startIdentify();
    }

    private boolean isFingerCancel = false;

    /**
     * The dialog is shown first so mFingerprintAuthTip exists before any callback uses it. The 3
     * is the number of tries the library counts down in onNotMatch's availableTimes.
     */
    public void startIdentify() {
        showFingerDialog();
        isFingerCancel = false;
        mFingerprintIdentify.startIdentify(3, new BaseFingerprint.FingerprintIdentifyListener() {

            @Override
            public void onSucceed() {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintMatchResult = Const.FingerprintResult.matched.toString();
                // The fingerprint dialog is passed in so authPayment dismisses it on success.
                authPayment("fingerprint", null, mFingerprintMatchResult, mFingerprintDialog);
            }

            @Override
            public void onNotMatch(int availableTimes) {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                // Once no tries remain, identification stops and password entry begins. The tip
                // still shows the not-matched text and shakes afterwards.
                if (availableTimes <= 0) {
                    mFingerprintIdentify.cancelIdentify();
                    checkPayPassword(mAuthLink, mQueryOrderStatusLink);
                }
                mFingerprintAuthTip.setText(R.string.my_settings_finger_not_matched);
                mFingerprintAuthTip.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.view_shake));
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintIdentify.cancelIdentify();
                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                UIUtils.showToast(getContext(), R.string.my_settings_finger_not_matched_2);
                checkPayPassword(mAuthLink, mQueryOrderStatusLink);
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                if (isFingerCancel) {
                    return;
                }
                mFingerprintIdentify.cancelIdentify();
                mFingerprintMatchResult = Const.FingerprintResult.unmatched.toString();
                checkPayPassword(mAuthLink, mQueryOrderStatusLink);
            }
        });
    }

    /**
     * Any dismissal of this dialog, including through its cmd button, cancels identification and
     * calls FingerprintUtil.cancel.
     */
    public void showFingerDialog() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View view = factory.inflate(R.layout.dialog_verify_fingerprint, null, false);
        mFingerprintAuthTip = view.findViewById(R.id.desc);
        mFingerprintDialog = UIUtils.showSimpleDialog(getContext(), view);
        mFingerprintDialog.setOnDismissListener(v -> {
            if (mFingerprintIdentify != null) {
                mFingerprintIdentify.cancelIdentify();
            }
            FingerprintUtil.cancel();
        });
        view.findViewById(R.id.cmd).setOnClickListener(v -> closeFingerDialog());
    }

    private void closeFingerDialog() {
        if (mFingerprintDialog != null) {
            mFingerprintDialog.dismiss();
        }
    }

    /**
     * Six digit boxes. mPwdInputIdx counts the digits entered, from 0 to 6, and doubles as the
     * index of the next box to fill.
     */
    private TextView[] mPwdViews;
    private int mPwdInputIdx = 0;

    /**
     * If the account still needs a pay password, this opens the set-password screen instead of the
     * keypad. Returning resumes the fragment, and onResume reloads the account.
     */
    private void checkPayPassword(String authLink, String queryOrderStatusLink) {
        // Start set pay password
        if (Const.AccountStatus.NEED_PAY_PASSWORD.equals(mAccount.getStatus())) {
            Intent intent = new Intent();
            intent.putExtra(GenericActivity.EXTRA_ACTION, new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD));
            intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, getString(R.string.user_pay_password));
            intent.setClass(getContext(), GenericActivity.class);
            startActivity(intent);
            return;
        }

        inputPassword();
    }

    /**
     * Each call builds a new dialog and resets the index to 0. The dialog's listener finishes the
     * activity.
     */
    private void inputPassword() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View view = factory.inflate(R.layout.dialog_input_pay_password, null, false);

        mPwdViews = new TextView[6];
        mPwdViews[0] = view.findViewById(R.id.txtCode1);
        mPwdViews[1] = view.findViewById(R.id.txtCode2);
        mPwdViews[2] = view.findViewById(R.id.txtCode3);
        mPwdViews[3] = view.findViewById(R.id.txtCode4);
        mPwdViews[4] = view.findViewById(R.id.txtCode5);
        mPwdViews[5] = view.findViewById(R.id.txtCode6);
        mPwdInputIdx = 0;

        String message = getString(R.string.payment_password);
        final AlertDialog alertDialog = UIUtils.showViewDialog(getContext(), message, view, v -> getActivity().finish());
        MyNumberInputView calculatorView = view.findViewById(R.id.niKeyboard);
        calculatorView.setInputCallback(text -> {
            // The keypad's "." key is ignored. "DEL" clears the last filled box and does nothing
            // when none is filled; digits after the sixth are dropped.
            if (".".equals(text)) {
                return;
            }
            if ("DEL".equals(text)) {
                if (mPwdInputIdx == 0) {
                    return;
                }

                mPwdInputIdx--;
                mPwdViews[mPwdInputIdx].setText("");
                return;
            }

            if (mPwdInputIdx >= 6) {
                return;
            }

            mPwdViews[mPwdInputIdx++].setText(text);

            // After the sixth digit, the boxes are joined in order. For example
            // "1","2","3","4","5","6" gives "123456", which is sent with the stored fingerprint
            // result.
            if (mPwdInputIdx == 6) {
                String password = "";
                for (TextView txtView : mPwdViews) {
                    password += txtView.getText().toString();
                }

                authPayment("password", password, mFingerprintMatchResult, alertDialog);
            }
        });
    }

    /**
     * Posts to mAuthLink with the chosen mode. A "pass" status dismisses the entry dialog and
     * opens the waiting dialog; any other status becomes a failure carrying the auth-fail message.
     */
    private void authPayment(String authMode, String password, String fingerprintResult, final Dialog dialog) {
        showProgressDialog();
        PaymentController.getInstance(getContext())
                .authPayment(mAuthLink, authMode, password, fingerprintResult, new IBaseCallback<PayAuthResult>() {
            @Override
            public void onSuccess(PayAuthResult response) {
                closeProgressDialog();
                dialog.dismiss();

                if ("pass".equals(response.getStatus())) {
                    closeProgressDialog();
                    showWaitingDialog(mQueryOrderStatusLink);
                } else {
                    onFailure("-1", getString(R.string.payment_password_auth_fail));
                }
            }

            @Override
            public void onFailure(String errorCode, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);

                // A RISK_ASSESSMENT error clears all six boxes and keeps the dialog open for
                // another try. Any other error dismisses the dialog.
                if (NetManager.ErrorCode.RISK_ASSESSMENT.toString().equalsIgnoreCase(errorCode)) {
                    if (mPwdViews != null) {
                        mPwdInputIdx = 0;
                        for (TextView text : mPwdViews) {
                            text.setText("");
                        }
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The OK button stops payment watching and dismisses the dialog. Any dismissal of the waiting
     * dialog finishes the activity.
     */
    private void showWaitingDialog(String queryOrderStatusLink) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View view = factory.inflate(R.layout.dialog_pay_result_waiting, null, false);

        Button btnOK = view.findViewById(R.id.btnOK);

        String message = getString(R.string.payment_result_waiting_tip);
        final AlertDialog alertDialog = UIUtils.showViewDialog(getContext(), message, view);

        btnOK.setOnClickListener(v -> {
            alertDialog.dismiss();
            PaymentController.getInstance(getContext()).stopWatchingPayment();
        });
        alertDialog.setOnDismissListener(v -> getActivity().finish());

        listenPayResult(queryOrderStatusLink, alertDialog);
    }

    /**
     * The dialog is null on the "pass" path. On success the transaction detail screen opens before
     * the activity finishes. WHAT_COUPONS_PAID is posted only for a SUCCESS order with a coupon.
     */
    private void listenPayResult(String queryOrderStatusLink, final Dialog dialog) {
        PaymentController.getInstance(getContext()).listenPayment(queryOrderStatusLink, new IBaseCallback<OrderInfo>() {
            @Override
            public void onSuccess(OrderInfo orderInfo) {
                // The detail screen is started before the activity finishes below, so it remains
                // as the next screen.
                showTransactionDetail(orderInfo);

                if (Const.OrderStatus.SUCCESS.toString().equals(orderInfo.getStatus())
                        && mCouponInfo != null) {
                    EventBus.getDefault().post(new BaseEvent(EventType.WHAT_COUPONS_PAID));
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorCode, String error) {
                // The failure dialog finishes the activity when it is dismissed; the waiting
                // dialog goes without finishing it.
                showFailedDialog(error);

                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showTransactionDetail(OrderInfo orderInfo) {
        Action action = new Action(FragmentFactory.FRAG_TRANSACTION_DETAIL);
        // The order's detail link is passed to the detail fragment through arg3.
        action.arg3 = orderInfo.getLink("detail");
        startFragment(action);
    }

    /**
     * An empty message keeps the description from the layout. Dismissing this dialog finishes the
     * activity.
     */
    private void showFailedDialog(String message) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        View view = factory.inflate(R.layout.dialog_pay_result_fail, null, false);

        TextView desc = view.findViewById(R.id.desc);
        if (!TextUtils.isEmpty(message)) {
            desc.setText(message);
        }

        String dialogTitle = getString(R.string.payment_result_fail_tip);
        final AlertDialog alertDialog = UIUtils.showViewDialog(getContext(), dialogTitle, view);
        alertDialog.setOnDismissListener(v -> getActivity().finish());
    }

    /**
     * Confirming reruns getAccountToken with a loading dialog, which draws a new code and restarts
     * the usage listen and the timer. An exception while showing the dialog is printed and not
     * rethrown.
     */
    final void showRefreshTokenDialog() {
        String tip = getString(R.string.payment_pay_code_illegal);
        try {
            UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, tip, R.string.dialog_confirm,
                    (dialog, which) -> getAccountToken(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the usage URL for the new code, as in listenPayCodeStatus. The existing watch is
     * then pointed at it rather than a new listen being started.
     */
    private void listenPayCodeChanged() {
        if (TextUtils.isEmpty(mPayCode)) {
            return;
        }

        String payCodeUsage = mToken.getLink("payCodeUsage");
        final String listenPayCodeLink = payCodeUsage.replace("{pay_code}", mPayCode);

        PaymentController.getInstance(getContext()).listenUrlChanged(listenPayCodeLink);
    }

    /**
     * Choosing a method in the dialog runs refreshQRCode, which reads the selected item again and
     * redraws both codes.
     */
    @Event(R.id.ivPayMethod)
    private void showPaymethodDialog(View v) {
        if (mPaymentMethodDialog == null) {
            mPaymentMethodDialog = new PayMethodDialogFragment(getActivity());
            mPaymentMethodDialog.setResultListener(methodName -> refreshQRCode());
        }
        mPaymentMethodDialog.show();
    }

    private void refreshPaymentMethod() {
        if (mPaymentMethodDialog != null) {
            mPaymentMethodDialog.refresh();
        }
    }

    /**
     * One choice opens the card-add screen with its title bar hidden; the other finishes the
     * activity.
     */
    private void needBindCard() {
        String message = getString(R.string.payment_need_bind_card);
        UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, message, R.string.dialog_cancel,
                R.string.payment_bind_card_now,
                (dialog, which) -> startFragment(new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR)),
                (dialog, which) -> getActivity().finish());
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no payable account item, only the bind-card prompt shows and no code is generated.
        if (!UserController.getInstance(getContext()).hasPayableAccountItem()) {
            needBindCard();
        } else {
            getAccountInfo();
        }
    }

    /**
     * The parameters shadow the view fields of the same names. A null method leaves the current
     * text and icon unchanged.
     */
    private void setSelectedMethod(AccountInfo.AccountItem selectedMethod, TextView txtPayMethod,
                                   SimpleDraweeView ivPayMethodIcon) {
        if (selectedMethod == null) {
            return;
        }

        txtPayMethod.setText(selectedMethod.getName());
        ImageUtil.getInstance(getContext()).loadImage(selectedMethod.getLogo(), ivPayMethodIcon);
    }

    @Event(R.id.btnScan)
    private void paymentScan(View view) {
        Intent intent = new Intent(getContext(), QRCodeActivity.class);
        // Opens QRCodeActivity with action_type set to 0.
        intent.putExtra("action_type", 0);
        startActivity(intent);
    }

    /**
     * EventBus delivers this on the main thread. WHAT_ACCOUNT_TOKEN_REFRESHED re-fetches the token
     * without a loading dialog.
     */
    public void onEventMainThread(Object event) {
        // Event types other than WHAT_ACCOUNT_TOKEN_REFRESHED, and objects that are not BaseEvent,
        // are ignored.
        if (event instanceof BaseEvent) {
            BaseEvent e = (BaseEvent) event;
            if (e.what == EventType.WHAT_ACCOUNT_TOKEN_REFRESHED) {
                getAccountToken(false);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelTimerTask();
        // Also drops the 1-second usage-listen post if it is still pending. Nulling the handler
        // makes later timer calls from late callbacks do nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        EventBus.getDefault().unregister(this);

        // Both controller watches are stopped so they do not call back into this fragment once it
        // is destroyed.
        PaymentController.getInstance(getContext()).stopWatchingPayCode();
        PaymentController.getInstance(getContext()).stopWatchingPayment();
    }

}
