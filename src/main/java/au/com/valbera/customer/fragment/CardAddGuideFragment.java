/*
 * Shows a two-page swipeable guide before a bank card is added, with two dot images that track the
 * selected page. onViewCreated inflates both pages into the views list, hands them to the adapter
 * field and wires the page listener. The buttons either close the activity or open the card-add
 * screen in its place, and back goes to MainActivity.
 */
package au.com.valbera.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.valbera.customer.BaseActivity;
import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.MainActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_addbank_guide)
public class CardAddGuideFragment extends BaseFragment {


    @ViewInject(R.id.viewpager_guid_addcard)
    private ViewPager mViewPager;

    @ViewInject(R.id.iv_point1)
    private ImageView mIvPonit1;

    @ViewInject(R.id.iv_point2)
    private ImageView mIvPonit2;

    /**
     * Pages in display order. The adapter reads this list, so it must be filled before setAdapter
     * runs; otherwise getCount would dereference a null list.
     */
    private List<View> views;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views = new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so each page gets its layout params only when the adapter adds
        // it to the pager.
        views.add(inflater.inflate(R.layout.item_addcard_viewpage, null));
        views.add(inflater.inflate(R.layout.item_addcard_viewpage2, null));
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // highlight the page indicator dot of the selected page
                if (position == 0) {
                    mIvPonit1.setImageResource(R.drawable.shap_circle_solid);
                    mIvPonit2.setImageResource(R.drawable.shap_circle_empty);
                } else {
                    // Any position other than 0 counts as the second page, which holds because
                    // views has exactly two entries.
                    mIvPonit2.setImageResource(R.drawable.shap_circle_solid);
                    mIvPonit1.setImageResource(R.drawable.shap_circle_empty);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Event(R.id.tv_cancel_add)
    private void goToMain(View view) {
        getActivity().finish();
    }

    @Event(R.id.btn_goaddbank)
    private void goAddbank(View view) {
        // Opens the card-add screen with the title bar hidden and arg9 set, then finishes this
        // activity.
        Action action = new Action(FragmentFactory.FRAG_CARD_ADD, GenericActivity.WHAT_HIDE_TITLE_BAR);
        action.arg9 = true;
        startFragment(action);
        getActivity().finish();
    }

    /**
     * Serves the views list directly. Each page object is the View itself, so instantiateItem adds
     * and returns it, destroyItem removes it, and isViewFromObject compares by identity.
     */
    PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    };

    @Override
    public boolean onBack() {

        // Back does more than pop this screen: destroyAll runs first, then MainActivity is
        // started, and true is returned.
        BaseActivity.destroyAll();
        startActivity(new Intent(getContext(), MainActivity.class));
        return true;
    }
}
