/*
 * Lists the phone's contacts for choosing a transfer recipient. Contacts come from
 * ContactsController and are grouped into letter-header rows and contact rows by their namePinyin
 * value. A side index of '#' and A–Z highlights the group at the top of the list while scrolling
 * and jumps to a group when tapped. A search box filters by name or number. Tapping a contact asks
 * the server about the contact's account when it is not yet known. It then opens the
 * transfer-confirm screen with the friend serialized into Action.arg3, or offers an email or SMS
 * invite if the contact has no account.
 */
package au.com.valbera.customer.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.ContactsBean;
import au.com.valbera.customer.bean.ItemObj;
import au.com.valbera.customer.bean.TransferFriendInfo;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.bean.UserStateInfo;
import au.com.valbera.customer.controller.ContactsController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.util.ContactsUtil;
import au.com.valbera.customer.util.ImageUtil;
import au.com.valbera.customer.util.ShareUtil;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;
import au.com.valbera.customer.view.adapter.GenericViewHolder;
import au.com.valbera.customer.view.adapter.RecyclerViewPositionHelper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_contacts)
public class TransferContactsFragment extends BaseFragment {


    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    @ViewInject(R.id.edtSearch)
    private EditText edtSearch;

    @ViewInject(R.id.recyclerView)
    private RecyclerView recyclerView;

    @ViewInject(R.id.letterList)
    private RecyclerView letterList;

    @ViewInject(R.id.layoutEmpty)
    private ViewGroup layoutEmpty;

    /**
     * Created only when contacts exist; the empty-state path in initRecycleView returns before it
     * is built.
     */
    private GenericRecycleAdapter mAdapter;
    private ContactsController mCtrl;
    private UserInfo mUser;
    /**
     * Last search text applied, lowercased, so repeated empty searches skip rebuilding the list.
     */
    private String mLastKeyword;
    /**
     * Letter currently highlighted in the side index, so scrolling within one group does not
     * redraw it.
     */
    private String mScrollLetter;
    /**
     * Created on the first scroll event and reused afterwards.
     */
    private RecyclerViewPositionHelper mRecyclerViewHelper;

    /**
     * The 27 entries of the side index; a group is highlighted or reached only when a contact's
     * namePinyin equals one of these strings exactly.
     */
    private char[] letters = new char[]{'#', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    private GenericRecycleAdapter mLetterAdapter;
    /**
     * itemA is the letter and itemB whether it is highlighted.
     */
    private List<ItemObj<String, Boolean>> mLetters;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StatusBarUtil.darkMode(getActivity(), false);
        StatusBarUtil.setMargin(getContext(), toolbar);
        mCtrl = ContactsController.getInstance(getContext());
        mUser = UserController.getInstance(getContext()).getUser();
        toolbar.setNavigationOnClickListener(v -> getActivity().finish());
        // Re-filters on every text change; the other two callbacks are required by TextWatcher but
        // unused.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterItems();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs before initLetterList, but the scroll and click listeners that use mLetters and
        // mLetterAdapter only fire after both have run.
        initRecycleView();
        initLetterList();
    }

