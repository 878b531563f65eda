/*
 * Shared networking constants plus helpers that derive a device UUID, build request headers and
 * find a link href by relation. X_DEVICE_ID, X_TOKEN and X_GPS are mutable static fields read by
 * getRequestHeaders, so whatever they hold at call time decides which optional headers are sent.
 */
package au.com.valbera.customer.manager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import au.com.valbera.customer.bean.LinkItem;
import au.com.valbera.customer.util.TelephonyMgr;
import au.com.valbera.customer.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NetManager {

    public static final String CONTENT_TYPE = "application/json; charset=utf-8";
    public static final String CONTENT_TYPE_TEXT = "text/plain; charset=utf-8";
    public static final String MEDIA_PART_TYPE = "multipart/form-data";
    public static final String TAG = "NetManager";

    public static final String HOST_GTE = "https://gateway.walletapp.example";
    public static final String HOST = "https://customer.walletapp.example";
    public static final String HOST_STATIC = "https://static.walletapp.example";
    public static final String REGISTER_DEVICE = "https://gateway.walletapp.example/devices/";

    public static final String SSL_CHECK = HOST + "/customer/v1/";
    public static final String MAIN_PAGE = HOST + "/customer/v1/";

    public static final String ABOUT_US = HOST_STATIC + "/about.html";
    public static final String HOW_IT_WORKS = HOST_STATIC + "/howitworks.html";
    public static final String BIND_CARD_GUIDE = HOST_STATIC + "/getcode.html";
    public static final String AGREE_PP = HOST_STATIC + "/privacy.html";
    public static final String AGREE_DSTC = HOST_STATIC + "/pdsdt.html";
    public static final String CARD_SAFE = HOST_STATIC + "/cardsafe.html";

    /**
     * Empty means unset: getRequestHeaders leaves out the matching header while the value is null
     * or empty.
     */
    public static String X_DEVICE_ID = "";
    public static String X_TOKEN = "";
    public static String X_GPS = "";

    public static final String STATUS_OK = "0";
    public static final String STATUS_UNKNOWN = "-1";
    public static final String STATUS_TIMEOUT = "-2";

    /**
     * These match HTTP 401 and 403; every status code here is a String, so compare with equals
     * rather than ==.
     */
    public static final String STATUS_TOKEN_FAIL = "401";
    public static final String STATUS_FORBIDDEN = "403";

    public static String getUUID(Context context) {

        // Concatenation turns a null id into the text "null", so hashCode below never sees null;
        // the same holds for androidId.
        String strDeviceID = "" + TelephonyMgr.getDeviceId(context);

        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash becomes the high 64 bits (a negative int sign-extends, filling their
        // top 32 with ones); the device id hash is shifted into the upper half of the low 64 bits,
        // leaving the lowest 32 zero. Equal hash pairs give equal UUIDs.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) strDeviceID.hashCode() << 32));
        String uniqueId = deviceUuid.toString();
        Utils.log("UUID=" + uniqueId);

        return uniqueId;
    }

    /**
     * Builds a new map per call: isFile picks multipart/form-data over JSON for Content-Type,
     * fixed client headers follow, and each X_* static is added only if non-empty at that moment.
     */
    public static HashMap<String, String> getRequestHeaders(Context context, boolean isFile) {
        HashMap<String, String> headers = new HashMap<>();

        // Header info
        if (isFile) {
            headers.put("Content-Type", MEDIA_PART_TYPE);
        } else {
            headers.put("Content-Type", CONTENT_TYPE);
        }

        headers.put("X-System", "android");
        headers.put("X-System-Version", Build.VERSION.RELEASE);
        headers.put("X-Client-Type", "rpayapp");
        headers.put("X-App-Version", Utils.getVersionName(context));
        if (!TextUtils.isEmpty(X_GPS)) {
            headers.put("X-GPS", X_GPS);
        }
        if (!TextUtils.isEmpty(X_DEVICE_ID)) {
            headers.put("X-Device-Id", X_DEVICE_ID);
        }
        if (!TextUtils.isEmpty(X_TOKEN)) {
            headers.put("X-Token", X_TOKEN);
        }

        return headers;
    }

    /**
     * Returns the href of the first item whose rel matches, so the earliest duplicate wins; null
     * for a null, empty or unmatched list. rel must be non-null once the list has items, since
     * equals is called on it.
     */
    public static String getLinkUrl(String rel, List<LinkItem> listLinks) {
        if (null == listLinks || listLinks.isEmpty()) {
            return null;
        }

        for (LinkItem item : listLinks) {
            if (rel.equals(item.getRel())) {
                return item.getHref();
            }
        }

        return null;
    }

    public enum ErrorCode {
        CUS_CARD_ACCOUNT_LOCKED, CUS_CARD_ACCOUNT_DISABLED, RISK_ASSESSMENT
    }
}
