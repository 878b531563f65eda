/*
 * A completion screen whose start button calls BaseActivity.destroyAll and then launches
 * MainActivity; back presses are consumed.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.fragment_create_user_success)
public class RegisterCompleteFragment extends BaseFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Event(R.id.btnStart)
    private void start(View v){
        // destroyAll runs before MainActivity is started, so the new activity is launched after
        // that call returns.
        BaseActivity.destroyAll();
        Intent i = new Intent(getContext(), MainActivity.class);
        startActivity(i);
    }

    // Back navigation is consumed on this screen
    @Override
    public boolean onBack() {
        return true;
    }
}
