/*
 * Collects a six-digit payment password from a number pad, masked by default, and checks it with
 * the server before opening the next screen for the target page. The keypad callback fills mViews
 * in order and calls verify() when the sixth digit lands; a failure clears the cells and the
 * index. The eye icon flips the ivPassword tag between "0" and "1", and showPassword(boolean)
 * applies the matching input type and transformation to all six cells. On success with target
 * changePayPwd, the typed password itself is forwarded as arg5.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyResult;
import au.com.valbera.customer.controller.UICallback;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_verify_pay_password)
public class VerifyPayPwdFragment extends BaseFragment {

    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;
    @ViewInject(R.id.itemCode1)
    private TextView txtCode1;
    @ViewInject(R.id.itemCode2)
    private TextView txtCode2;
    @ViewInject(R.id.itemCode3)
    private TextView txtCode3;
    @ViewInject(R.id.itemCode4)
    private TextView txtCode4;
    @ViewInject(R.id.itemCode5)
    private TextView txtCode5;
    @ViewInject(R.id.itemCode6)
    private TextView txtCode6;
    @ViewInject(R.id.ivPassword)
    private ImageView ivPassword;

    /**
     * Number of filled cells, from 0 to 6, which is also the index of the next cell to fill.
     */
    private int mInputIndex;
    private TextView[] mViews;
    private int mTargetPage;

    private String mVerifyUrl;
    private String mUserId;
    /**
     * Taken from arg5 and passed to verifyPayPassword along with the user id.
     */
    private String mToken;

    private String mCallbackId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();

        mTargetPage = action.arg0;
        mVerifyUrl = action.arg3;
        mUserId = action.arg4;
        mToken = action.arg5;

        mCallbackId = action.callbackId;

        mViews = new TextView[] {txtCode1, txtCode2, txtCode3, txtCode4, txtCode5, txtCode6};

        // Every input other than "DEL" is written into the next cell as it comes.
        niKeyboard.setInputCallback(input -> {
            if ("DEL".equals(input)) {
                if (mInputIndex == 0)
                    return;
                mViews[--mInputIndex].setText("");
            } else {
                if (mInputIndex >= 6)
                    return;
                mViews[mInputIndex++].setText(input);
                // Fires exactly once, when the sixth cell fills. Later input is ignored until the
                // failure handler resets the index.
                if (mInputIndex == 6) {
                    verify();
                }
            }
        });

        // The screen starts masked, with the hidden-password icon.
        showPassword(false);
    }

    @Event(R.id.ivPassword)
    private void showPassword(View view) {

        // Tag "0" means hidden. The tag is flipped first and then applied, so "0" becomes "1" and
        // calls showPassword(true).
        if ("0".equals(ivPassword.getTag().toString())) {
            ivPassword.setTag("1");
        } else {
            ivPassword.setTag("0");
        }
        showPassword(!"0".equals(ivPassword.getTag().toString()));
    }

    private void showPassword(boolean isShow) {
        TransformationMethod method;
        int inputType;
        if (isShow) {
            ivPassword.setImageResource(R.drawable.password_show);
            method = HideReturnsTransformationMethod.getInstance();
            // Shown uses TYPE_NULL with HideReturnsTransformationMethod; hidden uses a numeric
            // password type with PasswordTransformationMethod.
            inputType = InputType.TYPE_NULL;
        } else {
            ivPassword.setImageResource(R.drawable.password_hide);
            method = PasswordTransformationMethod.getInstance();
            inputType = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }

        // Applied to all six cells so they switch together.
        for (TextView view : mViews) {
            view.setInputType(inputType);
            view.setTransformationMethod(method);
        }
    }

    private void verify() {
        String code = "";
        for (TextView view : mViews) {
            code += view.getText().toString();
        }

        showProgressDialog();
        // A final copy for the anonymous callback, which forwards it as arg5 to the
        // set-pay-password screen.
        final String finalPassword = code;
        UserController.getInstance(getContext()).verifyPayPassword(mVerifyUrl, mUserId, mToken,
                code, new IBaseCallback<VerifyResult>() {
            @Override
            public void onSuccess(VerifyResult result) {
                closeProgressDialog();
                clearTask(getActivity());
                // Only these four targets lead anywhere; any other target closes the dialog and
                // clears the task without starting a screen.
                if (mTargetPage == Const.AuthTarget.changeLoginPwd.ordinal()) {
                    Action action = new Action(FragmentFactory.FRAG_USER_SET_LOGIN_PWD);
                    action.arg3 = result.getLink("resetLoginPassword");
                    action.arg4 = result.getToken();
                    startFragment(action, R.string.user_reset_login_pwd);
                } else if (mTargetPage == Const.AuthTarget.changePayPwd.ordinal()) {
                    Action action = new Action(FragmentFactory.FRAG_SET_PAY_PASSWORD);
                    // The change-password link and the user id come from the result, not from this
                    // fragment's fields.
                    action.arg3 = result.getLink("changePaymentPassword");
                    action.arg4 = result.getUserId();
                    action.arg5 = finalPassword;
                    startFragment(action, R.string.user_pay_password);
                } else if (mTargetPage == Const.AuthTarget.changeTel.ordinal()) {
                    Action action = new Action(FragmentFactory.FRAG_VERIFY_PHONE);
                    action.arg3 = result.getLink("sendVCode");
                    action.arg4 = result.getToken();
                    action.arg9 = true;
                    startFragment(action, R.string.user_change_phone_title);
                } else if(mTargetPage == Const.AuthTarget.unBindCard.ordinal()) {
                    UICallback.onResult(getContext(), mCallbackId, result);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), error);
                // Resets the index and the cells so all six digits are entered again.
                mInputIndex = 0;
                for (TextView view : mViews) {
                    view.setText("");
                }
            }
        });
    }
}
