package au.com.valbera.customer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * One location fix from the phone's location providers, within TIMEOUT.
 */
public class LocationUtil {

    private static final long TIMEOUT = 15 * 1000;

    public interface LocationCallBack {
        void onSucceed(double latitude, double longitude);

        void onFail();

        /**
         * Location is switched off; its settings screen has been opened.
         */
        void onNoOpen();
    }

    /**
     * Without the location permission the callback gets onFail. With location switched off the
     * settings screen opens (for result requestCode) and the callback gets onNoOpen. Otherwise the
     * last known fix is used, or one is requested and onFail follows if none comes in time.
     */
    @SuppressWarnings("MissingPermission")
    public static void openGPSSettings(Activity activity, int requestCode, LocationCallBack callBack) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callBack.onFail();
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            callBack.onNoOpen();
            return;
        }
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            callBack.onSucceed(last.getLatitude(), last.getLongitude());
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handler.removeCallbacksAndMessages(null);
                callBack.onSucceed(location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        handler.postDelayed(() -> {
            manager.removeUpdates(listener);
            callBack.onFail();
        }, TIMEOUT);
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
    }
}
