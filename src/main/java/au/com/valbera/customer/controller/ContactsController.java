package au.com.valbera.customer.controller;

import android.content.Context;

import au.com.valbera.customer.bean.ContactsBean;
import au.com.valbera.customer.bean.UserStateInfo;
import au.com.valbera.customer.bean.UserStateList;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.network.api.IContactsService;
import au.com.valbera.customer.network.base.RequestClient;
import au.com.valbera.customer.util.ContactsUtil;

import java.util.List;

import retrofit2.Call;

/**
 * Holds the device's system contacts and attaches the server's state info to them by phone number.
 * One instance per process; the first Context passed to getInstance is the one kept.
 */
public class ContactsController extends BaseController {

    private static ContactsController sInstance = null;
    public static ContactsController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ContactsController.class) {
                if (sInstance == null) {
                    sInstance = new ContactsController(context);
                }
            }
        }
        return sInstance;
    }
    public ContactsController(Context context) {
        super(context);
    }

    private static final int MAX_BATCH = 100;
    private List<ContactsBean> mContacts;
    /**
     * Set when the lookup is started, not on success, so this instance never sends a second
     * lookup, even after a failed one.
     */
    private boolean hasRefreshContactsInfo = false;

    public List<ContactsBean> getContacts() {
        return mContacts;
    }

    public void initContacts() {
        if (mContacts == null || mContacts.isEmpty()) {
            mContacts = ContactsUtil.getSystemContacts(mContext);
        }
    }

    /**
     * Sends the lookup on a new thread. It returns without calling the callback if a lookup was
     * already sent or there are no contacts, so call initContacts first.
     */
    public void refreshContactsInfo(String url, IBaseCallback<String> callback) {
        if (hasRefreshContactsInfo) return;
        if (mContacts == null || mContacts.isEmpty()) return;
        hasRefreshContactsInfo = true;
        new Thread() {
            @Override
            public void run() {
                getContactsInfo(url, mContacts, callback);
            }
        }.start();
    }

    private void getContactsInfo(String url, List<ContactsBean> list, IBaseCallback<String> callback) {
        StringBuilder buf = new StringBuilder();
        // Two contacts give {"items":[{"nationCode":"..","mobile":".."},{..}]}, with a comma only
        // between entries.
        buf.append("{\"items\":[");
        for (int i = 0; i < mContacts.size(); i++) {
            if (i < list.size()) {
                String phone = list.get(i).getNumber();
                String entry = "{\"nationCode\":\"" + list.get(i).getNationCode() +
                        "\",\"mobile\":\"" + phone + "\"}";
                if (i == mContacts.size() - 1) {
                    buf.append(entry);
                } else {
                    buf.append(entry + ",");
                }
            }
        }
        buf.append("]}");
        String json = buf.toString();
        new RequestClient<UserStateList>(mContext, json) {
            @Override
            public Call call() {
                return create(IContactsService.class).getContactsInfo(url, getRequestBody());
            }

            @Override
            public void onSuccess(UserStateList item) {
                // A returned mobile must equal a contact number exactly. Every contact with that
                // number gets the same info, and contacts with no match keep their previous info.
                for (UserStateInfo info : item.getItems()) {
                    for (ContactsBean bean : mContacts) {
                        if (bean.getNumber().equals(info.getMobile())) {
                            bean.setStateInfo(info);
                        }
                    }
                }
                // The result is not passed here; read the updated list from getContacts().
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(String code, String error) {
                if (callback != null) {
                    callback.onFailure(code, error);
                }
            }
        }.make();
    }
}
