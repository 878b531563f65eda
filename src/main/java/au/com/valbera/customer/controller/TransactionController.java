/*
 * Fetches the user's transaction pages and the latest transaction through ITransactionService. A
 * first page needs the account's transactions link, so the public getTransactions asks
 * UserController for account info, resolves the link and passes it to the private overload. That
 * overload fills in a time-based query, or uses the next-page URL instead when one is given.
 */
package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.bean.AccountInfo;
import au.com.valbera.customer.bean.TransMessage;
import au.com.valbera.customer.bean.TransactionList;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.network.api.ITransactionService;
import au.com.valbera.customer.network.base.RequestClient;

import retrofit2.Call;

public class TransactionController extends BaseController {

    private static TransactionController sInstance;

    public TransactionController(Context context) {
        super(context);
    }

    /**
     * Lazily built shared instance; double-checked locking creates at most one, even when first
     * calls race.
     */
    public static TransactionController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TransactionController.class) {
                if (sInstance == null) {
                    sInstance = new TransactionController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * @param next     next page url
     * @param callback callback result
     */
    public void getTransactions(final String next, final IBaseCallback<TransactionList> callback) {
        // get link
        UserController.getInstance(mContext).getAccountInfo(new IBaseCallback<AccountInfo>() {
            @Override
            public void onSuccess(AccountInfo response) {
                // Account info is fetched on every call, even when next is set and the resolved
                // link goes unused.
                String url = NetManager.getLinkUrl("transactions", response.getLinks());
                getTransactions(url, next, callback);
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                callback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * A {ql} placeholder in the link is replaced with "currentdate = " plus the current epoch
     * milliseconds; a link without it is used unchanged. Example: at 12345 ms the placeholder
     * becomes "currentdate = 12345".
     */
    private void getTransactions(String url, final String next, final IBaseCallback<TransactionList> callback) {
        long timestamp = System.currentTimeMillis();
        String ql = "currentdate = " + timestamp;
        final String urlQl;
        if (url.contains("{ql}")) {
            urlQl = url.replace("{ql}", ql);
        } else {
            urlQl = url;
        }

        new RequestClient<TransactionList>(mContext) {
            @Override
            public Call call() {
                // A non-empty next URL wins and is requested as given; urlQl only serves the first
                // page.
                if (TextUtils.isEmpty(next)) {
                    return create(ITransactionService.class).getTransactions(urlQl);
                } else {
                    return create(ITransactionService.class).getTransactionsNext(next);
                }
            }

            @Override
            public void onSuccess(TransactionList response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (callback != null) {
                    callback.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Fetches the newest transaction message at the caller's url, with no link lookup.
     */
    public void getLatestTransaction(final String url, final IBaseCallback<TransMessage> callback) {
        new RequestClient<TransMessage>(mContext) {
            @Override
            public Call call() {
                return create(ITransactionService.class).getLatestTransaction(url);
            }

            @Override
            public void onSuccess(TransMessage response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (callback != null) {
                    callback.onFailure(code, errorMsg);
                }
            }
        }.make();
    }
}
