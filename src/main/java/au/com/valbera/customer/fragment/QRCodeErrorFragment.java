/*
 * Shows the text carried in arg3 of the Action passed as this fragment's serializable argument,
 * and offers two actions: close the screen, or copy that text to the clipboard.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_scan_error)
public class QRCodeErrorFragment extends BaseFragment {

    @ViewInject(R.id.layout_top)
    private View toolBar;

    @ViewInject(R.id.txtScanContent)
    private TextView txtScanContent;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pushes the top bar down by the status bar's height through StatusBarUtil.
        StatusBarUtil.setMargin(getContext(),toolBar);
        Action action = (Action) getSerializable();
        txtScanContent.setText(action.arg3);
    }

    /**
     * Closes the whole hosting activity, not just this fragment.
     */
    @Event(2131296316)
    private void back(View v){
        getActivity().finish();
    }

    @Event(2131296984)
    private void copy(View v){
        // Copies the text as currently displayed, then confirms with a toast.
        Utils.copy(getContext(),txtScanContent.getText().toString());
        UIUtils.showToast(getContext(),R.string.copy_content);
    }
}
