/*
 * Shows a browsable list of merchants with two drop-down filters, one for categories (parent list
 * plus child list) and one for business hubs. onCreateView reads the starting URL and labels from
 * the Action, then loads the first page; that response fills the category and hub menus and
 * replaces the loading view with the real layout. Picking a filter rewrites the classId and bizId
 * query parameters on the first response's "self" link and reloads the list through
 * filterBusiness. businessBrowse holds the first response and always has its current page swapped
 * in, so pull-to-refresh repeats the last URL and load-more follows the current page's "next"
 * link.
 */
package au.com.valbera.customer.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BusinessBrowse;
import au.com.valbera.customer.bean.BusinessClassification;
import au.com.valbera.customer.bean.BusinessCollection;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.controller.BusinessController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_business_list)
public class BusinessHubListFragment extends BaseFragment {
    /**
     * Adapter for the parent category list; built on the first successful load only if
     * classifications are present.
     */
    private GenericRecycleAdapter mAdapter;
    /**
     * Adapter for the child categories of the parent last tapped; it is replaced on each parent
     * tap.
     */
    private GenericRecycleAdapter mAdapterChild;
    private GenericRecycleAdapter mAdapterBusinessHub;
    /**
     * Adapter for the merchant list; created in onCreateView before the first request so the
     * callbacks always find it.
     */
    private GenericRecycleAdapter mAdapterAll;
    /**
     * Navigation arguments: arg3 is the first list URL, arg4 the starting category label, arg5 the
     * starting class id.
     */
    private Action mAction;
    @ViewInject(R.id.srBusiness)
    private SmartRefreshLayout srBusiness;
    @ViewInject(R.id.text_category)
    private TextView mTextViewCategory;
    @ViewInject(R.id.text_bussiness_hub)
    private TextView mTextBusinessHub;
    @ViewInject(R.id.recyclerView_bussiness_hub)
    private RecyclerView mRecyclerViewBusinessHub;
    @ViewInject(R.id.recyclerView_categories)
    private RecyclerView mRecyclerViewCategories;
    @ViewInject(R.id.recyclerView_categories_child)
    private RecyclerView mRecyclerViewCategoriesChild;
    @ViewInject(R.id.recyclerView_All)
    private RecyclerView mRecyclerViewAll;
    @ViewInject(R.id.layout_bottom_id)
    private LinearLayout mLayoutCateg;
    @ViewInject(R.id.layout_top)
    private View mLayoutTop;
    @ViewInject(R.id.layout_category_content_id)
    private LinearLayout mLayoutCategory;
    @ViewInject(R.id.select_view_line)
    private View mViewLine;
    @ViewInject(R.id.layout_bussinesshub_select)
    private LinearLayout mViewBusinessHubSelect;
    @ViewInject(R.id.layout_bussiness_hub)
    private LinearLayout mLayoutBusinessHub;
    @ViewInject(R.id.layout_category_select)
    private LinearLayout mViewCategorySelect;
    @ViewInject(R.id.layout_bussiness_hub_content)
    private LinearLayout mLayoutBusinessHubContent;
    @ViewInject(R.id.layoutEmpty)
    private LinearLayout layoutEmpty;

    @ViewInject(R.id.iv_category_arrow)
    private ImageView mIvCategoryArrow;

    @ViewInject(R.id.iv_bussinesshub_arrow)
    private ImageView mIvBusinessHubArrow;

