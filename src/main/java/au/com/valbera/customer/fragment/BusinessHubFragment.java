/*
 * Builds a screen for browsing businesses. On creation it shows a loading view and requests home
 * data through BusinessController, and the first successful reply swaps that view for the real
 * content. Each home reply fills a city strip, a hub selector, a category menu, a
 * recommended-merchant strip and one horizontal merchant list per category recommendation, and
 * shows an empty-state layout when both recommendation lists are missing or empty. Tapping a city
 * reloads the home data with that city's link, while tapping a hub fetches only that hub's
 * recommendations and rebuilds the two recommendation sections. selectBusinesHubName is shared
 * state: each home reply resets it, a hub selection sets it, and the category "see all" link
 * passes it on.
 */
package au.com.valbera.customer.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BusinessItem;
import au.com.valbera.customer.bean.BusinessLife;
import au.com.valbera.customer.bean.BusinessMerchantItem;
import au.com.valbera.customer.bean.BusinessRecommend;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.controller.BusinessController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The view fields below are first read in onCreateView, after super.onCreateView has returned.
 */
@ContentView(R.layout.fragment_businesscircle)
public class BusinessHubFragment extends BaseFragment {
    @ViewInject(R.id.recyclerView_business_hub)
    private RecyclerView mRecyclerViewBusinessHub;
    @ViewInject(R.id.recyclerView_city)
    private RecyclerView mRecyclerViewCity;
    @ViewInject(R.id.recyclerView_menu)
    private RecyclerView mRecyclerViewMenu;
    @ViewInject(R.id.recyclerView_recommend)
    private RecyclerView mRecyclerViewRecommend;
    private GenericRecycleAdapter mAdapterCity;
    private GenericRecycleAdapter mAdapterMenu;
    private GenericRecycleAdapter mAdapterRecommend;
    /**
     * Last successful home reply. It stays null until the first success, which is how onSuccess
     * knows to replace the loading view, and goSearch reads the search link from it.
     */
    private BusinessLife businessLife;
    @ViewInject(R.id.layout_content)
    private LinearLayout layoutContent;//商家推荐填充内容布局
    /**
     * Rebuilt from scratch on every call to intBusinessClassRecommend, holding the inflated
     * category block views in display order.
     */
    private List<View> mListView;
    @ViewInject(R.id.tv_recommend)
    private TextView mTvecommend;
    @ViewInject(R.id.tv_location_city)
    private TextView mTvlocationCity;
    @ViewInject(R.id.srBusiness)
    private SmartRefreshLayout srBusiness;
    @ViewInject(R.id.rlHeader)
    private RelativeLayout mRlHeader;
    @ViewInject(R.id.layoutEmpty)
    LinearLayout layoutEmpty;

    GenericRecycleAdapter mAdapterBusinessHub;
    /**
     * Starts as "ALL", is replaced by the businesshub_all string on every home success, and
     * becomes the tapped hub's name after a hub request succeeds; the "see all" click reads it at
     * click time.
     */
    String selectBusinesHubName = "ALL";
    /**
     * Inflated content kept aside while the wrapper shows the loading view; onSuccess attaches it
     * on the first successful load.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, parent, savedInstanceState);
        StatusBarUtil.darkMode(getActivity(), true);
        StatusBarUtil.setPaddingSmart(getContext(), mRlHeader);
        // The loading view goes in first, so the screen has something to show until the first
        // reply; onSuccess clears it with removeAllViews.
        getWrapper().addView(createLoadingView());
        initRefresh();
        // An empty link with refresh=false skips the progress dialog, since the loading view
        // already covers the screen, and lets onSuccess build the city strip.
        loadBusinessLife("", false);
        // The wrapper, not mRootView, is the fragment's view; mRootView only joins it on the first
        // success.
        return mWrapper;
    }

    @Event(R.id.rlQuickSearch)
    private void goSearch(View view) {
        Action action = new Action(FragmentFactory.FRAG_MAIN_BUSINESS_HUB_SEARCH, GenericActivity.WHAT_HIDE_TITLE_BAR);
        // The search screen gets its request link from the current home data, so it reflects the
        // most recently loaded city.
        action.arg3 = businessLife.getLink("search");
        startFragment(action);
    }

    /*-------------------------------------------下拉刷新-----------------------------------------------*/
    private void initRefresh() {
        srBusiness.setOnRefreshListener(refreshlayout -> {
            onRefresh();//数据
        });
    }

