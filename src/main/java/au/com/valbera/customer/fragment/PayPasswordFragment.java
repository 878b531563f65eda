/*
 * Collects a six-digit payment password on a custom keypad and either sets it for the first time
 * or changes it. Digits fill six boxes in order, and the submit button is enabled only when all
 * six are present. A non-empty change link selects the change call; otherwise the password is set.
 * A successful set posts WHAT_SET_PAY_PASSWORD_OK and then either moves on to registration
 * completion or closes the screen. Either call failing clears the boxes and disables submit again.
 * An eye icon switches every box between masked and plain digits, keeping its state in the icon's
 * tag.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.MyNumberInputView;

import de.greenrobot.event.EventBus;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_set_pay_password)
public class PayPasswordFragment extends BaseFragment {

    @ViewInject(R.id.btnSubmit)
    private Button btnSubmit;
    @ViewInject(R.id.ivPassword)
    private ImageView ivPassword;
    @ViewInject(R.id.niKeyboard)
    private MyNumberInputView niKeyboard;

    /**
     * Number of boxes filled and the index of the next one, kept in 0..6.
     */
    private int mInputIndex;
    private TextView[] mInputs = new TextView[6];
    /**
     * These three fields are used only by the change path.
     */
    private String mUserId;
    private String mOldPassword;
    private String mChangePwdUrl;
    private boolean mForRegisterUser;
    private boolean mForBindCard;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty arg3 means change mode; otherwise the password is set for the first time.
        // arg9 leads on to FRAG_REGISTER_COMPLETED after setting, and arg10 blocks back.
        Action action = (Action) getSerializable();
        mChangePwdUrl = action.arg3;//修改密码链接
        mUserId = action.arg4;//该用户的id
        mOldPassword = action.arg5;//旧密码
        mForRegisterUser = action.arg9;
        mForBindCard = action.arg10;

        mInputs[0] = (TextView) view.findViewById(R.id.itemCode1);
        mInputs[1] = (TextView) view.findViewById(R.id.itemCode2);
        mInputs[2] = (TextView) view.findViewById(R.id.itemCode3);
        mInputs[3] = (TextView) view.findViewById(R.id.itemCode4);
        mInputs[4] = (TextView) view.findViewById(R.id.itemCode5);
        mInputs[5] = (TextView) view.findViewById(R.id.itemCode6);

        //获取账户信息
        UserController.getInstance(getContext()).getAccountInfo(null);

        //初始化密码输入键盘自定义组件
        niKeyboard.setInputCallback(value -> {
            if ("DEL".equals(value)) {
                if (mInputIndex == 0) {
                    return;
                }
                mInputs[--mInputIndex].setText("");
                // Any deletion leaves fewer than six digits, so submit is disabled again.
                UIUtils.setButtonState(getContext(), btnSubmit, false);
            } else {
                if (mInputIndex >= 6) {
                    return;
                }
                mInputs[mInputIndex++].setText(value);

                // Submit is enabled only on reaching the sixth digit; for example, after DEL at 6
                // and a new digit the index returns to 6 and submit is enabled again.
                if (mInputIndex == 6) {
                    UIUtils.setButtonState(getContext(), btnSubmit, true);
                }
            }
        });

        // Starts masked whatever the icon's tag holds; the tag only decides the next toggle.
        showPassword(false);

        UIUtils.setButtonState(getContext(), btnSubmit, false);

    }

    @Event(R.id.ivPassword)
    private void showPassword(View v) {
        // Tag "0" stands for masked and "1" for shown. Tapping while on "0" sets "1", and the call
        // below then passes show = true.
        String tag = ivPassword.getTag().toString();
        if ("0".equals(tag)) {
            ivPassword.setTag("1");
        } else {
            ivPassword.setTag("0");
        }

        showPassword(!"0".equals(ivPassword.getTag().toString()));
    }

    private void showPassword(boolean show) {
        TransformationMethod method;
        int inputType;
        // Both the transformation method and the input type change, so the boxes switch between
        // masked and plain digits together.
        if (show) {
            ivPassword.setImageResource(R.drawable.password_show);
            method = HideReturnsTransformationMethod.getInstance();
            inputType = InputType.TYPE_NUMBER_VARIATION_NORMAL;
        } else {
            ivPassword.setImageResource(R.drawable.password_hide);
            method = PasswordTransformationMethod.getInstance();
            inputType = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }

        //作用到各个输入框
        for (TextView input : mInputs) {
            input.setInputType(inputType);
            input.setTransformationMethod(method);
        }
    }

    @Event(R.id.btnSubmit)
    private void submit(View view) {
        //区分设置密码和修改密码
        if (!TextUtils.isEmpty(mChangePwdUrl)) {
            changePaymentPassword();
        } else {
            setPaymentPassword();
        }
    }

    /**
     * 修改支付密码
     */
    private void changePaymentPassword() {
        // Joins the six boxes in order; submit is enabled only when all six are filled, so the
        // result has six digits.
        String newPassword = "";
        for (TextView input : mInputs) {
            newPassword += input.getText().toString();
        }

        showProgressDialog();
        //调用修改支付密码接口
        UserController.getInstance(getContext()).changePayPassword(mChangePwdUrl, mUserId, mOldPassword, newPassword,
                new IBaseCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        closeProgressDialog();
                        UIUtils.showToast(getContext(), R.string.success);
                        // On success the activity is closed through clearTask.
                        clearTask(getActivity());
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        closeProgressDialog();
                        UIUtils.showToast(getContext(), errMsg);
                        // Failure resets the index and empties every box so the user retypes all
                        // six digits.
                        mInputIndex = 0;
                        for (TextView tv : mInputs) {
                            tv.setText("");
                        }
                        UIUtils.setButtonState(getContext(), btnSubmit, false);
                    }
                });
    }


    /**
     * 首次设置支付密码
     */
    private void setPaymentPassword() {
        String password = "";
        for (TextView input : mInputs) {
            password += input.getText().toString();
        }
        showProgressDialog();
        UserController.getInstance(getContext()).checkAndSetPayPassword("", password, new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                closeProgressDialog();
                // WHAT_SET_PAY_PASSWORD_OK is posted before navigating or finishing, so a listening payment
                // screen can reopen its password entry.
                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_SET_PAY_PASSWORD_OK));
                // The registration flow continues to the completion screen with no title bar and
                // no back; other callers get a toast and the activity closes.
                if (mForRegisterUser) {
                    startFragment(new Action(FragmentFactory.FRAG_REGISTER_COMPLETED, GenericActivity.WHAT_NO_TITLE_NO_BACK));
                } else {
                    UIUtils.showToast(getContext(), R.string.success);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errMsg);
                mInputIndex = 0;
                for (TextView tv : mInputs) {
                    tv.setText("");
                }
                UIUtils.setButtonState(getContext(), btnSubmit, false);
            }
        });
    }

    /**
     * 绑卡流程中禁用后退。
     */
    @Override
    public boolean onBack() {
        // During card binding, back is reported as handled without calling super, so the user
        // cannot leave this step.
        if (mForBindCard) {
            return true;
        }

        return super.onBack();
    }
}
