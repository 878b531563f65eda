/*
 * Shows a tip screen before the pay password is changed. It keeps the verification link from the
 * incoming Action and renders the account appeal text as HTML. Confirming opens the pay-password
 * verification page with that link and the changePayPwd target. Declining only shows a coming-soon
 * toast.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.util.UIUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_change_pay_pwd_tip)
public class ChangePayPwdTipFragment extends BaseFragment {

    private String mVerifyPwdLink;

    @ViewInject(R.id.txtAccountAppeal)
    private TextView txtAccountAppeal;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Action action = (Action)getSerializable();
        // arg3 carries the verify link, which is held here until the confirm button passes it on
        // in the same slot.
        mVerifyPwdLink = action.arg3;

        txtAccountAppeal.setText(Html.fromHtml(getString(R.string.account_security_appeal)));
    }

    @Event(R.id.btnAppYes)
    private void yes(View view) {
        Action action = new Action(FragmentFactory.FRAG_VERIFY_PAY_PASSWORD);
        // The auth target travels as an enum ordinal, so the next page must map it back with the
        // same Const.AuthTarget order.
        action.arg0 = Const.AuthTarget.changePayPwd.ordinal();
        action.arg3 = mVerifyPwdLink;
        startFragment(action, R.string.user_verify_pay_pwd);
    }

    @Event(R.id.btnAppNo)
    private void no(View view) {
        UIUtils.showToast(this.getContext(), R.string.coming_soon);
    }
}
