package au.com.valbera.customer.util;

/**
 * The fingerprint screens start and stop their own FingerprintIdentify; they call cancel() after
 * cancelIdentify() when their dialog or screen closes.
 */
public class FingerprintUtil {

    /**
     * Nothing here starts an identification, so there is nothing left running to stop.
     */
    public static void cancel() {
    }
}