    private void onRefresh() {
        // Same call as the initial load, so the city strip is rebuilt and the hub selection resets
        // to "all".
        loadBusinessLife("", false);
        // Called right after the request is issued, not from its callback, so the refresh
        // indicator closes without waiting for the reply.
        srBusiness.finishRefresh();
    }

    /*---------------------------------------------请求业务圈数据------------------------------------------*/
    private void loadBusinessLife(String link, boolean refresh) {
        // Only city taps pass refresh=true; closeProgressDialog runs in both onSuccess and
        // onFailure.
        if (refresh) showProgressDialog();
        BusinessController.getInstance(getContext()).getBusinessHome(link, new IBaseCallback<BusinessLife>() {
            @Override
            public void onSuccess(BusinessLife businessLife) {
                // Because businessLife is never set back to null, the loading view is swapped out
                // only once, and later replies reuse the attached content.
                if (BusinessHubFragment.this.businessLife == null) {
                    getWrapper().removeAllViews();
                    getWrapper().addView(mRootView);
                }
                // Matches the hub list being rebuilt below with its first item checked.
                selectBusinesHubName = getString(R.string.businesshub_all);
                BusinessHubFragment.this.businessLife = businessLife;
                mTvlocationCity.setText(businessLife.getRecommend() != null ? businessLife.getRecommend().getCity() : "");
                // The empty state depends only on classRecommend and businessRecommend; a reply
                // with hubs or a menu but neither list still shows it.
                if ((businessLife.getRecommend() == null || businessLife.getRecommend().getClassRecommend() == null || businessLife.getRecommend().getClassRecommend().size() == 0) && (businessLife.getRecommend() == null || businessLife.getRecommend().getBusinessRecommend() == null || businessLife.getRecommend().getBusinessRecommend().size() == 0)) {
                    layoutEmpty.setVisibility(View.VISIBLE);
                } else {
                    layoutEmpty.setVisibility(View.GONE);
                }
                closeProgressDialog();
                // City taps pass refresh=true, so the strip and its scroll position survive a city
                // change; only initial and pull-to-refresh loads rebuild it.
                if (!refresh) {
                    initRecycleViewCity(businessLife.getCities());
                }
                // With no recommend block this passes null, and initRecycleViewBusHub then returns
                // early, leaving the previous hub list on screen.
                initRecycleViewBusHub(businessLife.getRecommend() != null ? businessLife.getRecommend().getBusinesses() : null);
                loadRecycleViewClass(businessLife.getClassifications());
                initRecyclerViewRecommend(businessLife.getRecommend() != null ? businessLife.getRecommend().getBusinessRecommend() : null);
                intBusinessClassRecommend(businessLife.getRecommend() != null ? businessLife.getRecommend().getClassRecommend() : null);//商家分类推荐
            }

            @Override
            public void onFailure(String errCode, String msg) {
                UIUtils.showToast(getContext(), msg);
                closeProgressDialog();
            }
        });
    }

