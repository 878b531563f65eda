/*
 * Hosts one fragment, chosen by the Action in the launching intent, and sets up the toolbar,
 * swipe-to-close and optional commands around it from that Action's fields. On a fresh start
 * FragmentFactory builds the fragment and it is added to R.id.content at the end of onCreate.
 * After recreation the existing fragment is looked up instead. Toolbar navigation clicks and the
 * hardware back key go to the fragment's onBack first. Menu clicks, the text command and results
 * for the contacts, camera and call-phone permissions are also passed to the fragment.
 */
package au.com.valbera.customer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.fragment.BaseFragment;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.util.StatusBarUtil;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;

public class GenericActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Read from EXTRA_ACTION in onCreate and dereferenced there without a null check, so every
     * launch must supply an Action.
     */
    private Action mAction;
    private BaseFragment mFragment;

    /**
     * Modes compared against mAction.what; since what is one int, only one applies per launch, and
     * any other value keeps the default toolbar, back icon and unlocked swipe.
     */
    public static final int WHAT_HIDE_TITLE_BAR = 1;
    public static final int WHAT_HIDE_BACK = 2;
    public static final int WHAT_NO_TITLE_NO_BACK = 3;
    public static final int WHAT_SHOW_CLOSE = 4;
    public static final int WHAT_DISABLE_SWIPE = 5;

    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_TITLE_NAME = "EXTRA_TITLE_NAME";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic);
        GenericActivity aty = this;
        mAction = (Action) getIntent().getSerializableExtra(EXTRA_ACTION);
        // When restoring, the fragment manager has already put the fragment back in R.id.content,
        // so it is looked up rather than created again; that avoids a second copy.
        mFragment = savedInstanceState == null ? FragmentFactory.createFragment(mAction)
                : (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Edge-only swipe-to-dismiss; the returned interface is kept so the mode checks below can
        // lock or unlock it.
        SlidrInterface slidr = Slidr.attach(aty, new SlidrConfig.Builder().edge(true).build());
        if (mAction.what == WHAT_HIDE_TITLE_BAR) {
            collapsingToolbarLayout.setVisibility(View.GONE);
        }
        if (mAction.what == WHAT_HIDE_BACK) {
            toolbar.setNavigationIcon(null);
        }
        if (mAction.what == WHAT_NO_TITLE_NO_BACK) {
            collapsingToolbarLayout.setVisibility(View.GONE);
            toolbar.setNavigationIcon(null);
        }
        if (mAction.what == WHAT_SHOW_CLOSE) {
            toolbar.setNavigationIcon(R.drawable.close);

        }
        // Swipe is locked for modes 3, 2 and 5. For example, what = 4 shows the close icon but
        // leaves swipe enabled.
        if (mAction.what == WHAT_NO_TITLE_NO_BACK || mAction.what == WHAT_HIDE_BACK || mAction.what == WHAT_DISABLE_SWIPE) {
            slidr.lock();
        } else {
            slidr.unlock();
        }

        if (mAction.newStack) {
            createTask(aty);
        }

        String titleName = getIntent().getStringExtra(EXTRA_TITLE_NAME);
        // With no title the collapsing toolbar shrinks to wrap its content. The cast needs the
        // toolbar's parent to be a LinearLayout; any other parent throws ClassCastException.
        if (!TextUtils.isEmpty(titleName)) {
            toolbar.setTitle(titleName);
        } else {
            LinearLayout.LayoutParams toolbarLayoutParams = (LinearLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            toolbarLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            collapsingToolbarLayout.setLayoutParams(toolbarLayoutParams);
            toolbar.setTitle("");
            toolbar.collapseActionView();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBack returns true when the fragment consumed the press; only otherwise does
                // the activity finish. Unlike onKeyDown, this path does not call popTask.
                boolean handle = mFragment.onBack();
                if (!handle) {
                    aty.finish();
                }
            }
        });
        // cmd is a menu resource id, with 0 or less meaning no menu. Click results come from the
        // fragment, which decides whether the item was handled.
        if (mAction.cmd > 0) {
            toolbar.inflateMenu(mAction.cmd);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return mFragment.onMenuItemClick(item);
                }
            });
        }

        // cmdText is a string resource id. Its click calls onMenuItemClick with a null item, so
        // the fragment must accept null.
        if (mAction.cmdText > 0) {
            TextView cmdView = (TextView) findViewById(R.id.txtCmd);
            cmdView.setText(mAction.cmdText);
            cmdView.setVisibility(View.VISIBLE);
            cmdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFragment.onMenuItemClick(null);
                }
            });
        }

        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, toolbar);
        // Adding only on a fresh start pairs with the lookup above, so recreation never adds a
        // duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handle = mFragment.onBack();
            if (handle) {
                return true;
            }

            // Runs only when the fragment did not consume back, and before the default handling
            // closes the activity.
            popTask();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {
                // Only these three request codes reach the fragment. Grant and failure both call
                // onPermissionGranted with the original permissions array and a true or false
                // flag.
                if (requestCode == PermissionUtils.REQUESTCODE_CONTACTS || requestCode == PermissionUtils.REQUESTCODE_CAMERA || requestCode == PermissionUtils.REQUESTCODE_CALL_PHONE) {
                    mFragment.onPermissionGranted(permissions, true);
                }
            }

            @Override
            public void onPermissionFailure(int requestCode) {
                if (requestCode == PermissionUtils.REQUESTCODE_CONTACTS || requestCode == PermissionUtils.REQUESTCODE_CAMERA || requestCode == PermissionUtils.REQUESTCODE_CALL_PHONE) {
                    mFragment.onPermissionGranted(permissions, false);
                }
            }
        });
    }
}
