/*
 * Tells the user that changing the email needs an SMS check on the account's mobile number, and on
 * submit requests an SMS code and opens the SMS verification screen. The code URL and mobile
 * number come from arg3 and arg4 of the incoming Action. They are passed on with the response's
 * verifyVCode link and the changeEmail auth target.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.VerifyInfo;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_change_email_tip)
public class ChangeEmailTipFragment extends BaseFragment
{
    @ViewInject(R.id.txtEmailDesc)
    private TextView txtEmailDesc;
    @ViewInject(R.id.txtAccountAppeal)
    private TextView txtAccountAppeal;

    /**
     * Set from arg3 and arg4 of the incoming Action. They are reused for the tip text and
     * forwarded to the SMS screen.
     */
    private String mGetSmsCodeUrl;
    private String mMobile;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();
        mGetSmsCodeUrl = action.arg3;
        mMobile = action.arg4;

        // Inserts the mobile number into the tip string through Utils.format.
        txtEmailDesc.setText(Utils.format(getString(R.string.user_change_email_tip), mMobile));
        txtAccountAppeal.setText(Html.fromHtml(getString(R.string.account_security_appeal)));
    }

    @Event(value = R.id.btnSubmit)
    private void submit(View view)
    {
        showProgressDialog();
        // Sends empty strings for the two middle arguments and uses only the stored URL.
        UserController.getInstance(getContext()).sendSmsCode(mGetSmsCodeUrl, "", "", new IBaseCallback<VerifyInfo>()
        {
            @Override
            public void onSuccess(VerifyInfo info)
            {
                closeProgressDialog();
                Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
                // The auth target is passed as an int ordinal, and the SMS screen receives the
                // resend URL and the verify link on separate args.
                action.arg0 = Const.AuthTarget.changeEmail.ordinal();
                action.arg4 = mMobile;
                action.arg5 = mGetSmsCodeUrl;
                action.arg6 = info.getLink("verifyVCode");

                action.arg9 = true;
                startFragment(action, R.string.verification_code);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage)
            {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMessage);
            }
        });
    }
}