    /**
     * 商家推荐Item布局（分类）
     *
     * @param businessMerchantItems
     */
    final void intBusinessClassRecommend(List<BusinessMerchantItem> businessMerchantItems) {
        layoutContent.removeAllViews();
        mListView = new ArrayList<>();
        // The null check sits in the loop condition, so a null list simply runs zero iterations.
        for (int j = 0; businessMerchantItems != null && j < businessMerchantItems.size(); j++) {
            BusinessMerchantItem category = businessMerchantItems.get(j);
            // Inflated with no parent, so the XML root's layout attributes are dropped; addView
            // below gives the block the container's default layout params.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_business, null, false);
            mListView.add(item);
            TextView textview_item_name = (TextView) item.findViewById(R.id.textview_item_name);
            TextView textview_seeall = (TextView) item.findViewById(R.id.textview_seeall);
            textview_item_name.setText(category.getName());
            RecyclerView recyclerView = (RecyclerView) item.findViewById(R.id.recyclerView);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(mLayoutManager);
            textview_seeall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Action action = new Action(FragmentFactory.FRAG_MAIN_BUSINESS_HUB_LIST, GenericActivity.WHAT_HIDE_TITLE_BAR);
                    action.arg3 = category.getHref();
                    action.arg4 = category.getName();
                    // The current hub name is read when the link is clicked, so it reflects any
                    // hub chosen after the block was built.
                    action.arg5 = selectBusinesHubName;
                    startFragment(action);
                }
            });
            GenericRecycleAdapter mAdapterBusiness = new GenericRecycleAdapter<MerchantInfo>(getContext()) {
                @Override
                public GenericViewHolder<MerchantInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_buss_food, parent, false);
                    // Integer division happens first: on a 1080-pixel screen 1080/40=27, times 17
                    // gives 459, about 42.5% of the width. On 1000 pixels the result is 25*17=425.
                    view.getLayoutParams().width = Utils.getScreenWidth(getContext()) / 40 * 17;
                    return new FoodViewHolder(view);
                }
            };
            mAdapterBusiness.setOnItemClickListener((view, data) -> {
                MerchantInfo info = (MerchantInfo) data;
                Action action = new Action(FragmentFactory.FRAG_MERCHANT_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
                action.arg3 = info.getHref();
                startFragment(action);
            });
            layoutContent.addView(item);
            // Fills the adapter from the same list element as category, before the adapter is
            // attached to its RecyclerView.
            mAdapterBusiness.addItems(businessMerchantItems.get(j).getItems());
            recyclerView.setAdapter(mAdapterBusiness);//商家品类
        }
    }

    /**
     * 城市
     */
    private void initRecycleViewCity(List<BusinessItem> cityList) {
        // A null or empty city list leaves any existing strip and adapter untouched.
        if (cityList == null || cityList.isEmpty()) return;
        mRecyclerViewCity.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewCity.setLayoutManager(manager);
        mAdapterCity = new GenericRecycleAdapter<BusinessItem>(getContext()) {
            @Override
            public GenericViewHolder<BusinessItem> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_city, parent, false);
                int screenWidth = Utils.getScreenWidth(getContext());
                // Divides before multiplying: 1080/5=216, times 2 gives 432, so about two and a
                // half city cards fit on screen.
                view.getLayoutParams().width = screenWidth / 5 * 2;
                return new MyCityViewHolder(view);
            }
        };
        mAdapterCity.addItems(cityList);
        mAdapterCity.setOnItemClickListener((view, data) -> {
            BusinessItem item = (BusinessItem) data;
            String link = item.getHref();
            // refresh=true shows the progress dialog and keeps this strip, so the scroll below
            // plays on the same views.
            loadBusinessLife(link, true);

            // The animated value itself is never read; the animator only supplies per-frame
            // callbacks for one second, and each callback scrolls the strip toward the tapped
            // card.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(100);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(animation -> {
                // The x offset of the tapped card inside the strip shrinks as the strip scrolls,
                // so each step is smaller and the motion eases the card toward the left edge.
                int position = (int) view.getX();
                if (position < 0) {
                    // Integer division truncates toward zero, so a card partly off the left edge
                    // at x=-10 would give 0. Subtracting 20 first gives -30/15=-2 and keeps it
                    // scrolling back into view.
                    position = position - 20;
                }
                // A card at x=450 first moves 30 pixels. Once x falls below 15 the step becomes 0
                // and scrolling stops.
                position = position / 15;
                mRecyclerViewCity.scrollBy(position, 0);
            });
            valueAnimator.start();
        });
        mRecyclerViewCity.setAdapter(mAdapterCity);
    }

    //city对应的viewholder
    public class MyCityViewHolder extends GenericViewHolder<BusinessItem> {
        SimpleDraweeView ivCity;
        TextView tvName;

        public MyCityViewHolder(View itemView) {
            super(itemView);
            ivCity = itemView.findViewById(R.id.ivCity);
            tvName = itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void bindHolder(BusinessItem data) {
            // Fresco aspect ratio is width over height, so each card's height is its width divided
            // by 1.75.
            ivCity.setAspectRatio(1.75f);//设置图片宽高比
            if (!TextUtils.isEmpty(data.getImage()))
                ImageUtil.getInstance(getContext()).loadImage(data.getImage(), ivCity);
            tvName.setText(data.getName());
        }
    }

    /*------------------------------------------------------BusinessHubFragment------------------------------------------*/

    private void initRecycleViewBusHub(List<BusinessItem> list) {
        // Only null stops here; an empty list still makes the strip visible and installs an empty
        // adapter.
        if (list == null) return;
        mRecyclerViewBusinessHub.setVisibility(View.VISIBLE);
        mRecyclerViewBusinessHub.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewBusinessHub.setLayoutManager(manager);
        // A new adapter is built on every home load, replacing the previous one and its click
        // handler.
        mAdapterBusinessHub = new GenericRecycleAdapter<BusinessItem>(getContext()) {
            @Override
            public GenericViewHolder<BusinessItem> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_business_hub, parent, false);
                return new MyBusinessHubViewHolder(view);
            }
        };
        mAdapterBusinessHub.setOnItemClickListener((view, data) -> {
            BusinessItem item = (BusinessItem) data;
            String link = item.getHref();

            showProgressDialog();
            // Requests only the tapped hub's recommendations; the city strip, menu and hub list
            // keep their data.
            BusinessController.getInstance(getContext()).getBusinessHub(link, new IBaseCallback<BusinessRecommend>() {
                @Override
                public void onSuccess(BusinessRecommend recommend) {
                    // The highlight moves only on success, so a failed request leaves the earlier
                    // hub highlighted. Clearing every flag before setting the tapped one keeps the
                    // selection to a single hub.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).hasCheck = false;
                    }
                    item.hasCheck = true;
                    mAdapterBusinessHub.notifyDataSetChanged();
                    selectBusinesHubName = item.getName();
                    // The same empty-state rule as the home load, applied to the hub's reply.
                    if ((recommend.getClassRecommend() == null || recommend.getClassRecommend().size() == 0) && (recommend.getBusinessRecommend() == null || recommend.getBusinessRecommend().size() == 0)) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                    }


                    intBusinessClassRecommend(recommend.getClassRecommend());//商家分类推荐
                    initRecyclerViewRecommend(recommend.getBusinessRecommend());
                    closeProgressDialog();
                }

                @Override
                public void onFailure(String errCode, String msg) {
                    UIUtils.showToast(getContext(), msg);
                    closeProgressDialog();


                }
            });
        });

        // Pre-checks the first hub so a fresh list starts with one highlighted entry, matching the
        // name reset in onSuccess.
        if (list != null && list.size() > 0) list.get(0).hasCheck = true;
        mAdapterBusinessHub.addItems(list);

        mRecyclerViewBusinessHub.setAdapter(mAdapterBusinessHub);
    }

    //business hub对应的viewholder
    public class MyBusinessHubViewHolder extends GenericViewHolder<BusinessItem> {
        TextView tvName;

        public MyBusinessHubViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.text_business_hub);
        }

        /**
         * Both branches set background and text color, so a recycled view never keeps the previous
         * item's highlight.
         */
        @Override
        public void bindHolder(BusinessItem data) {
            tvName.setText(data.getName());
            if (data.hasCheck) {
                tvName.setBackgroundResource(R.drawable.theme_border_radius_nm_2);
                tvName.setTextColor(getResources().getColor(R.color.theme_color));
            } else {
                tvName.setBackgroundResource(R.drawable.gray_border_radius_nm_2);
                tvName.setTextColor(getResources().getColor(R.color.generic_name_color));
            }
        }
    }

    /**
     * 菜单
     */
    private void loadRecycleViewClass(List<BusinessItem> list) {
        mRecyclerViewMenu.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewMenu.setLayoutManager(manager);
        mAdapterMenu = new GenericRecycleAdapter<BusinessItem>(getContext()) {

            @Override
            public GenericViewHolder<BusinessItem> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_menu, parent, false);
                int screenWidth = Utils.getScreenWidth(getContext());
                // Five menu cells span the screen width, for example 1080/5=216 pixels each.
                view.getLayoutParams().width = screenWidth / 5;
                return new MenuViewHolder(view);
            }
        };
        mAdapterMenu.setOnItemClickListener((view, data) -> {
            BusinessItem item = (BusinessItem) data;
            Action action = new Action(FragmentFactory.FRAG_MAIN_BUSINESS_HUB_LIST, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.arg3 = item.getHref();
            action.arg4 = item.getName();
            // This list screen receives the item's own value as arg5, while the category "see all"
            // link passes the selected hub name.
            action.arg5 = item.getValue();
            startFragment(action);
        });
        mAdapterMenu.addItems(list);
        mRecyclerViewMenu.setAdapter(mAdapterMenu);
    }


    //menu对应的viewholder
    public class MenuViewHolder extends GenericViewHolder<BusinessItem> {
        SimpleDraweeView ivMenu;
        TextView textName;

        public MenuViewHolder(View itemView) {
            super(itemView);
            ivMenu = itemView.findViewById(R.id.ivMenu);
            textName = itemView.findViewById(R.id.text_name);
        }

        @Override
        public void bindHolder(BusinessItem data) {
            if (!TextUtils.isEmpty(data.getImage()))
                ImageUtil.getInstance(getContext()).loadImage(data.getImage(), ivMenu);
            textName.setText(data.getName());
        }
    }


    /**
     * 推荐
     *
     * @param list
     */
    final void initRecyclerViewRecommend(List<MerchantInfo> list) {
        if (list != null && !list.isEmpty()) {
            mRecyclerViewRecommend.setVisibility(View.VISIBLE);
            mTvecommend.setVisibility(View.VISIBLE);
            mTvecommend.setText(R.string.businesshub_recommend);
            mRecyclerViewRecommend.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerViewRecommend.setLayoutManager(manager);
            mAdapterRecommend = new GenericRecycleAdapter<MerchantInfo>(getContext()) {

                @Override
                public GenericViewHolder<MerchantInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_recommend, parent, false);
                    int width=Utils.getScreenWidth(getContext());
                    // Same 17/40 screen-width rule as the category merchant cards, so both strips
                    // show cards of equal width.
                    view.getLayoutParams().width=width/40*17;
                    return new RecommendViewHolder(view);
                }
            };
            mAdapterRecommend.setOnItemClickListener((view, data) -> {
                MerchantInfo info = (MerchantInfo) data;
                Action action = new Action(FragmentFactory.FRAG_MERCHANT_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
                action.arg3 = info.getHref();
                startFragment(action);
            });
            mAdapterRecommend.addItems(list);
            mRecyclerViewRecommend.setAdapter(mAdapterRecommend);
        } else {
            mRecyclerViewRecommend.setVisibility(View.GONE);
            mTvecommend.setVisibility(View.GONE);
        }
    }


    //recommend对应的viewholder
    public class RecommendViewHolder extends GenericViewHolder<MerchantInfo> {
        SimpleDraweeView ivRecommend;
        TextView tvName1;//分类
        TextView tvName2;//商家名

        public RecommendViewHolder(View itemView) {
            super(itemView);
            ivRecommend = itemView.findViewById(R.id.ivRecommend);
            tvName1 = itemView.findViewById(R.id.tv_name1);
            tvName2 = itemView.findViewById(R.id.tv_name2);
        }

        @Override
        public void bindHolder(MerchantInfo data) {
            // Height is 1.25 times the width.
            ivRecommend.setAspectRatio(0.8f);
            if (!TextUtils.isEmpty(data.getImage()))
                ImageUtil.getInstance(getContext()).loadImage(data.getImage(), ivRecommend);
            else
                ivRecommend.setImageURI((String) null);
            tvName1.setText(data.getKind());
            tvName2.setText(data.getName());
        }
    }

    //分类推荐商家对应的viewholder
    public class FoodViewHolder extends GenericViewHolder<MerchantInfo> {
        SimpleDraweeView iv;
        TextView tvName1;//分类
        TextView tvName2;//商家名
        TextView tvName3;//距离

        public FoodViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv_show);
            tvName1 = itemView.findViewById(R.id.tv_name1);
            tvName2 = itemView.findViewById(R.id.tv_name2);
            tvName3 = itemView.findViewById(R.id.tv_name3);
        }

        @Override
        public void bindHolder(MerchantInfo data) {
            // Height is the width divided by 1.45, shorter than the recommendation card's 0.8
            // ratio.
            iv.setAspectRatio(1.45f);
            if (!TextUtils.isEmpty(data.getImage()))
                ImageUtil.getInstance(getContext()).loadImage(data.getImage(), iv);
            else
                iv.setImageURI((String) null);
            tvName1.setText(data.getKind());
            tvName2.setText(data.getName());
            tvName3.setText(data.getDistance());
        }
    }
}
