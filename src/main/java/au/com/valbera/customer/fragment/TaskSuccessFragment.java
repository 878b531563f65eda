/*
 * Shows a completion message taken from the opening Action. Its single button either signs out and
 * opens the login screen, when the Action asked for re-login, or clears the task.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.UIUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_task_success)
public class TaskSuccessFragment extends BaseFragment {

    @ViewInject(R.id.txtMsg)
    private TextView txtMsg;

    /**
     * Copied from Action.arg9. SetLoginPasswordFragment sets it to true after a password change.
     */
    private boolean isNeedRelogin;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Action action = (Action) getSerializable();
        // With no Action, the layout's default text stays and no re-login happens. An empty arg3
        // also keeps the default text.
        if (action != null) {
            if (!TextUtils.isEmpty(action.arg3)) {
                txtMsg.setText(action.arg3);
            }
            isNeedRelogin = action.arg9;
        }
    }

    @Event(R.id.btn_go_backHome)
    private void start(View view) {
        if (isNeedRelogin) {
            signOut();
        } else {
            clearTask(getActivity());
        }
    }

    private void signOut() {
        UserController.getInstance(getContext()).signOut(new IBaseCallback() {
            @Override
            public void onSuccess(Object result) {
                // All activities are destroyed before the login screen starts, so it is the only
                // screen left. On failure a toast is shown and the user stays here.
                BaseActivity.destroyAll();
                startFragment(new Action(FragmentFactory.FRAG_LOGIN, GenericActivity.WHAT_HIDE_TITLE_BAR));
            }

            @Override
            public void onFailure(String code, String msg) {
                UIUtils.showToast(getContext(), msg);
            }
        });
    }
}
