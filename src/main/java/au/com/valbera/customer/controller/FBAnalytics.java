package au.com.valbera.customer.controller;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static holder for the one FirebaseAnalytics instance used by addEvent.
 */
public class FBAnalytics {
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Must run before any addEvent call, because addEvent uses the field without a null check.
     * Later calls return the first instance.
     */
    public static FirebaseAnalytics init(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mFirebaseAnalytics;
    }

    public static void addEvent(String eventId) {
        Bundle bundle = new Bundle();
        // Every event carries start_time as epoch milliseconds in string form.
        bundle.putString("start_time", System.currentTimeMillis() + "");
        mFirebaseAnalytics.logEvent(eventId, bundle);
    }

    /**
     * These strings are the event names recorded by Firebase. Changing one records the event under
     * a new name.
     */
    public class EventId {
        public static final String SOCIAL_START = "social_start";
        public static final String SOCIAL_SUBMIT_PHONE = "social_submit_phone";
        public static final String SOCIAL_VERIFY_PHONE = "social_verify_phone";
        public static final String SOCIAL_SUBMIT_ACCOUNT = "social_submit_account";
        public static final String SOCIAL_COMPLETE = "social_complete";

        public static final String REGISTER_START = "reg_start";
        public static final String REGISTER_SUBMIT_PHONE = "reg_submit_phone";
        public static final String REGISTER_VERIFY_PHONE = "reg_verify_phone";
        public static final String REGISTER_SUBMIT_ACCOUNT = "reg_submit_account";
        public static final String REGISTER_COMPLETE = "reg_complete";

        public static final String CARD_START = "card_add_start";
        public static final String CARD_SUBMIT_INFO = "card_submit_info";
        public static final String CARD_ACTIVE = "card_add_active";
        public static final String CARD_ADDED = "card_submit_ok";
        public static final String CARD_VERIFY_RESEND = "card_verify_resend";
        public static final String CARD_VERIFY_HELP = "card_verify_help";
    }
}
