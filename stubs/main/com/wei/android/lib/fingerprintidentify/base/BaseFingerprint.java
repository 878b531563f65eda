// Stand-in for FingerprintIdentify's BaseFingerprint: the listener types of the fingerprint stand-in.
package com.wei.android.lib.fingerprintidentify.base;

public abstract class BaseFingerprint {

    public interface ExceptionListener {
        void onCatchException(Throwable exception);
    }

    public interface FingerprintIdentifyListener {
        void onSucceed();

        /** availableTimes: tries left; at 0 identification has stopped. */
        void onNotMatch(int availableTimes);

        void onFailed(boolean isDeviceLocked);

        void onStartFailedByDeviceLocked();
    }
}
