/*
 * Hosts a web page inside the app and lets its script call native code. onCreateView reads the
 * target URL and display flags from the Action passed in, sets up the WebView, loads the page and
 * then registers named handlers with JSBridge. The page reaches those handlers through
 * CustomWebActionEvent.send, which hands each message to JSBridge.invoke. The pay handler fetches
 * the order and opens PayFlowDialog, and the dialog's result goes back to the page through the
 * bridge callback. onDestroy clears cookies and cache, then tears down the bridge and the WebView.
 */
package au.com.valbera.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.OrderInfo;
import au.com.valbera.customer.bean.UserInfo;
import au.com.valbera.customer.controller.JSBridge;
import au.com.valbera.customer.controller.PaymentController;
import au.com.valbera.customer.controller.UserController;
import au.com.valbera.customer.manager.IBaseCallback;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.StatusBarUtil;
import au.com.valbera.customer.util.UIUtils;
import au.com.valbera.customer.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common H5 Fragment
 */

public class CustomH5Fragment extends BaseFragment {

    /**
     * The flags are copied into fields before any view uses them, so the WebView client and onBack
     * can read them later.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_h5, null);

        /*get params and data from activity
        1.isCloseDirectly
        2.urlPath
        3.titleName
        4.isNeedHideTitleBar
        */
        Action action = (Action) getSerializable();
        // The user is read once here, and both the getUserId handler and getOrderInfo use this
        // same instance.
        mUser = UserController.getInstance(getContext()).getUser();
        // Any positive arg1 makes back and close both finish the activity; zero or a negative
        // value lets back walk the WebView history first.
        isCloseDirectly = action.arg1 > 0;
        mCurrentUrl = action.arg3;
        mTitleName = action.arg4;
        isNeedHideTitleBar = action.arg9;
        isWithoutHeaders = action.arg10;
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.layout_top);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_webview_load);
        //hide title
        if (!isNeedHideTitleBar) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }


        // Routed through onBack, so the toolbar back button and the page's own back call behave
        // the same.
        rootView.findViewById(R.id.back).setOnClickListener(v -> onBack());

        rootView.findViewById(R.id.close).setOnClickListener(v -> getActivity().finish());

        final TextView title = (TextView) rootView.findViewById(R.id.customweb_title);

        if (!TextUtils.isEmpty(mTitleName)) {
            title.setText(mTitleName);
        }
        StatusBarUtil.setMargin(getContext(), layout);
        mWebView = (WebView) rootView.findViewById(R.id.customWebView);
        mWebView.getSettings().setUserAgentString(JSBridge.USER_AGENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


         /* Allow pages to open multiple windows */
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);//zoom-out webview
        // With LOAD_CACHE_ELSE_NETWORK, cached resources are used even when stale, and the network
        // is tried only when nothing is cached.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String message, String defaultValue, JsResult result) {
                return super.onJsAlert(view, message, defaultValue, result);
            }

            @Override
            public void onReceivedTitle(WebView view,
                                        String pageTitle) {
                // The callback can arrive after the fragment has left its activity, so a null
                // activity is skipped.
                if (getActivity() != null)
                    getActivity().setTitle(pageTitle);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden. At 40 it is made visible again if hidden and set to
                // 40, so a new navigation brings it back.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() == View.GONE)
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //load new url of the page's own origin in webview, where the bridge answers; other sites open outside it
                Uri uri = Uri.parse(url), own = Uri.parse(mCurrentUrl);
                if (TextUtils.equals(uri.getScheme(), own.getScheme()) && TextUtils.equals(uri.getHost(), own.getHost())
                        && uri.getPort() == own.getPort()) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                // Returning true in both branches means the WebView never follows a link on its
                // own; each navigation is either reloaded here or handed to another app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page title is used only when no title was passed in, cut down by
                // Utils.getSubString with a limit of 20.
                if (TextUtils.isEmpty(mTitleName)) {
                    String webTitle = view.getTitle();
                    title.setText(Utils.getSubString(webTitle, 20));
                }
            }
        });
        // The page's script calls send on the object registered under JSBridge.NATIVE_API, and
        // that call ends up in the handlers registered by initJSBridge.
        mWebView.addJavascriptInterface(new CustomWebActionEvent(), JSBridge.NATIVE_API);

        // isWithoutHeaders drops the app's request headers on the first load only; later loads
        // through loadUrl(url) carry no extra headers.
        if (isWithoutHeaders) {
            mWebView.loadUrl(mCurrentUrl);
        } else {
            mWebView.loadUrl(mCurrentUrl, NetManager.getRequestHeaders(getContext(), false));
        }
        initJSBridge();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds the bridge to this activity and WebView first, because the register calls below go
     * through JSBridge.get(). Each handler is matched by its Func name.
     */
    private void initJSBridge() {
        JSBridge.get(getActivity(), mWebView);

        JSBridge.get().register(new JSBridge.NativeHandler() {

            @Override
            public String getName() {
                return JSBridge.Func.getUserId.toString();
            }

            @Override
            public void handle(String data, JSBridge.NativeCallback callback) {
                if (callback != null) {
                    callback.onResult(mUser.getUserId());
                }
            }
        });

        JSBridge.get().register(new JSBridge.NativeHandler() {

            @Override
            public String getName() {
                return JSBridge.Func.pay.toString();
            }

            // The callback is passed on, and it fires only when the dialog reports a result.
            @Override
            public void handle(String data, JSBridge.NativeCallback callback) {
                //open pay flow dialog
                getOrderInfo(data, callback);
            }
        });

        JSBridge.get().register(new JSBridge.NativeHandler() {
            @Override
            public String getName() {
                return JSBridge.Func.back.toString();
            }

            @Override
            public void handle(String data, JSBridge.NativeCallback callback) {
                onBack();
            }
        });

        JSBridge.get().register(new JSBridge.NativeHandler() {
            @Override
            public String getName() {
                return JSBridge.Func.showLoading.toString();
            }

            @Override
            public void handle(String data, JSBridge.NativeCallback callback) {
                showProgressDialog();
            }
        });

        JSBridge.get().register(new JSBridge.NativeHandler() {
            @Override
            public String getName() {
                return JSBridge.Func.closeLoading.toString();
            }

            @Override
            public void handle(String data, JSBridge.NativeCallback callback) {
                closeProgressDialog();
            }
        });
    }

    /**
     * Expects JSON holding "rpay_order_id". For example, a payOrder link "/pay/{order_id}" with
     * the id "A7" becomes "/pay/A7".
     */
    private void getOrderInfo(String data, JSBridge.NativeCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String orderId = jsonObject.getString("rpay_order_id");
            final String payOrderUrl = mUser.getLink("payOrder").replace("{order_id}", orderId);
            showProgressDialog();
            PaymentController.getInstance(getContext()).getOrderInfo(payOrderUrl, new IBaseCallback<OrderInfo>() {
                @Override
                public void onSuccess(OrderInfo orderInfo) {
                    // With no activity there is nothing to host the dialog, so the result is
                    // dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    closeProgressDialog();
                    PayFlowDialog dialog = new PayFlowDialog();
                    // The dialog's params are sent back to the page as their string form.
                    dialog.setData(getContext(), orderInfo, false, (params) -> {
                        callback.onResult(params.toString());
                    });
                    dialog.show(getActivity().getFragmentManager(), "PayDialogFragment");
                }

                @Override
                public void onFailure(String errorCode, String errorMsg) {
                    // On failure the page's callback is never called; the user sees only the
                    // toast.
                    closeProgressDialog();
                    UIUtils.showToast(getContext(), errorMsg);
                }
            });
        } catch (JSONException e) {
            // On malformed data or a missing key, no request is made and the callback is not
            // called.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super and before mWebView.destroy, because removeCookies still calls
        // clearCache and clearHistory on the live WebView.
        removeCookies(getContext());
        super.onDestroy();
        if (JSBridge.get() != null)
            JSBridge.get().destroy();
        if (mWebView != null)
            mWebView.destroy();
    }

    /**
     * Returns true on every path, so the back press is always treated as handled here.
     */
    @Override
    public boolean onBack() {
        if (isCloseDirectly) {
            getActivity().finish();
            return true;
        } else {
            if (mWebView.canGoBack()) {
                this.mWebView.goBack();
            } else {
                getActivity().finish();
            }
            return true;
        }
    }

    /**
     * Clears every cookie the WebView shares across the app, not only those of this page, then
     * empties the cache and history. Any exception is swallowed, including one from a null
     * mWebView.
     */
    public void removeCookies(Context context) {
        try {

            // createInstance must run first, because CookieSyncManager.getInstance throws if no
            // instance exists.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();

            CookieSyncManager.getInstance().sync();

            this.mWebView.clearCache(true);
            this.mWebView.clearHistory();
        } catch (Exception e) {
            //ignore
        }
    }

    public static CustomH5Fragment getInstance() {
        return new CustomH5Fragment();
    }

    /**
     * Set once in onCreateView from the Action; the URL-loading check compares against it.
     */
    private String mCurrentUrl;
    private String mTitleName;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private boolean isCloseDirectly;
    private boolean isNeedHideTitleBar = false, isWithoutHeaders = false;
    private UserInfo mUser;

    /**
     * Drops the cached resources, including files on disk, before reloading, so the page is
     * fetched again rather than served from LOAD_CACHE_ELSE_NETWORK.
     */
    @Override
    public void refresh() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.reload();
        }
    }

    /**
     * Exposed to the page under JSBridge.NATIVE_API; only methods marked with JavascriptInterface
     * can be called from script.
     */
    public class CustomWebActionEvent {


        @JavascriptInterface
        public void send(String message) {
            JSBridge.get().invoke(message);
        }

    }

}
