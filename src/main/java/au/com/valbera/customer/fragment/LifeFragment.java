/*
 * Shows the life tab: it switches the status bar to dark mode and applies the StatusBarUtil margin
 * to the title view so the title sits clear of the status bar.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_life)
public class LifeFragment extends BaseFragment {

    @ViewInject(R.id.txtTitle)
    private View txtTitle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setMargin(getContext(), txtTitle);
    }
}
