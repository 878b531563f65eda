/*
 * Shows the user's coupons in three tabs (available, used, expired), each page being a
 * MyCouponsListFragment built from a link in the CouponSummary passed in through the Action
 * argument. Each child list reports its status ordinal and total count back through onResult,
 * which maps the ordinal to a tab index and rewrites that tab's title with the count. The tab
 * custom views carry their page index as a string tag, which setTabState parses to move the pager
 * and restyle the title and indicator. A shared Handler runs the delayed styling and width
 * updates, and its queue is cleared in onDestroyView.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.CouponSummary;
import au.com.valbera.customer.bean.KVItem;
import au.com.valbera.customer.manager.IBaseResult;
import au.com.valbera.customer.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my_coupons)
public class MyCouponsFragment extends BaseFragment implements IBaseResult<KVItem<Integer, Integer>> {

    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    @ViewInject(R.id.viewpager)
    private ViewPager viewpager;

    @ViewInject(R.id.tabItems)
    private TabLayout tabItems;

    private int[] tabMenu = {
            R.string.my_coupons_avail,
            R.string.my_coupons_used,
            R.string.my_coupons_expired};

    private List<BaseFragment> mFragments;
    private CouponSummary mSummary;
    private Handler mHandler;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.darkMode(getActivity(), false);
        StatusBarUtil.setMargin(getContext(), toolbar);
        toolbar.setNavigationOnClickListener(v -> getActivity().finish());

        // The serializable argument must be an Action whose obj is a CouponSummary, because its
        // links supply the three list URLs here and the coupons-centre link in getMoreCoupons.
        mSummary = (CouponSummary) ((Action) getSerializable()).obj;
        mHandler = new Handler();
        mFragments = new ArrayList<>();
        String availableUrl = mSummary.getLink("unusedCoupons");
        String usedUrl = mSummary.getLink("usedCoupons");
        String expiredUrl = mSummary.getLink("expiredCoupons");

        // The insertion order must match tabMenu and the tags "0", "1" and "2". The adapter serves
        // mFragments by position, and onResult maps each status to the same index.
        mFragments.add(new MyCouponsListFragment().setData(availableUrl, Const.CouponStatus.available.ordinal(), this));
        mFragments.add(new MyCouponsListFragment().setData(usedUrl, Const.CouponStatus.used.ordinal(), this));
        mFragments.add(new MyCouponsListFragment().setData(expiredUrl, Const.CouponStatus.expired.ordinal(), this));
        // With three pages and a limit of 3, every page stays created, so all three lists load and
        // report their counts without being visited.
        viewpager.setOffscreenPageLimit(3);
        viewpager.setAdapter(new CouponsPagerAdapter(getChildFragmentManager(), getContext()));
        // The tabs are built from the adapter here, so getTabAt(0..2) in initTabLayout only
        // returns tabs after this call.
        tabItems.setupWithViewPager(viewpager);

        initTabLayout(tabItems);
    }

    private void initTabLayout(TabLayout tabLayout) {
        LinearLayout layout1 = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);
        LinearLayout layout2 = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);
        LinearLayout layout3 = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);

        TextView available = (TextView) layout1.findViewById(R.id.tabTitle);
        TextView used = (TextView) layout2.findViewById(R.id.tabTitle);
        TextView expired = (TextView) layout3.findViewById(R.id.tabTitle);

        available.setText(getResources().getString(tabMenu[0]));
        used.setText(getResources().getString(tabMenu[1]));
        expired.setText(getResources().getString(tabMenu[2]));

        // Each tag is the page index that setTabState parses, so a tag of "2" moves the pager to
        // the expired page.
        layout1.setTag("0");
        layout2.setTag("1");
        layout3.setTag("2");

        tabLayout.getTabAt(0).setCustomView(layout1);
        tabLayout.getTabAt(1).setCustomView(layout2);
        tabLayout.getTabAt(2).setCustomView(layout3);

        // Reselecting a tab changes nothing, so that callback is left empty.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabState(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabState(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The listener was added after tab 0 was already selected, so it will not style that tab.
        // This delayed call styles it once the title has had time to be measured, because the
        // indicator width is copied from that measurement.
        mHandler.postDelayed(() -> setTabState(tabLayout.getTabAt(0), true), 100);
    }

    /**
     * Besides restyling, this also moves the pager to a selected tab's page. The indicator is sized
     * to the title's measured width.
     */
    private void setTabState(TabLayout.Tab tab, boolean selected) {
        LinearLayout view = (LinearLayout) tab.getCustomView();
        TextView titleView = (TextView) view.getChildAt(0);
        View tabIndicator = view.getChildAt(1);
        // The page index comes from the tag set in initTabLayout, not from the tab's own position.
        int position = Integer.valueOf(view.getTag().toString());
        if (selected) {
            viewpager.setCurrentItem(position);
        }

        int width = titleView.getMeasuredWidth(); // 获取tabTitle的宽度
        // The cast holds because the indicator's parent is the LinearLayout root of tab_item.
        LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        fl.width = width;
        tabIndicator.setLayoutParams(fl);

        if (selected) {
            titleView.setTextColor(getResources().getColor(R.color.white));
            tabIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.light_white));
            tabIndicator.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    /**
     * A count of zero or less shows the bare title. For example, index 1 with count 5 shows the
     * used title followed by "(5)".
     */
    private void updateTabTitle(int index, int totalCount) {
        if (totalCount <= 0) {
            ((TextView) ((LinearLayout) tabItems.getTabAt(index).getCustomView()).getChildAt(0)).setText(tabMenu[index]);
            return;
        }

        LinearLayout view = (LinearLayout) tabItems.getTabAt(index).getCustomView();
        TextView titleView = (TextView) view.getChildAt(0);
        // For example, a count of 12 on the available tab gives the available title followed by
        // "(12)".
        String name = getString(tabMenu[index]) + "(" + totalCount + ")";
        titleView.setText(name);
        titleView.postInvalidate();
        View tabIndicator = view.getChildAt(1);

        // The 200 ms delay lets the longer text be remeasured before its width is copied to the
        // indicator. Without it, the indicator would keep the width of the old title.
        mHandler.postDelayed(() -> {
            int width = titleView.getMeasuredWidth(); // 获取tabTitle的宽度
            LinearLayout.LayoutParams fl = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
            fl.width = width;
            tabIndicator.setLayoutParams(fl);
        }, 200);
    }

    /**
     * The adapter returns the prebuilt fragments instead of creating new ones, so tabMenu and
     * mFragments must keep the same length and order.
     */
    public class CouponsPagerAdapter extends FragmentPagerAdapter {

        public CouponsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabMenu.length;
        }

        @Override
        public BaseFragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(tabMenu[position]);
        }
    }

    @Event(R.id.btnMore)
    private void getMoreCoupons(View view) {
        // Opens the coupons centre with the title bar hidden, passing the summary's couponsCenter
        // link in arg3.
        Action action = new Action(FragmentFactory.FRAG_MY_COUPONS_CENTER, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg3 = mSummary.getLink("couponsCenter");
        startFragment(action);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending tab-styling callbacks so they do not run against the views after they are
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResult(KVItem<Integer, Integer> kv) {
        // Each status ordinal maps to a fixed tab index, and a key that matches no status is
        // ignored.
        if (kv.getKey() == Const.CouponStatus.available.ordinal()) {
            updateTabTitle(0, kv.getValue());
        } else if (kv.getKey() == Const.CouponStatus.used.ordinal()) {
            updateTabTitle(1, kv.getValue());
        } else if (kv.getKey() == Const.CouponStatus.expired.ordinal()) {
            updateTabTitle(2, kv.getValue());
        }
    }
}
