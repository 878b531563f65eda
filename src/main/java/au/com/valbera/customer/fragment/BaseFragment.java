/*
 * Base for the app's fragments. It injects views and click handlers with xUtils, opens other
 * screens by wrapping an Action in an intent to GenericActivity, builds loading, empty and failure
 * placeholder views, and manages one reusable loading dialog. refresh rebuilds the fragment by
 * removing it and re-adding it to the same container, and it is the retry action of the failure
 * view. getContext falls back to the attached context and then to the application, so helpers
 * still get a Context after detach.
 */
package au.com.valbera.customer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.RPayApplication;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.util.UIUtils;

import java.io.Serializable;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public abstract class BaseFragment extends Fragment {

    protected LinearLayout mWrapper;
    protected LinearLayout mEmptyView;
    /**
     * Blocks refresh from running again until the posted re-add has been committed.
     */
    private boolean isRefreshing = false;
    /**
     * Set when onCreateView injects. If a subclass inflates its own view without calling super,
     * onViewCreated injects into that view instead, so injection happens once either way.
     */
    private boolean injected = false;

    private Context mContext;
    protected Dialog mLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        injected = true;
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!injected) {
            x.view().inject(this, this.getView());
        }
    }

    @Event(R.id.iv_back)
    private void back(View v) {
        getActivity().finish();
    }


    /**
     * Lazily builds a full-size, vertical, horizontally centred white container. The same instance
     * is returned on every call, and refresh empties it.
     */
    public LinearLayout getWrapper() {
        if (mWrapper == null) {
            mWrapper = new LinearLayout(getContext());
            mWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            mWrapper.setOrientation(LinearLayout.VERTICAL);
            mWrapper.setBackgroundColor(getResources().getColor(R.color.white));
            mWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mWrapper;
    }

    /**
     * Merges into any existing arguments instead of replacing them, under the key "SERIALIZABLE".
     * getSerializable reads that key back and returns null when there are no arguments.
     */
    public void setSerializable(Serializable s) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("SERIALIZABLE", s);
        super.setArguments(args);
    }

    public Serializable getSerializable() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getSerializable("SERIALIZABLE");
        }
        return null;
    }

    public void startFragment(Action action) {
        startFragment(action, "");
    }

    /**
     * Returns silently when detached. The bundle's extras go in first, so the title and action
     * keys win if the bundle also holds them.
     */
    public void startFragment(Action action, String title, Bundle bundle) {
        if(getActivity() == null){
            return;
        }
        Intent intent = new Intent();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, title);
        intent.putExtra(GenericActivity.EXTRA_ACTION, action);
        intent.setClass(getContext(), GenericActivity.class);
        startActivity(intent);
    }

    public void startFragment(Action action, String title) {
        if(getActivity() == null){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(GenericActivity.EXTRA_TITLE_NAME, title);
        intent.putExtra(GenericActivity.EXTRA_ACTION, action);
        intent.setClass(getContext(), GenericActivity.class);
        startActivity(intent);
    }

    public void startFragment(Action action, int titleResId) {
        startFragment(action, getContext().getResources().getString(titleResId));
    }


    /**
     * topMargin is in dp and is applied only when positive; the no-argument variant passes -1, so
     * no margin is set. The linear interpolator keeps the spinner at a constant speed, and every
     * call builds a new view.
     */
    public View createLoadingView(int topMargin) {
        LinearLayout wrap = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.page_loading, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (topMargin > 0) {
            params.topMargin = UIUtils.dip2px(getContext(), topMargin);
        }
        wrap.setLayoutParams(params);
        wrap.setGravity(Gravity.CENTER);
        ImageView ivRotate = (ImageView) wrap.findViewById(R.id.ivRotate);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        ivRotate.startAnimation(rotateAnimation);
        return wrap;
    }

    public View createLoadingView() {
        return createLoadingView(-1);
    }

    /**
     * Unlike the loading and failure views, the empty view is cached: the first call's topMargin
     * fixes its margin and later calls return the same instance. That instance must be detached
     * from a previous parent before it is added again.
     */
    public View createEmptyView(int topMargin) {
        if (mEmptyView == null) {
            mEmptyView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.generic_empty, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (topMargin > 0) {
                params.topMargin = UIUtils.dip2px(getContext(), topMargin);
            }
            mEmptyView.setLayoutParams(params);
            mEmptyView.setGravity(Gravity.CENTER);
        }

        return mEmptyView;
    }

    public View createEmptyView() {
        return createEmptyView(0);
    }

    /**
     * A new view is built on each call; its retry button calls refresh, which re-creates this
     * fragment.
     */
    public View createFailedView() {
        LinearLayout wrap = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.generic_failure, null);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrap.setGravity(Gravity.CENTER);
        Button btn = (Button) wrap.findViewById(R.id.btnTryAgain);
        btn.setOnClickListener(v -> refresh());
        return wrap;
    }

    /**
     * Reuses a single dialog: a hidden one is shown again, and a missing one is created with this
     * message. Later calls never change the message.
     */
    protected void showProgressDialog(String message) {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        } else if (mLoadingDialog == null) {
            mLoadingDialog = UIUtils.showProgressDialog(getContext(), message, true);
        }
    }

    protected void showProgressDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        } else if (mLoadingDialog == null) {
            mLoadingDialog = UIUtils.showProgressDialog(getContext());
        }
    }

    protected void closeProgressDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public boolean onBack() {
        return false;
    }

    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }

    /**
     * Saves the container id and tag, then removes the fragment in one transaction. The re-add is
     * posted to the handler's next turn, after the removal has committed, and it runs the view
     * lifecycle again, including onCreateView.
     */
    public void refresh() {
        if (!isRefreshing) {
            isRefreshing = true;
            final int id = BaseFragment.this.getId();
            final String tag = BaseFragment.this.getTag();
            getWrapper().removeAllViews();
            // This transaction is created now but committed only inside the posted runnable.
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            getFragmentManager().beginTransaction().remove(BaseFragment.this).commit();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ft.add(id, BaseFragment.this, tag).commit();
                    isRefreshing = false;
                }
            });
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Falls back in order: the host's context, then the one saved in onAttach, then the
     * application instance.
     */
    @Override
    public Context getContext() {
        if (super.getContext() != null) {
            return super.getContext();
        }
        if (mContext != null) {
            return mContext;
        }
        return RPayApplication.getInstance();
    }

    /**
     * Finishes the activity; a BaseActivity also runs its own clearTask.
     */
    public void clearTask(Activity activity) {
        activity.finish();
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).clearTask();
        }
    }

    public void refreshData(String actionType) {

    }

    public void onPermissionGranted(String[] permissions, boolean isCamera){

    }

}
