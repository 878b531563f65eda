/*
 * Hosts the four bottom tabs of the main screen in a TabLayout and swaps child fragments in the
 * content container as tabs are selected. initData must fill the fragment, icon and label arrays
 * before initView builds the tabs, because getTabView and the selection listener index them by tab
 * position. A child fragment is added on its first selection and afterwards only hidden or shown,
 * so each one keeps its view between switches.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_main)
public class MainFragment extends BaseFragment {
    @ViewInject(R.id.tlMenus)
    private TabLayout mTabLayout;

    final public static int TAB_COUNT = 4;
    /**
     * Indexed by tab position 0 to 3 in the same order as mFragments; mTabIconsSelect holds the
     * highlighted icon used for the selected tab.
     */
    int[] mTabIcons = new int[TAB_COUNT];
    int[] mTabIconsSelect = new int[TAB_COUNT];
    String[] mMenuTexts = new String[TAB_COUNT];

    BaseFragment[] mFragments = new BaseFragment[TAB_COUNT];
    /**
     * Index of the visible child fragment. It starts at 0, so the first selection treats fragment
     * 0 as both the one to hide and the one to show.
     */
    int mCurrentItem = 0;

    public static MainFragment getInstance(){
        return new MainFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initData must run first, because adding the first tab in initView selects it and the
        // listener then reads these arrays.
        initData();
        initView();
    }

    private void initData() {

        mFragments[0] = FragmentFactory.createFragment(FragmentFactory.FRAG_MAIN_HOME);
        mFragments[1] = FragmentFactory.createFragment(FragmentFactory.FRAG_MAIN_BUSINESS_HUB);
        mFragments[2] = FragmentFactory.createFragment(FragmentFactory.FRAG_MY_WALLET);
        mFragments[3] = FragmentFactory.createFragment(FragmentFactory.FRAG_MY);

        mTabIcons[0] = R.drawable.home_home;
        mTabIcons[1] = R.drawable.home_life;
        mTabIcons[2] = R.drawable.home_wallet;
        mTabIcons[3] = R.drawable.home_me;

        mTabIconsSelect[0] = R.drawable.home_home_red;
        mTabIconsSelect[1] = R.drawable.home_life_red;
        mTabIconsSelect[2] = R.drawable.home_wallet_red;
        mTabIconsSelect[3] = R.drawable.home_me_red;

        mMenuTexts[0] = getResources().getString(R.string.home_menu_main);
        mMenuTexts[1] = getResources().getString(R.string.home_menu_life);
        mMenuTexts[2] = getResources().getString(R.string.home_menu_wallet);
        mMenuTexts[3] = getResources().getString(R.string.home_menu_me);
    }

    public View getTabView(int position) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_item_menu, null);
        ImageView img = (ImageView) v.findViewById(R.id.ivMenu);
        img.setImageResource(mTabIcons[position]);
        TextView txtMenu = (TextView)v.findViewById(R.id.txtMenu);
        // Only the label at position 1 is shrunk to 9sp; the other labels keep the layout's text
        // size.
        if (position == 1) txtMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        txtMenu.setText(mMenuTexts[position]);
        return v;
    }

    private void initView(){

        // The listener is registered before the tabs are added, so the automatic selection of the
        // first tab also runs onTabSelected and shows fragment 0.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Repaints every tab, giving only the selected one the highlighted icon and the
                // pressed text color.
                for (int i=0; i< mTabLayout.getTabCount(); i++){
                    View v = mTabLayout.getTabAt(i).getCustomView();
                    ImageView img = (ImageView) v.findViewById(R.id.ivMenu);
                    TextView txtMenu = (TextView)v.findViewById(R.id.txtMenu);
                    if (i == tab.getPosition()){
                        img.setImageResource(mTabIconsSelect[i]);
                        txtMenu.setTextColor(getResources().getColor(R.color.menu_text_press));
                    }else{
                        img.setImageResource(mTabIcons[i]);
                        txtMenu.setTextColor(getResources().getColor(R.color.menu_text_normal));
                    }
                }
                onTabItemSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        for(int i=0; i< TAB_COUNT; i++){
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(i)));
        }
    }

    private void onTabItemSelected(int position){
        BaseFragment hideFragment = mFragments[mCurrentItem];
        BaseFragment showFragment = mFragments[position];
        mCurrentItem = position;

        // Tabs 1 and 3 switch the status bar to dark mode, and tabs 0 and 2 switch it off.
        boolean dark = (position == 1 || position == 3);
        StatusBarUtil.darkMode(getActivity(), dark);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // There are three cases. If the current fragment is added and the target is new, the
        // current one is hidden and the target added. If either is already added, it is a hide and
        // show. If neither is added, which happens on the first selection when both are fragment
        // 0, the target is simply added. commitAllowingStateLoss lets the switch commit even after
        // the activity state is saved.
        if (hideFragment.isAdded() && !showFragment.isAdded()){
            ft.hide(hideFragment).add(R.id.content, showFragment).commitAllowingStateLoss();
        }else if(hideFragment.isAdded() || showFragment.isAdded()){
            ft.hide(hideFragment).show(showFragment).commitAllowingStateLoss();
        }else {
            ft.add(R.id.content, showFragment).commitAllowingStateLoss();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