    /**
     * Rebuilds the main list from either all contacts (empty keyword) or the matching ones, and
     * hides the side index while a search is active.
     */
    private void filterItems() {
        if (mCtrl.getContacts() == null || mCtrl.getContacts().isEmpty()) {
            return;
        }
        String keyword = edtSearch.getText().toString().toLowerCase();
        // Skips the rebuild when both the previous and the new keyword are empty, for example on
        // the first empty text event.
        if (TextUtils.isEmpty(mLastKeyword) && TextUtils.isEmpty(keyword)) {
            return;
        }
        mLastKeyword = keyword;
        List<ContactsBean> filters;
        if (TextUtils.isEmpty(keyword)) {
            filters = mCtrl.getContacts();
            letterList.setVisibility(View.VISIBLE);
        } else {
            filters = new ArrayList<>();
            for (ContactsBean item : mCtrl.getContacts()) {
                // The name is compared in lowercase, but the number is matched as typed, so "0412"
                // matches a number only if it contains those digits exactly.
                if (item.getName().toLowerCase().contains(keyword) ||
                        item.getNumber().contains(keyword)) {
                    filters.add(item);
                }
            }
            letterList.setVisibility(View.GONE);
        }
        mAdapter.clearItems();
        mAdapter.addItems(getItems(filters));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Turns contacts into list rows: a header row (type 0, label in itemB) whenever namePinyin
     * differs from the previous contact's, then one contact row (type 1) per contact. For pinyins
     * A, A, B the result is [header A, A1, A2, header B, B1]. Headers appear only on changes, so
     * an unsorted A, B, A gives three headers.
     */
    public List<ItemObj> getItems(List<ContactsBean> contacts) {
        List<ItemObj> objs = new ArrayList<>();
        if (contacts == null || contacts.isEmpty()) {
            return objs;
        }
        String lastPinyin = null;
        for (int i = 0; i < contacts.size(); i++) {
            ContactsBean item = contacts.get(i);
            if (i == 0) {
                lastPinyin = item.getNamePinyin();
                objs.add(new ItemObj(item, lastPinyin, 0));
            } else if (!item.getNamePinyin().equals(lastPinyin)) {
                lastPinyin = item.getNamePinyin();
                objs.add(new ItemObj(item, lastPinyin, 0));
            }
            objs.add(new ItemObj(item, item.getNamePinyin(), 1));
        }
        return objs;
    }

    private void initRecycleView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Loads contacts before anything reads getContacts; the match request that follows updates
        // them in the background.
        mCtrl.initContacts();
        String url = mUser.getLink("contactsMatcher");
        // On success only the existing adapter is refreshed; a failure is ignored and the list
        // stays as loaded.
        mCtrl.refreshContactsInfo(url, new IBaseCallback() {
            @Override
            public void onSuccess(Object obj) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {

            }
        });
        // With no contacts, the list and index are hidden in favor of the empty layout, and the
        // adapter is not created.
        if (mCtrl.getContacts() == null || mCtrl.getContacts().isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            letterList.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
            return;
        }
        // View type 0 inflates a letter header and type 1 a contact row, matching the types
        // getItems assigns.
        mAdapter = new GenericRecycleAdapter<ItemObj>(getContext()) {

            @Override
            public GenericViewHolder<ItemObj> onCreateViewHolder(ViewGroup parent, int viewType) {
                GenericViewHolder holder = null;
                View view;
                switch (viewType) {
                    case 0:
                        view = LayoutInflater.from(TransferContactsFragment.this.getContext()).inflate(R.layout.list_item_contact_pinyin, parent, false);
                        holder = new MyCategoryViewHolder(view);
                        break;
                    case 1:
                        view = LayoutInflater.from(TransferContactsFragment.this.getContext()).inflate(R.layout.list_item_contact, parent, false);
                        holder = new MyContactViewHolder(view);
                        break;
                }
                return holder;
            }
        };
        mAdapter.clearItems();
        mAdapter.addItems(getItems(mCtrl.getContacts()));
        // Header rows ignore taps; a contact whose account state is already cached goes straight
        // to transferFriend, otherwise it is looked up first.
        mAdapter.setOnItemClickListener((v, data) -> {
            ItemObj item = (ItemObj) data;
            if (item.type == 0) {
                return;
            }
            if (item.itemA == null) {
                return;
            }
            ContactsBean contact = (ContactsBean) item.itemA;
            if (contact.getStateInfo() != null) {
                transferFriend(contact);
            } else {
                checkUserState(contact);
            }
        });
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() == View.GONE) {
                    return;
                }
                if (mAdapter.getItems() == null || mAdapter.getItems().isEmpty()) {
                    return;
                }
                if (mRecyclerViewHelper == null) {
                    mRecyclerViewHelper = RecyclerViewPositionHelper.createHelper(recyclerView);
                }
                // The first visible row gives the current letter: a header's own label or a
                // contact's namePinyin.
                int position = mRecyclerViewHelper.findFirstVisibleItemPosition();
                ItemObj item = (ItemObj) mAdapter.getItem(position);
                String letter = null;
                if (item.type == 0) {
                    letter = (String) item.itemB;
                } else {
                    letter = ((ContactsBean) item.itemA).getNamePinyin();
                }
                // Redraws the side index only when the letter changes, turning every entry off and
                // the matching one on.
                if (!letter.equals(mScrollLetter)) {
                    for (ItemObj obj : mLetters) {
                        obj.itemB = false;
                        if (((String) obj.itemA).equals(letter)) {
                            obj.itemB = true;
                        }
                    }
                    mScrollLetter = letter;
                    mLetterAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds the side index from the letters array, with '#' highlighted at first.
     */
    private void initLetterList() {
        letterList.setItemAnimator(new DefaultItemAnimator());
        letterList.setLayoutManager(new LinearLayoutManager(getContext()));
        mLetterAdapter = new GenericRecycleAdapter<ItemObj>(getContext()) {

            @Override
            public GenericViewHolder<ItemObj> onCreateViewHolder(ViewGroup parent, int viewType) {
                GenericViewHolder holder = null;
                View view;
                switch (viewType) {
                    case 0:
                        view = LayoutInflater.from(TransferContactsFragment.this.getContext()).inflate(R.layout.list_item_contact_letter, parent, false);
                        holder = new MyLetterViewHolder(view);
                        break;
                }
                return holder;
            }
        };
        mLetters = new ArrayList<>();
        for (char letter : letters) {
            mLetters.add(new ItemObj(String.valueOf(letter), false, 0));
        }
        mLetters.get(0).itemB = true;
        mLetterAdapter.clearItems();
        mLetterAdapter.addItems(mLetters);
        // Finds the first row in the main list whose letter equals the tapped one; since getItems
        // puts a header before its contacts, this is normally the header. If no row matches, the
        // highlight and scroll stay as they were.
        mLetterAdapter.setOnItemClickListener((v, data) -> {
            for (int i = 0; i < mAdapter.getItems().size(); i++) {
                ItemObj item = (ItemObj) mAdapter.getItem(i);
                String letter;
                if (item.type == 0) {
                    letter = (String) item.itemB;
                } else {
                    letter = ((ContactsBean) item.itemA).getNamePinyin();
                }
                ItemObj clickItem = (ItemObj) data;
                if (((String) clickItem.itemA).equals(letter)) {
                    // Clears every highlight, then marks the tapped entry; clickItem is itself one
                    // of the listed items.
                    for (ItemObj obj : (List<ItemObj>) mLetterAdapter.getItems()) {
                        obj.itemB = false;
                        if (((String) obj.itemA).equals(clickItem.itemA)) {
                            clickItem.itemB = true;
                        }
                    }
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    // Scrolling with offset 0 puts the matched row at the top of the list before
                    // the index is redrawn.
                    mLetterAdapter.notifyDataSetChanged();
                    break;
                }
            }
        });
        letterList.setAdapter(mLetterAdapter);
    }

    /**
     * Asks the server, through the user's "contactMatcher" link and the contact's number, whether
     * the contact has an account.
     */
    private void checkUserState(ContactsBean contact) {
        if (mUser == null) {
            UIUtils.showToast(getContext(), R.string.user_login_need);
            return;
        }
        if (contact == null || TextUtils.isEmpty(contact.getNumber())) {
            UIUtils.showToast(getContext(), R.string.transfer_mobile_number_error);
            return;
        }
        showProgressDialog();
        String url = mUser.getLink("contactMatcher");
        UserController.getInstance(getContext()).checkUserState(url, contact.getNumber(), new IBaseCallback<UserStateInfo>() {
            @Override
            public void onSuccess(UserStateInfo stateInfo) {
                closeProgressDialog();
                // Caching the state on the contact makes later taps skip this request.
                contact.setStateInfo(stateInfo);
                transferFriend(contact);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                closeProgressDialog();
                UIUtils.showToast(getContext(), errorMsg);
            }
        });
    }

    /**
     * Contacts without an account get an invite dialog, and those whose balance account is
     * inactive get a toast. All others open the confirm screen.
     */
    private void transferFriend(ContactsBean contact) {
        UserStateInfo stateInfo = contact.getStateInfo();
        if (stateInfo == null) {
            return;
        }
        if (!stateInfo.isHasAccount()) {
            UIUtils.showSystemDialog(getContext(), R.string.dialog_title_tip, getString(R.string.transfer_to_friend_account_error), R.string.invite, (dialog, which) -> invite(contact));
            return;
        }
        if (!stateInfo.isBalanceAccountActive()) {
            UIUtils.showToast(getContext(), R.string.transfer_to_friend_account_no_active);
            return;
        }

        Action action = new Action(FragmentFactory.FRAG_TRANSFER_CONFIRM);
        TransferFriendInfo friend = new TransferFriendInfo();
        friend.setAccountMobile(stateInfo.getMobile());
        friend.setAccountName(stateInfo.getFirstName() + " " + stateInfo.getLastName());

        friend.setUserId(stateInfo.getUserId());
        friend.setPhoto(stateInfo.getPhoto());
        friend.setRecordsLink(stateInfo.getLink("transferTransactions"));
        // TransferConfirmFragment reads this JSON back from arg3; its records menu uses the
        // recordsLink set here.
        action.arg3 = new GsonBuilder().create().toJson(friend);
        action.cmdText=R.string.transfer_records_with_friend;
        startFragment(action,R.string.transfer_to);
    }

    private void invite(ContactsBean contact) {
        // Looks up the contact's emails first, so the invite goes by email when one is found and
        // by SMS otherwise; with neither, nothing is sent.
        ContactsUtil.queryEmails(getContext(), contact);
        if (!TextUtils.isEmpty(contact.getEmail())) {
            ShareUtil.sendMail(getContext(), contact.getEmail());
            return;
        }
        if (!TextUtils.isEmpty(contact.getNumber())) {
            ShareUtil.sendSms(getContext(), contact.getNumber());
        }
    }

    /**
     * Row for one contact; its itemA is the ContactsBean.
     */
    public class MyContactViewHolder extends GenericViewHolder<ItemObj> {
        TextView name;
        SimpleDraweeView profile;
        Button invite, transfer;

        public MyContactViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.txtName);
            profile = (SimpleDraweeView) itemView.findViewById(R.id.ivProfile);
            invite = (Button) itemView.findViewById(R.id.btnInvite);
            transfer = (Button) itemView.findViewById(R.id.btnTransfer);
        }