    /**
     * Label shown on the category selector; it is written to the TextView only after a filter
     * request succeeds.
     */
    private String mCategorySelected = "";
    private int lastPos;
    private View mRootView;
    /**
     * Current category filter value, merged with bizId whenever a new filter URL is built.
     */
    private String classId = "";
    /**
     * Current business hub filter value; it stays empty until a hub is picked.
     */
    private String bizId = "";
    private String bizName = "";
    /**
     * True while the category drop-down is open, so a second tap on its selector closes it.
     */
    private boolean hasSelectCategory = false;
    private boolean hasSelectBusinessHub = false;
    /**
     * URL of the last list request, reused by pull-to-refresh so the current filter is kept.
     */
    private String mPullRefreshUrl;
    private String ALL;
    /**
     * Null until the first load succeeds, which is also how onSuccess knows to swap the loading
     * view out. Later filter and page responses only replace its collection, so its links stay
     * those of the first response.
     */
    private BusinessBrowse businessBrowse;
    private String href;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept so that it can be put into the wrapper in place of the loading
        // view once data arrives.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        StatusBarUtil.darkMode(getActivity());
        StatusBarUtil.setPaddingSmart(getContext(), mLayoutTop);
        getWrapper().addView(createLoadingView());
        // Must run before initData, which reads its arg fields.
        mAction = (Action) getSerializable();
        initData();
        initRefreshLayout();
        initRecycleViewBusiness();
        // The first load passes isRefresh true, so its response also builds both filter menus and
        // the empty-state view.
        loadBusinessAllMerchant(href, true);
        return mWrapper;
    }

    private void initData() {
        ALL = getString(R.string.businesshub_all);
        // The category label and class id come from the caller; the hub label starts as the
        // localized "all" text because no hub is chosen yet.
        href = mAction.arg3;
        mCategorySelected = mAction.arg4;
        classId = mAction.arg5;
        bizName = ALL;
        mTextBusinessHub.setText(bizName);
        mTextViewCategory.setText(mCategorySelected);

        // Tag 1 marks an arrow as collapsed. changeText casts the tag to int, so both tags must be
        // set before it is first called.
        mIvCategoryArrow.setTag(1);
        mIvBusinessHubArrow.setTag(1);
    }

    private void initRefreshLayout() {
        srBusiness.setOnRefreshListener(refreshLayout -> onRefresh());

        srBusiness.setOnLoadMoreListener(refreshLayout -> onLoadMore());
    }

    @Event(R.id.layout_category_select)
    private void selectCategory(View v) {
        // Opening closes the hub menu first, because dismissBusinesHub resets the style of both
        // selectors; only after that is the category selector styled as active.
        if (!hasSelectCategory) {
            hasSelectCategory = true;
            // Slides the panel down from one full height above its place (y from -1 to 0 of its
            // own height) over 300 ms.
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            animation.setDuration(300);
            dismissBusinesHub(v);
            mLayoutCategory.startAnimation(animation);
            mLayoutCateg.setVisibility(View.VISIBLE);
            // The hub panel is hidden at once rather than after the 300 ms delay that
            // dismissBusinesHub posts, so the two panels never show together.
            mLayoutBusinessHub.setVisibility(View.GONE);
            changeText(2, false);
            changeText(1, true);
            mViewLine.setVisibility(View.VISIBLE);
        } else {
            dismissCategroyMenu(v);
        }
    }

    @Event(R.id.layout_bussinesshub_select)
    private void selectBusinessHub(View v) {
        // Mirror of selectCategory for the hub menu: close the other menu, slide this one in, then
        // style hub as active and category as inactive.
        if (!hasSelectBusinessHub) {
            hasSelectBusinessHub = true;
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            animation.setDuration(300);
            dismissCategroyMenu(v);
            mLayoutBusinessHubContent.startAnimation(animation);
            mLayoutBusinessHub.setVisibility(View.VISIBLE);
            mLayoutCateg.setVisibility(View.GONE);
            changeText(2, true);
            changeText(1, false);
            mViewLine.setVisibility(View.VISIBLE);
        } else {
            dismissBusinesHub(v);
        }
    }

    @Event(R.id.text_search)
    private void textSearch(View v) {
        Action action = new Action(FragmentFactory.FRAG_MAIN_BUSINESS_HUB_SEARCH, GenericActivity.WHAT_HIDE_TITLE_BAR);
        // The search screen gets the "search" link of the first loaded response.
        action.arg3 = businessBrowse.getLink("search");
        startFragment(action);
    }

    @Event(R.id.iv_back)
    private void back(View v) {
        getActivity().finish();
    }

    // type 1 styles the category selector, any other value the business hub selector
    private void changeText(int type, boolean isStyle) {
        LinearLayout mViewSelect;
        TextView textView;
        ImageView imageView;
        if (type == 1) {
            mViewSelect = mViewCategorySelect;
            textView = mTextViewCategory;
            imageView = mIvCategoryArrow;
        } else {
            mViewSelect = mViewBusinessHubSelect;
            textView = mTextBusinessHub;
            imageView = mIvBusinessHubArrow;
        }
        if (isStyle) {
            textView.setTextColor(getResources().getColor(R.color.theme_color));
            mViewSelect.setBackgroundResource(R.drawable.theme_border_radius_nm_2);
            int arrowTag = (int) imageView.getTag();
            if (arrowTag == 2) {
                return;
            }

            imageView.setTag(2);
            imageView.setImageResource(R.drawable.shape_triangle_red_top);


            // The arrow image is swapped, then rotated from 180 to 0 degrees over 300 ms so the
            // change looks like a turn.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(imageView, "rotation", 180f, 0f);
            rotation.setDuration(300);
            rotation.start();
        } else {
            textView.setTextColor(getResources().getColor(R.color.generic_name_color));
            mViewSelect.setBackgroundResource(R.drawable.gray_border_radius_nm_2);
            int arrowTag = (int) imageView.getTag();
            if (arrowTag == 1) {
                return;
            }

            imageView.setTag(1);
            imageView.setImageResource(R.drawable.shape_triangle_black);

            // The closing turn runs from -180 to 0 degrees, the other way round from the opening
            // turn.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(imageView, "rotation", -180f, 0f);
            rotation.setDuration(300);
            rotation.start();
        }

    }

    /**
     * Re-requests mPullRefreshUrl without a progress dialog. The refresh indicator is ended right
     * after the request starts, not when it returns.
     */
    public void onRefresh() {
        filterBusiness(mPullRefreshUrl, false);
        srBusiness.finishRefresh();
    }

    /**
     * Load-more follows the "next" link of the page now held in businessBrowse. When there is no
     * response yet, no collection or no next link, it only ends the load-more indicator.
     */
    private void onLoadMore() {
        if (businessBrowse == null || businessBrowse.getCollection() == null ||
                TextUtils.isEmpty(businessBrowse.getCollection().getLink("next"))) {
            setLoadState(false);
        } else {
            loadBusinessMerchantNext(businessBrowse.getCollection().getLink("next"), false);
        }
    }

    /**
     * true ends the pull-to-refresh indicator, false the load-more indicator.
     */
    private void setLoadState(boolean isRefresh) {
        if (isRefresh) {
            srBusiness.finishRefresh();
        } else {
            srBusiness.finishLoadMore();
        }
    }

    private void loadBusinessAllMerchant(String url, boolean isRefresh) {
        // Stored before the request so a later pull-to-refresh repeats this URL even if this
        // request fails.
        mPullRefreshUrl = url;
        BusinessController.getInstance(getContext()).getBusinessMerchant(url, new IBaseCallback<BusinessBrowse>() {
            @Override
            public void onSuccess(BusinessBrowse data) {
                // businessBrowse is still null only on the first success, so the loading view is
                // replaced by the layout only once.
                if (businessBrowse == null) {
                    getWrapper().removeAllViews();
                    getWrapper().addView(mRootView);
                }
                businessBrowse = data;
                // The list is cleared before the new page is added, so this call replaces the list
                // rather than appending to it.
                mAdapterAll.clearItems();
                loadRecycleViewAllBusiness(data.getCollection());
                setLoadState(isRefresh);
                // Only the first load builds the filter menus and sets the empty state; other
                // callers would rebuild the adapters.
                if (isRefresh) {
                    initRecycleViewCategory(data.getClassification());
                    initBusinessHub(data.getBusinesses());
                    changeViewShow(data);
                }

            }

            @Override
            public void onFailure(String errorCode, String message) {
                // A failure on the first load swaps the loading view for the failed view.
                if (isRefresh){
                    getWrapper().removeAllViews();
                    getWrapper().addView(createFailedView());

                }
            }
        });
    }

    private void loadBusinessMerchantNext(String url, boolean isRefresh) {
        BusinessController.getInstance(getContext()).getBusinessMerchantNext(url, new IBaseCallback<BusinessCollection>() {
            @Override
            public void onSuccess(BusinessCollection data) {
                // The new page replaces the stored collection, so the next load-more uses this
                // page's "next" link. Its items are appended to the list, which is not cleared.
                businessBrowse.setCollection(data);
                loadRecycleViewAllBusiness(data);
                setLoadState(isRefresh);

            }

            @Override
            public void onFailure(String errorCode, String message) {
                // Failure only ends the indicator; the stored page and its next link stay, so
                // pulling up again retries the same page.
                setLoadState(isRefresh);

            }
        });
    }

    private void initRecycleViewBusiness() {
        mRecyclerViewAll.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewAll.setLayoutManager(linearLayoutManager);
        mAdapterAll = new GenericRecycleAdapter<MerchantInfo>(getContext()) {
            @Override
            public GenericViewHolder<MerchantInfo> onCreateViewHolder(ViewGroup parent, int i) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_buss_all,
                        parent, false);
                return new AllBusinessViewHolder(view);
            }
        };
        // A tapped merchant opens the detail fragment with that merchant's href.
        mAdapterAll.setOnItemClickListener((view, o) -> {
            MerchantInfo merchantInfo= (MerchantInfo) o;
            Action action = new Action(FragmentFactory.FRAG_MERCHANT_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.arg3 = merchantInfo.getHref();
            startFragment(action);
        });
        mRecyclerViewAll.setAdapter(mAdapterAll);
    }

    private void loadRecycleViewAllBusiness(BusinessCollection businessCollection) {
        // A page without a collection or items adds nothing; the caller has already cleared the
        // list if it meant to.
        if (businessCollection == null || businessCollection.getItems() == null) {
            return;
        }
        mAdapterAll.addItems(businessCollection.getItems());
        mAdapterAll.notifyDataSetChanged();
    }

    private void initRecycleViewCategory(List<BusinessClassification> list) {
        // With no classifications the category adapter is never created and the category panel
        // stays empty.
        if (list == null || list.isEmpty()) {
            return;
        }
        mRecyclerViewCategories.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewCategories.setLayoutManager(linearLayoutManager);
        mAdapter = new GenericRecycleAdapter<BusinessClassification>(getContext()) {
            @Override
            public GenericViewHolder<BusinessClassification> onCreateViewHolder(ViewGroup parent, int i) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_category,
                        parent, false);
                return new ClassificationsViewHolder(view);
            }
        };
        mAdapter.addItems(list);
        mAdapter.setOnItemClickListener((view, o) -> {
            // Restores the background of the row recorded in lastPos and records the tapped row,
            // so only one parent row stands out.
            if (lastPos >= 0) {
                View v = mRecyclerViewCategories.getChildAt(lastPos);
                v.setBackgroundResource(R.color.dark_gray_line);
            }
            lastPos = view.getId();
            view.setBackgroundResource(R.color.white);
            BusinessClassification businessClassification = (BusinessClassification) o;
            // The child list is rebuilt for the tapped parent. The label and classId change now,
            // but the selector shows the new label only after a filter succeeds.
            initRecycleViewChildCategory(list, businessClassification.getChildren(), businessClassification);
            mCategorySelected = businessClassification.getName();
            classId = businessClassification.getValue();
            // A parent without children filters at once; a parent with children waits for a child
            // tap. The URL starts from the first response's self link with classId replaced and
            // the current bizId kept.
            if (businessClassification.getChildren() == null || businessClassification.getChildren().isEmpty()) {
                String self = businessBrowse.getLink("self");
                String querURL = BusinessController.replaceQueryParam(self, "classId", classId);
                querURL = BusinessController.replaceQueryParam(querURL, "bizId", bizId);
                filterBusiness(querURL);
            }
        });
        mRecyclerViewCategories.setAdapter(mAdapter);
    }

    private void initRecycleViewChildCategory(List<BusinessClassification> list, List<BusinessClassification> listChild, BusinessClassification parent) {
        // The old child list is emptied first, so a parent without children leaves the child panel
        // blank instead of showing the previous parent's children.
        if (mAdapterChild != null) {
            mAdapterChild.clearItems();
            mAdapterChild.notifyDataSetChanged();
        }
        if (listChild == null || listChild.isEmpty()) {
            return;
        }
        mRecyclerViewCategoriesChild.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewCategoriesChild.setLayoutManager(linearLayoutManager);
        mAdapterChild = new GenericRecycleAdapter<BusinessClassification>(getContext()) {
            @Override
            public GenericViewHolder<BusinessClassification> onCreateViewHolder(ViewGroup parent, int i) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_category_child,
                        parent, false);
                return new ClassificationsChildViewHolder(view);
            }
        };
        mAdapterChild.addItems(listChild);
        mAdapterChild.setOnItemClickListener((view, o) -> {
            // Clears hasSelect on the children of every parent, not just this one, so a child
            // chosen under another parent loses its highlight too.
            for (int index = 0; index < list.size(); index++) {
                List<BusinessClassification> listChildBu = list.get(index).getChildren();
                for (int index2 = 0; listChildBu != null && index2 < listChildBu.size(); index2++) {
                    listChildBu.get(index2).hasSelect = false;
                }
            }
            BusinessClassification businessClassification = (BusinessClassification) o;
            businessClassification.hasSelect = true;
            mAdapterChild.notifyDataSetChanged();
            String self = businessBrowse.getLink("self");
            // This local classId hides the field, so the field is written through this.classId.
            String classId = businessClassification.getValue();
            // A child with an empty value takes the parent's class id. For example, an "all" entry
            // filters by the parent category.
            this.classId = TextUtils.isEmpty(classId) ? parent.getValue() : classId;
            // For example, a self link with classId=3 and bizId=7, after a tap on a child whose
            // value is 9 while bizId is 7, gives the same link with classId=9 and bizId=7.
            String querURL = BusinessController.replaceQueryParam(self, "classId", this.classId);
            querURL = BusinessController.replaceQueryParam(querURL, "bizId", bizId);
            String name = businessClassification.getName();
            // Picking the child named like ALL, compared case-insensitively, puts the parent's
            // name on the selector.
            mCategorySelected = ALL.equalsIgnoreCase(name) ? parent.getName() : name;
            filterBusiness(querURL);
        });
        mRecyclerViewCategoriesChild.setAdapter(mAdapterChild);
    }

    private void filterBusiness(String url) {
        filterBusiness(url, true);
    }

    /**
     * Loads one filtered page. hasDialog chooses whether a progress dialog shows; menu taps pass
     * true and pull-to-refresh passes false.
     */
    private void filterBusiness(String url, boolean hasDialog) {
        // Set before the request, so after a failure pull-to-refresh retries the failed URL.
        // classId and bizId also already hold the new values by then.
        mPullRefreshUrl = url;
        if (hasDialog) {
            showProgressDialog();
        }
        BusinessController.getInstance(getContext()).getBusinessMerchant(url, new IBaseCallback<BusinessBrowse>() {
            @Override
            public void onSuccess(BusinessBrowse data) {
                closeProgressDialog();
                changeViewShow(data);
                // Only the collection is taken from the filtered response. The links and menus of
                // the first response are kept, so every later filter is still built from the
                // original self link.
                businessBrowse.setCollection(data.getCollection());
                mAdapterAll.clearItems();
                mAdapterAll.notifyDataSetChanged();
                loadRecycleViewAllBusiness(data.getCollection());

                // The selector labels are written here, after success, so a failed filter leaves
                // the old labels shown.
                mTextBusinessHub.setText(bizName);
                mTextViewCategory.setText(mCategorySelected);
                // Both panels are closed whichever one was open.
                dismissCategroyMenu(mLayoutCategory);
                dismissBusinesHub(mLayoutBusinessHub);

            }

            @Override
            public void onFailure(String errorCode, String message) {
                // On failure the list and menus stay as they were; only a toast with the server
                // message is shown.
                UIUtils.showToast(getContext(), message);
                closeProgressDialog();

            }
        });
    }

    private void changeViewShow(BusinessBrowse value) {
        // The empty view replaces the list when the collection is missing, has no item list, or
        // has zero items.
        if (value.getCollection() == null || value.getCollection().getItems() == null ||
                value.getCollection().getItems().isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            mRecyclerViewAll.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            mRecyclerViewAll.setVisibility(View.VISIBLE);
        }
    }

    private void initBusinessHub(List<BusinessBrowse.Businesses> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        mRecyclerViewBusinessHub.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewBusinessHub.setLayoutManager(linearLayoutManager);
        mAdapterBusinessHub = new GenericRecycleAdapter<BusinessBrowse.Businesses>(getContext()) {
            @Override
            public GenericViewHolder<BusinessBrowse.Businesses> onCreateViewHolder(ViewGroup parent, int i) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_category_child,
                        parent, false);
                return new BussinessHubViewHolder(view);
            }
        };
        mAdapterBusinessHub.addItems(list);
        mAdapterBusinessHub.setOnItemClickListener((view, o) -> {
            // Single choice: every hub's flag is cleared before the tapped one is set, and the
            // adapter is then redrawn in full.
            for (int index = 0; index < list.size(); index++) {
                list.get(index).hasSelect = false;
            }
            BusinessBrowse.Businesses businesses = (BusinessBrowse.Businesses) o;
            businesses.hasSelect = true;
            mAdapterBusinessHub.notifyDataSetChanged();
            String self = businessBrowse.getLink("self");
            // bizId and bizName are kept in fields so that later category picks keep this hub
            // filter and the hub selector shows its name.
            bizId = businesses.getValue();
            // Built from the first response's self link with bizId replaced and the current
            // classId kept, so the hub and category filters combine.
            String querURL = BusinessController.replaceQueryParam(self, "bizId", bizId);
            querURL = BusinessController.replaceQueryParam(querURL, "classId", classId);
            bizName = businesses.getName();
            filterBusiness(querURL);
        });
        mRecyclerViewBusinessHub.setAdapter(mAdapterBusinessHub);
    }

    /**
     * Also the click handler for the view with id layout_gray_category. It runs each time it is
     * called, even when the panel is already closed.
     */
    @Event(R.id.layout_gray_category)
    private void dismissCategroyMenu(View v) {
        hasSelectCategory = false;
        // Slides the content up by its own height over 300 ms. The container is hidden only after
        // the same 300 ms, so the slide stays visible until it ends.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1f);
        animation.setDuration(300);
        mLayoutCategory.startAnimation(animation);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayoutCateg.setVisibility(View.GONE);
            }
        }, 300);
        // Both selectors are reset because either panel can be closed here, including by
        // filterBusiness after a pick.
        changeText(2, false);
        changeText(1, false);
        mViewLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Same as dismissCategroyMenu but for the hub panel; also the click handler for
     * layout_gray_businesshub.
     */
    @Event(R.id.layout_gray_businesshub)
    private void dismissBusinesHub(View v) {
        hasSelectBusinessHub = false;
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1f);
        animation.setDuration(300);
        mLayoutBusinessHubContent.startAnimation(animation);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayoutBusinessHub.setVisibility(View.GONE);
            }
        }, 300);
        changeText(2, false);
        changeText(1, false);
        mViewLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Row of the parent category list; it shows only the name, and row highlighting is done by the
     * click listener.
     */
    public class ClassificationsViewHolder extends GenericViewHolder<BusinessClassification> {
        TextView tvName;

        public ClassificationsViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_cate);
        }

        @Override
        public void bindHolder(BusinessClassification businessClassification) {
            tvName.setText(businessClassification.getName());
        }
    }

    public class ClassificationsChildViewHolder extends GenericViewHolder<BusinessClassification> {
        TextView tvName;
        View viewLine;

        public ClassificationsChildViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_cate);
            viewLine = itemView.findViewById(R.id.view_line);
        }

        /**
         * hasSelect picks the theme color for both the text and the underline; otherwise they go
         * back to gray, because rows are reused.
         */
        @Override
        public void bindHolder(BusinessClassification businessClassification) {
            tvName.setText(businessClassification.getName());
            if (businessClassification.hasSelect) {
                tvName.setTextColor(getResources().getColor(R.color.theme_color));
                viewLine.setBackgroundColor(getResources().getColor(R.color.theme_color));
            } else {
                tvName.setTextColor(getResources().getColor(R.color.generic_name_color));
                viewLine.setBackgroundColor(getResources().getColor(R.color.dark_gray_line));
            }
        }
    }

    /**
     * Hub rows use the same row layout as child categories, and hasSelect styles them the same
     * way.
     */
    public class BussinessHubViewHolder extends GenericViewHolder<BusinessBrowse.Businesses> {
        TextView tvName;
        View viewLine;

        public BussinessHubViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_cate);
            viewLine = itemView.findViewById(R.id.view_line);
        }

        @Override
        public void bindHolder(BusinessBrowse.Businesses businesses) {
            tvName.setText(businesses.getName());
            if (businesses.hasSelect) {
                tvName.setTextColor(getResources().getColor(R.color.theme_color));
                viewLine.setBackgroundColor(getResources().getColor(R.color.theme_color));
            } else {
                tvName.setTextColor(getResources().getColor(R.color.generic_name_color));
                viewLine.setBackgroundColor(getResources().getColor(R.color.dark_gray_line));
            }
        }
    }

    public class AllBusinessViewHolder extends GenericViewHolder<MerchantInfo> {
        SimpleDraweeView ivShow;
        TextView tvName1;
        TextView tvName2;

        public AllBusinessViewHolder(View itemView) {
            super(itemView);
            ivShow = itemView.findViewById(R.id.iv_show);
            tvName1 = itemView.findViewById(R.id.tv_name1);
            tvName2 = itemView.findViewById(R.id.tv_name2);
        }

        @Override
        public void bindHolder(MerchantInfo merchantInfo) {
            // The image is fitted at width:height 1.92:1, the aspect-ratio setting of Fresco's
            // view.
            ivShow.setAspectRatio(1.92f);
            // Without an image URL the load is skipped and a recycled row's image is cleared.
            if (!TextUtils.isEmpty(merchantInfo.getImage())){
                ImageUtil.getInstance(getContext()).loadImage(merchantInfo.getImage(), ivShow);
            } else {
                ivShow.setImageURI((String) null);
            }
            tvName1.setText(merchantInfo.getName());
            // The second line joins kind and distance with " | ", for example "Cafe | 1.2km".
            tvName2.setText(merchantInfo.getKind()+ " | "+ merchantInfo.getDistance());
        }
    }


}
