package au.com.valbera.customer.util;

import android.content.Context;

/**
 * The app's key-value store over SyncedStore. Internal values (device id, keys, tokens, saved
 * login, fingerprint flag) live in the app's private file and are read from it on each call;
 * external values (search history) live in the shared storage file, loaded once per process.
 * A missing key reads as null.
 */
public class DataStore {

    private static SyncedStore sExternal;

    public static synchronized String getInternalData(Context context, String key) {
        return get(new SyncedStore(context), key);
    }

    public static synchronized void setInternalData(Context context, String key, String value) {
        SyncedStore.Editor editor = new SyncedStore(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static synchronized void removeInternalData(Context context, String key) {
        SyncedStore.Editor editor = new SyncedStore(context).edit();
        editor.remove(key);
        editor.commit();
    }

    public static synchronized String getExternalData(Context context, String key) {
        return get(external(), key);
    }

    public static synchronized void setExternalData(Context context, String key, String value) {
        SyncedStore.Editor editor = external().edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static SyncedStore external() {
        if (sExternal == null) {
            sExternal = new SyncedStore();
        }
        return sExternal;
    }

    private static String get(SyncedStore store, String key) {
        SyncedStore.Reader reader = store.read();
        try {
            return reader.getString(key, null);
        } finally {
            reader.complete();
        }
    }
}
