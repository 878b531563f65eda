package au.com.valbera.customer.controller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between page script and native handlers, looked up by name. Replies reach the page
 * through window.ValbeRa.receive.
 */
public class JSBridge {

    public static String NATIVE_API = "valbera";
    public static String USER_AGENT = "ValbeRa";

    private static JSBridge sInstance;
    /**
     * The first call fixes the context and WebView. Later calls ignore their arguments until
     * destroy clears the instance.
     */
    public static JSBridge get(Context context, WebView webView) {
        if (sInstance == null) {
            synchronized (JSBridge.class) {
                if (sInstance == null) {
                    sInstance = new JSBridge(context, webView);
                }
            }
        }
        return sInstance;
    }
    /**
     * Returns null before the first get(context, webView) call and after destroy.
     */
    public static JSBridge get() {
        return sInstance;
    }

    protected Context mContext;
    private WebView mWebView;
    private Map<String, NativeHandler> handlers = new HashMap<>();

    public JSBridge(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    private void callback2Js(long callbackId, String result) {
        JSONObject object = new JSONObject();
        try {
            object.put("callbackId", callbackId);
            object.put("data", result);
            String s = "window.ValbeRa.receive(" + object.toString() + ")";
            // Posted to the main looper because the WebView is only driven from the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> callJavaScript(s));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void jsInvoke(String methodName, String data, NativeHandler callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("methodName", methodName);
            if (!TextUtils.isEmpty(data)) object.put("data", data);
            String s = "window.ValbeRa.receive(" + object.toString() + ")";
            // Registered before the script is posted, so a reply cannot arrive before its handler
            // exists.
            if (callback != null) {
                register(callback);
            }
            new Handler(Looper.getMainLooper()).post(() -> callJavaScript(s));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reply uses the name jsCallback. A second call before the first reply replaces the
     * first handler, and the handler removes itself after one reply.
     */
    public void jsInvoke(String methodName, String data, ValueCallback<String> result) {
        get().jsInvoke(methodName, data, new NativeHandler() {
            @Override
            public String getName() {
                return Func.jsCallback.toString();
            }

            @Override
            public void handle(String body, NativeCallback callback) {
                if (result != null) {
                    result.onReceiveValue(body);
                }
                get().removeHandler(getName());
            }
        });
    }

    private void callJavaScript(final String methodCall) {
        // evaluateJavascript exists from KitKat on; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(methodCall, result ->
                    System.out.println("onReceiveValue=" + result));
        } else {
            mWebView.loadUrl("javascript:" + methodCall);
        }
    }

    /**
     * The next get(context, webView) then builds a new bridge.
     */
    public void destroy() {
        handlers.clear();
        sInstance = null;
    }

    public void register(NativeHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    public void removeHandler(String name) {
        handlers.remove(name);
    }

    /**
     * The message needs method, data and callbackId. A missing key is logged and the message
     * dropped. A callbackId of zero or below means the page expects no reply.
     */
    public void invoke(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String method = object.getString("method");
            String data = object.getString("data");
            long callbackId = object.getLong("callbackId");
            if (callbackId > 0) {
                invoke(method, data, result -> callback2Js(callbackId, result));
            } else {
                invoke(method, data, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown method names are ignored.
     */
    private void invoke(String method, String body, NativeCallback callback) {
        NativeHandler handler = handlers.get(method);
        if (handler != null) {
            handler.handle(body, callback);
        }
    }

    public enum Func {
        back, getUserId, pay, jsInvoke, jsCallback, showLoading, closeLoading
    }

    public interface NativeCallback {
        void onResult(String result);
    }

    public interface NativeHandler {
        String getName();
        void handle(String body, NativeCallback callback);
    }
}
