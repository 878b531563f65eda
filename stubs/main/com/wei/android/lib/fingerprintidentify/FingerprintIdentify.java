// Stand-in for the FingerprintIdentify library: fingerprint checks over the platform FingerprintManager.
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint.ExceptionListener;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint.FingerprintIdentifyListener;

/**
 * Runs one identification at a time through the platform FingerprintManager alone, whereas the
 * library also tries vendor fingerprint SDKs, such as Samsung's and MeiZu's, on devices that have
 * them.
 */
public class FingerprintIdentify {
    private final ExceptionListener exceptionListener;
    private FingerprintManager manager;
    private CancellationSignal cancellation;

    public FingerprintIdentify(Context context, ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
        try {
            manager = context.getSystemService(FingerprintManager.class);
        } catch (Throwable e) {
            onException(e);
        }
    }

    public boolean isHardwareEnable() {
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (Throwable e) {
            onException(e);
            return false;
        }
    }

    public boolean isRegisteredFingerprint() {
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (Throwable e) {
            onException(e);
            return false;
        }
    }

    public boolean isFingerprintEnable() {
        return isHardwareEnable() && isRegisteredFingerprint();
    }

    /**
     * Listens for up to maxAvailableTimes fingerprints. Each mismatch reports the tries left; the
     * last one stops listening. A lockout before any try is a failed start.
     */
    public void startIdentify(int maxAvailableTimes, final FingerprintIdentifyListener listener) {
        cancelIdentify();
        if (!isFingerprintEnable()) {
            listener.onFailed(false);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellation = signal;
        final int[] availableTimes = {maxAvailableTimes};
        try {
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    if (signal.isCanceled()) return;
                    finish(signal);
                    listener.onSucceed();
                }

                @Override
                public void onAuthenticationFailed() {
                    if (signal.isCanceled()) return;
                    availableTimes[0]--;
                    if (availableTimes[0] <= 0) finish(signal);
                    listener.onNotMatch(availableTimes[0]);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (signal.isCanceled()) return;
                    finish(signal);
                    boolean locked = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                    if (locked && availableTimes[0] == maxAvailableTimes) {
                        listener.onStartFailedByDeviceLocked();
                    } else {
                        listener.onFailed(locked);
                    }
                }
            }, null);
        } catch (Throwable e) {
            finish(signal);
            onException(e);
            listener.onFailed(false);
        }
    }

    public void cancelIdentify() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }

    private void finish(CancellationSignal signal) {
        signal.cancel();
        if (cancellation == signal) cancellation = null;
    }

    private void onException(Throwable e) {
        if (exceptionListener != null) exceptionListener.onCatchException(e);
    }
}
