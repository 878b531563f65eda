/*
 * Wraps the app's payment endpoints as asynchronous requests. Each method builds an optional JSON
 * body or query map and sends it through an anonymous RequestClient whose call() picks the
 * IPayService method. The reply or error goes to the caller's IBaseCallback when one is given.
 * Most URLs come from the caller; the recharge methods read theirs from the balance account that
 * UserController holds. Two pollers keep instance state: listenPayment runs a thread that
 * re-queries an order every two seconds until it settles, and listenPayCode runs a Timer that
 * re-queries a pay code until it is used. Starting either poller again replaces the running one.
 */
package au.com.valbera.customer.controller;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.BalanceAccount;
import au.com.valbera.customer.bean.BalanceRecharge;
import au.com.valbera.customer.bean.BalanceTransaction;
import au.com.valbera.customer.bean.BalanceTransactionList;
import au.com.valbera.customer.bean.CouponInfo;
import au.com.valbera.customer.bean.GiftCardList;
import au.com.valbera.customer.bean.GiftCardRecordList;
import au.com.valbera.customer.bean.LinkInfo;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.PayAuthResult;
import au.com.valbera.customer.bean.PayCodeInfo;
import au.com.valbera.customer.bean.PayRiskResult;
import au.com.valbera.customer.bean.RechargeResult;
import au.com.valbera.customer.bean.TransferFriendList;
import au.com.valbera.customer.bean.TransferList;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.network.api.IPayService;
import au.com.valbera.customer.network.base.RequestClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class PaymentController extends BaseController {

    /**
     * Shared instance, built lazily by getInstance with the Context passed on the first call;
     * later calls return it whatever context they pass.
     */
    private static PaymentController sInstance;

    public PaymentController(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy creation: the lock is taken only while no instance exists, and the
     * second null check inside it stops two threads that both passed the first check from each
     * building one.
     */
    public static PaymentController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PaymentController.class) {
                if (sInstance == null) {
                    sInstance = new PaymentController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Posts a new merchant order. The body carries the merchant fields as given, with account_name
     * always empty and currency fixed to AUD. A JSONException is only printed, so the request is
     * still sent with whatever fields were set before it.
     */
    public void createOrder(final String url, final String merchantId, final String merchantName, final String account, final String amount, final String remark,
                            final String merchantImg, final IBaseCallback<OrderInfo> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("merchant_id", merchantId);
            json.put("merchant_name", merchantName);
            json.put("merchant_logo", merchantImg);
            json.put("account_id", account);
            json.put("account_name", "");
            json.put("amount", amount);
            json.put("currency", "AUD");
            json.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // make() starts the request and call() supplies the Retrofit call with the body from
        // getRequestBody(); both result overrides only forward to callback when it is not null.
        new RequestClient<OrderInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).createOrder(url, getRequestBody());

            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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
     * Posts a transfer to another user, keyed by userId, with currency fixed to AUD.
     */
    public void createTransferOrder(final String url, final String account, final String amount, final String remark,
                                    final IBaseCallback<OrderInfo> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", account);
            json.put("amount", amount);
            json.put("currency", "AUD");
            json.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<OrderInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).createTransferOrder(url, getRequestBody());
            }

            @Override
            public void onSuccess(OrderInfo info) {
                // The server can answer with a FAIL order instead of an error. That reply is
                // rerouted into this client's own onFailure, with the status as the code and the
                // order's error text as the message, so the caller sees a failure. Example: status
                // FAIL with error "limit" reaches callback.onFailure with the FAIL status string
                // and "limit", and onSuccess is never called.
                if (Const.OrderStatus.FAIL.toString().equals(info.getStatus())) {
                    onFailure(info.getStatus(), info.getError());
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(info);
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
     * Sends the chosen pay account to the risk-check URL and hands back the PayRiskResult
     * unchanged.
     */
    public void checkRiskAndPay(final String url, final String payAccount, final IBaseCallback<PayRiskResult> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("pay_account", payAccount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<PayRiskResult>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).checkRiskAndPay(url, getRequestBody());
            }

            @Override
            public void onSuccess(PayRiskResult orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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
     * password goes into the body only when authMode equals "password" exactly (case-sensitive).
     * fingerprint_status goes in only when it is non-empty, so a null or empty status leaves it
     * out.
     */
    public void authPayment(final String url, final String authMode, final String pwd, final String fingerprintStatus, final IBaseCallback<PayAuthResult> callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("auth_mode", authMode);
            // pwd
            if ("password".equals(authMode)) {
                json.put("password", pwd);
            }
            // fgp
            if (!TextUtils.isEmpty(fingerprintStatus)) {
                json.put("fingerprint_status", fingerprintStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<PayAuthResult>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).authPayment(url, getRequestBody());
            }

            @Override
            public void onSuccess(PayAuthResult orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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
     * No body is sent; the caller's URL is the only input.
     */
    public void scanOrderCode(final String url, final IBaseCallback<OrderInfo> callback) {
        new RequestClient<OrderInfo>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).scanOrderCode(url);
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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
     * Queries one order's current state; listenPayment calls this on each poll.
     */
    public void getOrderInfo(final String url, final IBaseCallback<OrderInfo> callback) {
        new RequestClient<OrderInfo>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).queryOrderInfo(url);
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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
     * Current polling thread for listenPayment. Replies compare it with the loop thread they were
     * started from, so replacing or clearing it disowns any request still in flight.
     */
    private Thread listenThread = null;

    /**
     * Polls an order until it settles. The loop state is reset first, and any previous thread is
     * interrupted so that its current or next sleep throws and it returns.
     */
    public void listenPayment(final String url, final IBaseCallback<OrderInfo> callback) {
        finished = false;
        hasRequestDoing = false;
        if (listenThread != null && !listenThread.isInterrupted()) {
            listenThread.interrupt();
        }
        listenThread = new Thread(() -> {
            // A query starts at most once per 2000 ms wake-up, and only after the previous one has
            // answered. Example: a query sent at 0 s that answers at 5 s is skipped at 2 s and 4
            // s, so the next query goes out at 6 s.
            long sleepTime = 2000;
            // Captured so the reply callbacks can tell whether this loop is still the registered
            // one.
            Thread loop = Thread.currentThread();
            while (!finished) {
                try {
                    // hasRequestDoing keeps at most one query outstanding; each callback clears it
                    // before deciding whether to go on.
                    if (!hasRequestDoing) {
                        hasRequestDoing = true;
                        getOrderInfo(url, new IBaseCallback<OrderInfo>() {
                            @Override
                            public void onSuccess(OrderInfo response) {
                                // A reply to a loop that was since replaced or stopped is dropped.
                                if (listenThread != loop) {
                                    return;
                                }
                                hasRequestDoing = false;
                                String paying = Const.OrderStatus.PAYING.toString();
                                String transfer = Const.OrderStatus.TRANSFERRING.toString();
                                // PAYING or TRANSFERRING, compared ignoring case, means the order
                                // is not settled, so finished stays false and a later wake-up
                                // queries again. Any other status, FAIL included, is delivered
                                // through onSuccess and ends the loop.
                                if (paying.equalsIgnoreCase(response.getStatus()) || transfer.equalsIgnoreCase(response.getStatus())) {
                                    // still paying , continue listen
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(response);
                                    }
                                    finished = true;
                                }
                            }

                            @Override
                            public void onFailure(String code, String errorMsg) {
                                if (listenThread != loop) {
                                    return;
                                }
                                hasRequestDoing = false;
                                // Timeout and unknown codes count as transient and polling
                                // continues. Any other code is reported once through onFailure and
                                // stops the loop.
                                if (NetManager.STATUS_TIMEOUT.equals(code) || NetManager.STATUS_UNKNOWN.equals(code)) {
                                    finished = false;
                                } else {
                                    if (callback != null) {
                                        callback.onFailure(code, errorMsg);
                                    }
                                    finished = true;
                                }
                            }
                        });
                    }
                    // An interrupt during this sleep is how stopWatchingPayment or a new
                    // listenPayment ends this thread.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // Throwing InterruptedException clears the thread's interrupt flag, so it is
                    // set again here before the thread exits.
                    Thread.currentThread().interrupt();
                    // interrupted: this listener has been replaced or stopped
                    return;
                }
            }
        });
        listenThread.start();
    }

    // ---------------------------- Pay Code --------------------------------------

    private Timer mPayCodeTimer;
    /**
     * URL the pay-code timer queries. It is read on every tick, so listenUrlChanged redirects
     * polling without restarting it.
     */
    private String payCodeUrl;
    private boolean payCodeUsed = false;
    /**
     * True while a pay-code query is outstanding; volatile because the timer thread reads it and
     * the reply callbacks write it.
     */
    private volatile boolean hasPayCodeRequesting = false;

    /**
     * Starts pay-code polling. Any previous timer is cancelled first, then a new Timer runs the
     * task at once and every 2000 ms after. The local copy timer lets replies check that they
     * belong to the timer still stored in mPayCodeTimer.
     */
    public void listenPayCode(final String url, final IBaseCallback<PayCodeInfo> listener) {
        stopWatchingPayCode();
        payCodeUrl = url;
        hasPayCodeRequesting = false;
        Timer timer = mPayCodeTimer = new Timer();
        mPayCodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips a tick while the previous query has not answered, so queries never
                // overlap.
                if (!hasPayCodeRequesting) {
                    hasPayCodeRequesting = true;
                    queryPayCodeStatus(payCodeUrl, new IBaseCallback<PayCodeInfo>() {
                        @Override
                        public void onSuccess(PayCodeInfo payCodeInfo) {
                            // A reply to a timer that was since replaced or stopped is dropped.
                            if (mPayCodeTimer != timer) {
                                return;
                            }
                            hasPayCodeRequesting = false;
                            // Polling continues only while usage_status equals NOTUSE exactly. Any
                            // other value, null included, cancels the timer before the listener
                            // gets the info, so it is delivered once.
                            if (!Const.PayCodeStatus.NOTUSE.toString().equals(payCodeInfo.getUsage_status())) {
                                stopWatchingPayCode();
                                if (listener != null) {
                                    listener.onSuccess(payCodeInfo);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String code, String errorMsg) {
                            if (mPayCodeTimer != timer) {
                                return;
                            }
                            hasPayCodeRequesting = false;
                            // Same rule as listenPayment: timeout and unknown codes keep polling,
                            // while other codes cancel the timer and are reported once.
                            if (!NetManager.STATUS_TIMEOUT.equals(code) && !NetManager.STATUS_UNKNOWN.equals(code)) {
                                stopWatchingPayCode();
                                if (listener != null) {
                                    listener.onFailure(code, errorMsg);
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 2000);
    }

    /**
     * Only swaps the URL. A running timer uses it from its next tick; a later listenPayCode
     * overwrites it with its own url.
     */
    public void listenUrlChanged(String url) {
        this.payCodeUrl = url;
    }

    /**
     * One pay-code status request, made on each tick of the listenPayCode timer.
     */
    private void queryPayCodeStatus(final String url, final IBaseCallback<PayCodeInfo> listener) {
        new RequestClient<PayCodeInfo>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).queryPayCodeStatus(url);
            }

            @Override
            public void onSuccess(PayCodeInfo payCode) {
                if (listener != null) {
                    listener.onSuccess(payCode);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Fetches the pay links at url and forwards the LinkInfo unchanged.
     */
    public void queryPayLinks(final String url, final IBaseCallback<LinkInfo> listener) {
        new RequestClient<LinkInfo>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).queryPayLinks(url);
            }

            @Override
            public void onSuccess(LinkInfo linkInfo) {
                if (listener != null) {
                    listener.onSuccess(linkInfo);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * money_flow is put in the parameter map only when it is non-empty, so null or "" sends the
     * request with an empty map.
     */
    public void getBalanceTransaction(String money_flow, final String url, final IBaseCallback<BalanceTransactionList> listener) {
        Map<String, String> paramMap = new HashMap<>();
        if (!TextUtils.isEmpty(money_flow)) {
            paramMap.put("money_flow", money_flow);
        }
        new RequestClient<BalanceTransactionList>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).getBalanceTransactions(url, paramMap);
            }

            @Override
            public void onSuccess(BalanceTransactionList response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Tops up the balance. The amount comes from the recharge bean and the currency from the
     * AUD_label string resource.
     */
    public void rechargeBalance(final BalanceRecharge balanceRecharge, final IBaseCallback<OrderInfo> listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("amount", balanceRecharge.getAmount());
            json.put("currency", mContext.getString(R.string.AUD_label));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Needs the balance account held by UserController. Without it the listener gets an empty
        // code and the payment-failed text, and no request is made. The request goes to the
        // account's topUp link.
        BalanceAccount account = UserController.getInstance(mContext).getBalanceAccount();
        if (account == null) {
            listener.onFailure("", mContext.getString(R.string.payment_result_fail_tip));
            return;
        }
        String url = account.getLink("topUp");
        new RequestClient<OrderInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).rechargeBalance(url, getRequestBody());
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (listener != null) {
                    listener.onSuccess(orderInfo);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Same flow as rechargeBalance, but the amount is sent as nominalValue and the request goes to
     * the account's topUpByGiftCard link.
     */
    public void rechargeGiftCard(final BalanceRecharge balanceRecharge, final IBaseCallback<OrderInfo> listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("nominalValue", balanceRecharge.getAmount());
            json.put("currency", mContext.getString(R.string.AUD_label));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BalanceAccount account = UserController.getInstance(mContext).getBalanceAccount();
        if (account == null) {
            listener.onFailure("", mContext.getString(R.string.payment_result_fail_tip));
            return;
        }
        String url = account.getLink("topUpByGiftCard");
        new RequestClient<OrderInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).rechargeGiftCard(url, getRequestBody());
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (listener != null) {
                    listener.onSuccess(orderInfo);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Resolves the topUp link from the recharge result's own links and calls it with no body.
     */
    public void rechargeBalanceAuth(final RechargeResult result, final IBaseCallback<RechargeResult> listener) {
        final String url = NetManager.getLinkUrl("topUp", result.getLinks());
        new RequestClient<RechargeResult>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).rechargeBalanceAuth(url);
            }

            @Override
            public void onSuccess(RechargeResult response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Sends the new pay account for the order at url and returns the updated OrderInfo.
     */
    public void changeAccount(final String account, final String url, IBaseCallback<OrderInfo> listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("pay_account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<OrderInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).changeAccount(url, getRequestBody());
            }

            @Override
            public void onSuccess(OrderInfo orderInfo) {
                if (listener != null) {
                    listener.onSuccess(orderInfo);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();

    }

    /**
     * Both body fields are optional. pay_account is sent only when account is non-empty, and
     * coupons only when a coupon is given, as a one-element array holding its number and platform
     * type. With neither, an empty JSON object is sent.
     */
    public void changePayment(final String account, final CouponInfo coupon, final String url,
                              IBaseCallback<PayCodeInfo> listener) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(account)) {
                json.put("pay_account", account);
            }
            if (coupon != null) {
                JSONArray jsonArray = new JSONArray();
                JSONObject cou = new JSONObject();
                cou.put("number", coupon.getCouponNumber());
                cou.put("type", coupon.getPlatformType());
                jsonArray.put(cou);
                json.put("coupons", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new RequestClient<PayCodeInfo>(mContext, json) {
            @Override
            public Call call() {
                return create(IPayService.class).changePayment(url, getRequestBody());
            }

            @Override
            public void onSuccess(PayCodeInfo response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Like getOrderInfo, but the reply is parsed as a BalanceTransaction.
     */
    public void getOrderInfoBalance(final String url, final IBaseCallback<BalanceTransaction> callback) {
        new RequestClient<BalanceTransaction>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).queryOrderInfoBalance(url);
            }

            @Override
            public void onSuccess(BalanceTransaction orderInfo) {
                if (callback != null) {
                    callback.onSuccess(orderInfo);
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

    public void fetchTransferFriendList(String url, IBaseCallback<TransferFriendList> listener) {
        new RequestClient<TransferFriendList>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).fetchTransferFriendList(url);
            }

            @Override
            public void onSuccess(TransferFriendList friendList) {
                if (listener != null) {
                    listener.onSuccess(friendList);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Same money_flow rule as getBalanceTransaction, applied to transfer records.
     */
    public void getTransferRecords(String money_flow, final String url, final IBaseCallback<TransferList> listener) {
        Map<String, String> paramMap = new HashMap<>();
        if (!TextUtils.isEmpty(money_flow)) {
            paramMap.put("money_flow", money_flow);
        }
        new RequestClient<TransferList>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).getTransferRecords(url, paramMap);
            }

            @Override
            public void onSuccess(TransferList response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    public void getGiftCards(final String url, final IBaseCallback<GiftCardList> listener) {
        new RequestClient<GiftCardList>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).getGiftCards(url);
            }

            @Override
            public void onSuccess(GiftCardList response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    public void getGiftCardRecords(final String url, final IBaseCallback<GiftCardRecordList> listener) {
        new RequestClient<GiftCardRecordList>(mContext) {
            @Override
            public Call call() {
                return create(IPayService.class).getGiftCardRecords(url);
            }

            @Override
            public void onSuccess(GiftCardRecordList response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (listener != null) {
                    listener.onFailure(code, errorMsg);
                }
            }
        }.make();
    }

    /**
     * Loop state for listenPayment, shared between its thread and the reply callbacks, hence
     * volatile. finished ends the while loop, and hasRequestDoing marks an outstanding query.
     */
    volatile boolean finished = false;
    volatile boolean hasRequestDoing = false;

    /**
     * Sets finished, interrupts the thread to cut its sleep short and clears listenThread, so any
     * reply still in flight fails the loop check and is dropped.
     */
    public void stopWatchingPayment() {
        finished = true;
        if (listenThread != null) {
            listenThread.interrupt();
            listenThread = null;
        }
    }

    /**
     * Cancelling stops future ticks. Clearing the field makes a late reply from the cancelled
     * timer fail its timer check and be ignored. The reply callbacks also call this when polling
     * ends.
     */
    public void stopWatchingPayCode() {
        if (mPayCodeTimer != null) {
            mPayCodeTimer.cancel();
            mPayCodeTimer = null;
        }
    }

    /**
     * Ends both pollers. Each stop method tolerates a poller that is not running.
     */
    public void destroy() {
        stopWatchingPayment();
        stopWatchingPayCode();
    }
}
