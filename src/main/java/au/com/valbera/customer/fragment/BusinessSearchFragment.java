/*
 * Shows a merchant search screen with two panes that swap visibility: a list of past search terms
 * and a list of merchant results. Typing in the field, touching it, or tapping a history entry
 * decides which pane shows. A keyboard search or a tap on a history term calls search, which hides
 * the keyboard, puts the term at the front of the stored history, shows the loading view, and asks
 * BusinessController for results at the URL taken from the incoming Action's arg3. The callback
 * fills the result adapter, or on failure shows a toast and the empty view. History is kept in
 * DataStore as one string whose entries are joined by SEPARATOR.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.GenericActivity;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.BusinessMerchantList;
import au.com.valbera.customer.bean.MerchantInfo;
import au.com.valbera.customer.controller.BusinessController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.DataStore;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;
import au.com.valbera.customer.view.ComplexEditText;
import au.com.valbera.customer.view.MyEditText;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 商家搜索.
 */
@ContentView(R.layout.fragment_business_search)
public class BusinessSearchFragment extends BaseFragment {

    @ViewInject(R.id.cxedit_search)
    private MyEditText mComplexEditText;
    @ViewInject(R.id.layoutLoading)
    private View mLayoutLoading;
    @ViewInject(R.id.layoutEmpty)
    private View mLayoutEmpty;
    @ViewInject(R.id.recyclerView_search_result)
    private RecyclerView mRecyclerViewResult;
    @ViewInject(R.id.recyclerView_search_history)
    private RecyclerView mRecyclerViewHistory;

    @ViewInject(R.id.iv_close)
    private ImageView mIvClose;

    @ViewInject(R.id.layout_search_result)
    private LinearLayout mLayoutSearchResult;
    @ViewInject(R.id.layout_search_history)
    private LinearLayout mLayoutSearchHistory;
    @ViewInject(R.id.layout_top)
    private LinearLayout mLayoutTop;

    private BusinessMerchantList businessMerchantList;
    private GenericRecycleAdapter mAdapterSearch;
    /**
     * Replaced on every getListHistory call; after a non-empty load it is a fixed-size list backed
     * by the split array.
     */
    private List<String> mListHistory;
    /**
     * DataStore key under which the whole history string is kept.
     */
    private final static String SEARCH_HISTORY = "SEARCH_HISTORY";
    /**
     * Joins history entries into one stored string; a search term containing this text would come
     * back as several entries when split.
     */
    private final static String SEPARATOR = "QalzqsQ";
    private GenericRecycleAdapter mAdapterHistory;
    /**
     * Endpoint passed to every search; set once from the incoming Action's arg3 in onCreateView.
     */
    private String searchUrl;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The injected view fields are used only after this call returns.
        mRootView = super.onCreateView(inflater, viewGroup, savedInstanceState);

        // 状态栏字体变为灰色
        if (StatusBarUtil.canDarkMode()) {
            StatusBarUtil.darkMode(getActivity());
            StatusBarUtil.setPaddingSmart(getContext(), mLayoutTop);
        }

        // getSerializable must hold an Action here; without one, reading arg3 throws.
        Action action = (Action) getSerializable();
        searchUrl = action.arg3;

        mComplexEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. An empty term shows a toast and returns true
                // to consume the event, while a searched term or any other action returns false so
                // the editor keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = mComplexEditText.getEditableText().toString();
                    if (TextUtils.isEmpty(search)) {
                        UIUtils.showToast(getContext(), R.string.businesshub_enter_search_content);
                        return true;
                    }
                    search(search);
                }
                return false;
            }
        });

        mComplexEditText.setEditTextWatcher(new ComplexEditText.EditTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Utils.println("----->beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utils.println("----->onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Utils.println("----->afterTextChanged");
                // Clearing the text hides history and shows the result pane. Any non-empty text
                // re-reads history from storage and shows it.
                if (TextUtils.isEmpty(s.toString())) {
                    mLayoutSearchHistory.setVisibility(View.INVISIBLE);
                    mLayoutSearchResult.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSearchHistory.setVisibility(View.VISIBLE);
                    mLayoutSearchResult.setVisibility(View.INVISIBLE);
                    loadRecycleViewHistory(getListHistory());
                }
            }
        });
        mComplexEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.println("----->setOnTouchListener");
                // Touching the field always brings history forward; returning false leaves the
                // touch unconsumed so the edit text still handles it.
                mLayoutSearchHistory.setVisibility(View.VISIBLE);
                mLayoutSearchResult.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        // Runs after the listeners are attached so both adapters exist before history is loaded
        // into one of them.
        initView();
        return mRootView;
    }

    @Event(R.id.iv_close)
    private void close(View view) {
        getActivity().finish();
    }

    private void search(String search) {
        // Hides the keyboard using the decor view's window token; the null check covers a missing
        // input service.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
        // The term is stored before the request, so it appears in history even when the search
        // fails.
        saveSearchData(search);
        showLoading();
        BusinessController.getInstance(getContext()).search(searchUrl, search, new IBaseCallback<BusinessMerchantList>() {
            @Override
            public void onSuccess(BusinessMerchantList merchantList) {
                showResult(merchantList);
            }

            @Override
            public void onFailure(String code, String msg) {
                UIUtils.showToast(getContext(), msg);
                // Passing null empties the result list and shows the empty view.
                showResult(null);
            }
        });
    }

    /**
     * Shows the result pane with the loading view and hides both history and the empty view until
     * showResult runs.
     */
    private void showLoading() {
        mLayoutSearchResult.setVisibility(View.VISIBLE);
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLayoutSearchHistory.setVisibility(View.GONE);
        mLayoutEmpty.setVisibility(View.GONE);
    }

    private void showResult(BusinessMerchantList businessMerchantList) {
        mLayoutLoading.setVisibility(View.GONE);
        mLayoutSearchResult.setVisibility(View.VISIBLE);
        mLayoutSearchHistory.setVisibility(View.GONE);
        loadRecycleViewSearchResult(businessMerchantList);
    }

    /**
     * Rebuilds the adapter's items from scratch on every call. A null list, null items or zero
     * items all show the empty view instead of the list; for example, a reply with 3 merchants
     * shows the list with 3 rows.
     */
    private void loadRecycleViewSearchResult(BusinessMerchantList businessMerchantList) {
        mAdapterSearch.clearItems();
        if (businessMerchantList != null) {
            mAdapterSearch.addItems(businessMerchantList.getItems());
        }
        mAdapterSearch.notifyDataSetChanged();
        if (businessMerchantList == null || businessMerchantList.getItems() == null || businessMerchantList.getItems().isEmpty()) {
            mLayoutEmpty.setVisibility(View.VISIBLE);
            mRecyclerViewResult.setVisibility(View.GONE);
        } else {
            mLayoutEmpty.setVisibility(View.GONE);
            mRecyclerViewResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up both lists, then shows stored history; with no history, loadRecycleViewHistory shows
     * the result pane instead.
     */
    private void initView() {
        initRecycleViewBusiness();
        initRecycleViewHistory();
        loadRecycleViewHistory(getListHistory());
    }

    /**
     * Rebuilds the history with data first, followed by earlier entries in their stored order.
     * Entries equal to data are dropped, and copying stops after 20 older entries, so at most 21
     * terms are kept. For example, stored entries a, b, c and a new search for b become b, a, c.
     */
    private void saveSearchData(String data) {
        String searchData = DataStore.getExternalData(getContext(), SEARCH_HISTORY);
        StringBuffer backup = new StringBuffer();
        backup.append(data);
        int total = 0;
        if (!TextUtils.isEmpty(searchData)) {
            String[] entries = searchData.split(SEPARATOR);
            for (int i = 0; i < entries.length; i++) {
                // Checked before each entry, so the loop copies at most 20 older entries.
                if (total >= 20) {
                    break;
                }
                // Skipping equal entries moves a repeated term to the front instead of storing it
                // twice.
                if (!data.equals(entries[i])) {
                    backup.append(SEPARATOR + entries[i]);
                    total++;
                }
            }
        }
        DataStore.setExternalData(getContext(), SEARCH_HISTORY, backup.toString());
    }

    /**
     * Reads the stored string on every call instead of caching it; empty storage yields an empty
     * list.
     */
    private List<String> getListHistory() {
        String searchData = DataStore.getExternalData(getContext(), SEARCH_HISTORY);
        mListHistory = new ArrayList<>();
        if (!TextUtils.isEmpty(searchData)) {
            String[] entries = searchData.split(SEPARATOR);
            mListHistory = Arrays.asList(entries);
        }
        return mListHistory;
    }

    /**
     * A null or empty history shows the result pane. Otherwise the history replaces the adapter's
     * items and its pane is shown.
     */
    private void loadRecycleViewHistory(List<String> list) {
        if (list == null || list.size() == 0) {
            mLayoutSearchHistory.setVisibility(View.INVISIBLE);
            mLayoutSearchResult.setVisibility(View.VISIBLE);
        } else {
            mLayoutSearchHistory.setVisibility(View.VISIBLE);
            mLayoutSearchResult.setVisibility(View.INVISIBLE);
            mAdapterHistory.clearItems();
            mAdapterHistory.addItems(list);
            mAdapterHistory.notifyDataSetChanged();
        }
    }

    private void initRecycleViewHistory() {
        mRecyclerViewHistory.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewHistory.setLayoutManager(linearLayoutManager);
        // Each history row shows the raw stored term through HistoryViewHolder.
        mAdapterHistory = new GenericRecycleAdapter<String>(getContext()) {
            @Override
            public GenericViewHolder<String> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(BusinessSearchFragment.this.getContext()).inflate(
                        R.layout.item_business_search, parent, false);
                return new HistoryViewHolder(view);
            }
        };
        // Tapping a history term puts it in the field and runs the same search path as the
        // keyboard action.
        mAdapterHistory.setOnItemClickListener(new GenericRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item) {
                String data = (String) item;
                Utils.println("----->item:" + data + "----");
                mComplexEditText.setText(data);
                // Keeps the cursor at the end after setText.
                mComplexEditText.setSelection(data.length());
                search(data);
            }
        });
        mRecyclerViewHistory.setAdapter(mAdapterHistory);
    }

    private void initRecycleViewBusiness() {
        mRecyclerViewResult.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewResult.setLayoutManager(linearLayoutManager);
        mAdapterSearch = new GenericRecycleAdapter<MerchantInfo>(getContext()) {
            @Override
            public GenericViewHolder<MerchantInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(BusinessSearchFragment.this.getContext()).inflate(
                        R.layout.list_item_buss_all, parent, false);
                return new SearchBusinessViewHolder(view);
            }
        };

        // Opens merchant detail with the item's href as arg3, the same Action field this fragment
        // reads its own search URL from.
        mAdapterSearch.setOnItemClickListener((view, item) -> {
            MerchantInfo data = (MerchantInfo) item;
            Action action = new Action(FragmentFactory.FRAG_MERCHANT_DETAIL, GenericActivity.WHAT_HIDE_TITLE_BAR);
            action.arg3 = data.getHref();
            startFragment(action);
        });

        mRecyclerViewResult.setAdapter(mAdapterSearch);
    }

    /**
     * Binds one merchant row: an image, the name, and a line joining kind and distance.
     */
    public class SearchBusinessViewHolder extends GenericViewHolder<MerchantInfo> {

        SimpleDraweeView ivShow;
        TextView tvName1;
        TextView tvName2;

        public SearchBusinessViewHolder(View itemView) {
            super(itemView);
            ivShow = (SimpleDraweeView) itemView.findViewById(R.id.iv_show);
            tvName1 = (TextView) itemView.findViewById(R.id.tv_name1);
            tvName2 = (TextView) itemView.findViewById(R.id.tv_name2);
        }

        @Override
        public void bindHolder(MerchantInfo item) {
            // Sets the image to a width 1.92 times its height before loading, so rows keep their
            // size whether or not an image URL is present.
            ivShow.setAspectRatio(1.92f);
            if (!TextUtils.isEmpty(item.getImage())) {
                ImageUtil.getInstance(BusinessSearchFragment.this.getContext()).loadImage(item.getImage(), ivShow);
            } else {
                // Clearing with a null URI keeps a recycled row from showing the previous
                // merchant's image.
                ivShow.setImageURI((String) null);
            }
            tvName1.setText(item.getName());
            // For example, kind "Cafe" and distance "1.2km" show as "Cafe | 1.2km".
            tvName2.setText(item.getKind() + " | " + item.getDistance());
        }
    }

    /**
     * Shows one stored search term as plain text.
     */
    public class HistoryViewHolder extends GenericViewHolder<String> {

        TextView tvHistory;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            tvHistory = (TextView) itemView.findViewById(R.id.tv_history);
        }

        @Override
        public void bindHolder(String item) {
            tvHistory.setText(item);
        }
    }
}
