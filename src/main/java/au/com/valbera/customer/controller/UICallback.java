/*
 * Keeps a process-wide map of result callbacks by string key. One screen can register a callback
 * with set, and another can deliver a result later with onResult, both through the shared instance
 * from get.
 */
package au.com.valbera.customer.controller;

import android.content.Context;

import au.com.valbera.customer.manager.IBaseResult;

import java.util.HashMap;
import java.util.Map;

public class UICallback<T> {

    private static UICallback sCallback;

    private Map<String, IBaseResult<T>> callbacks = new HashMap<>();
    protected Context mContext;

    /**
     * Keeps the application context rather than the one passed. Each construction replaces the
     * shared instance, so callbacks registered on the previous one are no longer reached.
     */
    public UICallback(Context context) {
        mContext = context.getApplicationContext();
        sCallback = this;
    }

    public static UICallback get(Context context) {
        if (sCallback == null) {
            synchronized (UICallback.class) {
                if (sCallback == null) {
                    sCallback = new UICallback(context);
                }
            }
        }
        return sCallback;
    }

    public static <T> void set(Context context, String key, IBaseResult<T> callback) {
        UICallback.get(context).put(key, callback);
    }

    public static <T> void onResult(Context context, String key, T result) {
        UICallback.get(context).callback(key, result);
    }

    public void put(String key, IBaseResult<T> callback) {
        callbacks.put(key, callback);
    }

    /**
     * Reads without removing, unlike callback.
     */
    public IBaseResult<T> getCallback(String key) {
        return callbacks.get(key);
    }

    /**
     * Removes the entry and then delivers it, so at most once. An unknown key is ignored. put with
     * an existing key replaces the earlier callback.
     */
    public void callback(String key, T t) {
        IBaseResult<T> callback = callbacks.get(key);
        if (callback != null) {
            callbacks.remove(key);
            callback.onResult(t);
        }
    }
}
