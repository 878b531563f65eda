/*
 * Shows a tip screen before the phone number is changed, with the account appeal text rendered as
 * HTML. Confirming opens the SMS verification page with swiping disabled and the changeTel target.
 * The decline button has an empty handler.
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

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_change_phone_tip)
public class ChangeTelTipFragment extends BaseFragment {

    @ViewInject(R.id.txtAccountAppeal)
    private TextView txtAccountAppeal;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtAccountAppeal.setText(Html.fromHtml(getString(R.string.account_security_appeal)));
    }

    @Event(R.id.btnAppYes)
    private void yes(View view) {
        Action action = new Action(FragmentFactory.FRAG_VERIFY_SMS, GenericActivity.WHAT_DISABLE_SWIPE);
        // As on the pay-password tip, the target is sent as an ordinal in arg0, so reordering
        // Const.AuthTarget changes what the verification page receives.
        action.arg0 = Const.AuthTarget.changeTel.ordinal();
        action.arg4 = "";
        action.arg5 = "mGetSmsCodeUrl";
        action.arg6 = "verifyUrl";
        action.arg9 = true;
        startFragment(action, R.string.verification_code);
    }

    @Event(R.id.btnAppNo)
    private void no(View view) {

    }
}