        @Override
        public void bindHolder(ItemObj obj) {
            ContactsBean item = (ContactsBean) obj.itemA;
            name.setText(item.getName());
            // Uses the server photo when the account state carries one, else the default profile
            // image.
            if (item.getStateInfo() != null && !TextUtils.isEmpty(item.getStateInfo().getPhoto())) {
                ImageUtil.getInstance(TransferContactsFragment.this.getContext()).loadImage(item.getStateInfo().getPhoto(), profile);
            } else {
                ImageUtil.getInstance(TransferContactsFragment.this.getContext()).loadRes(profile, R.drawable.user_profile_default);
            }
            // canInvite takes precedence over canTransfer; when neither holds, both buttons are
            // hidden. Listeners are set again on each bind because holders are reused for other
            // contacts.
            if (item.canInvite()) {
                transfer.setVisibility(View.GONE);
                invite.setVisibility(View.VISIBLE);
                invite.setOnClickListener(v -> getFragment().invite(item));
            } else if (item.canTransfer()) {
                invite.setVisibility(View.GONE);
                transfer.setVisibility(View.VISIBLE);
                transfer.setOnClickListener(v -> getFragment().transferFriend(item));
            } else {
                invite.setVisibility(View.GONE);
                transfer.setVisibility(View.GONE);
            }
        }

        private TransferContactsFragment getFragment() {
            return TransferContactsFragment.this;
        }
    }


    public class MyCategoryViewHolder extends GenericViewHolder<ItemObj> {
        TextView letter;

        public MyCategoryViewHolder(View itemView) {
            super(itemView);
            letter = (TextView) itemView.findViewById(R.id.txtLetter);
        }

        @Override
        public void bindHolder(ItemObj item) {
            // Header rows keep their letter in itemB, not itemA.
            letter.setText((String) item.itemB);
        }
    }

    public class MyLetterViewHolder extends GenericViewHolder<ItemObj<String, Boolean>> {
        TextView letter;

        public MyLetterViewHolder(View itemView) {
            super(itemView);
            // The whole item layout is the TextView.
            letter = (TextView) itemView;
        }

        @Override
        public void bindHolder(ItemObj<String, Boolean> item) {
            letter.setText(item.itemA);
            // The highlighted letter uses the theme color and the rest the generic name color.
            if (item.itemB) {
                letter.setTextColor(TransferContactsFragment.this.getResources().getColor(R.color.theme_color));
            } else {
                letter.setTextColor(TransferContactsFragment.this.getResources().getColor(R.color.generic_name_color));
            }
        }
    }

}
