package au.com.valbera.customer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone's device id (IMEI/MEID), or null when the phone gives none or denies it.
 */
public class TelephonyMgr {

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getDeviceId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return null;
        try {
            return manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
