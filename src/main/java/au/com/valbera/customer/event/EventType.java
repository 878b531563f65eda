/*
 * Holds the integer codes that identify events, carried in BaseEvent.what and compared in
 * subscribers' switch statements such as the one in AccountSecurityFragment.
 */
package au.com.valbera.customer.event;

public class EventType {
    /**
     * Each code must differ from every other: two equal constants would fail to compile as cases
     * in one switch, and otherwise a subscriber would react to the wrong event. The card codes
     * span 0x60 to 0x63 but are not declared in numeric order.
     */
    public static final int WHAT_CARD_ACTIVATED = 0x60;
    public static final int WHAT_CARD_ADDED = 0x62;
    public static final int WHAT_CARD_STATE_CHANGED = 0x61;
    public static final int WHAT_CARD_REMOVED = 0x63;
    public static final int WHAT_USER_PROFILE_UPDATED = 0x84;
    public static final int WHAT_USER_TOKEN_FAIL = 0x87;
    public static final int WHAT_USER_EMAIL_VERIFY_OK = 0x89;
    public static final int WHAT_USER_ACCOUNT_REFRESH = 0x88;
    public static final int WHAT_SET_PAY_PASSWORD_OK = 0x81;
    public static final int WHAT_SELECT_COUNTRY = 0x82;
    public static final int WHAT_COUPONS_GOT = 0x95;
    public static final int WHAT_COUPONS_DELETE = 0x97;
    public static final int WHAT_COUPONS_PAID = 0x96;
    public static final int WHAT_TRANSFER_SUCCESS = 0x93;
    public static final int WHAT_PAYMENT_SUCCESS = 0x83;
    public static final int WHAT_ACCOUNT_TOKEN_REFRESHED = 0x85;
    public static final int WHAT_FCM_MSG = 0x91;
    public static final int WHAT_PERMISSION_GRANTED_CAMERA = 0x86;
    public static final int WHAT_USER_BALANCE_CHANGED = 0x90;
    public static final int WHAT_PERMISSION_GRANTED_LOCATION = 0x861;

}
