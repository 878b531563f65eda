/*
 * Shows a tip before adding a card. Its add button opens the card-add screen with the title bar
 * hidden and closes this activity, while cancel and back both call BaseActivity.destroyAll and
 * then start MainActivity.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.fragment_addcard_guide)
public class CardAddTipFragment extends BaseFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Event(R.id.btn_goaddbank)
    private void goAddbank(View view) {
        Action action = new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg9 = true;
        startFragment(action);
        getActivity().finish();
    }

    @Event(R.id.tv_cancel_add)
    private void goToMain(View view) {
        // Same steps as onBack, so cancelling and pressing back lead to the same screen; unlike
        // onBack, nothing is returned.
        BaseActivity.destroyAll();
        startActivity(new Intent(getContext(), MainActivity.class));
    }

    @Override
    public boolean onBack() {
        BaseActivity.destroyAll();

        startActivity(new Intent(getContext(), MainActivity.class));

        return true;
    }
}
