/*
 * Groups the customer app's constants: plain strings and numbers at top level, and enums for
 * statuses and types. Nested classes namespace further constants, such as saved-preference keys,
 * APDU codes for host card emulation and REST endpoint names. Nothing here holds mutable state.
 * Several constants share the same text, so comparing values cannot tell which constant a string
 * came from.
 */
package au.com.valbera.customer;

public class Const {
    /**
     * Charset names are looked up case-insensitively, so the lowercase form resolves like UTF-8.
     */
    public static final String DEFAULT_CHAR_CODE = "utf-8";
    public static final String DEFAULT_ID = "0";
    public static final String ALL = "ALL";
    public static final String AUD = "AUD";
    public static final String CNY = "CNY";
    /**
     * Zero amount written with two decimals.
     */
    public static final String NULL_FLOAT = "0.00";

    /**
     * Same text as RESTApi.PAYMENT_CHECK_RISK and RESTApi.MERCHANT_COLLECTCODE.
     */
    public static final String RPAY_TAG = "pay";

    /**
     * Page sizes are kept as strings (10, 5 and 20 items) and need parsing before numeric use.
     */
    public static final String PAGE_SIZE = "10";
    public static final String PAGE_SIZE_S = "5";
    public static final String PAGE_SIZE_2 = "20";

    public static final String CONTENT_TYPE_HTML = "text/html";

    // Get the price and unit
    public static final String UNIT_CNY = "¥";
    /**
     * Currency symbols matching the AUD and CNY codes above.
     */
    public static final String UNIT_AUD = "$";

    /**
     * A package name different from this class's own package.
     */
    public static final String PKG_NAME = "au.com.royalpay.rpay";
    public static final String DEFAULT_DEVICE_ID = "0";

    //finger print cancel overtime
    public static final int FINGER_PRINT_TIMEOUT = 10 * 60 * 1000;

    //pic key words
    public static final String PIC_IC_LAUNCHER = "ValbeRa_Logo.png";
    public static final String PIC_USER_AVATAR_TMP = "ValbeRa_User_Avatar.jpg";
    /**
     * Slashes at both ends let it sit between a root directory and a file name.
     */
    public static final String PIC_SAVE_PATH = "/ValbeRa/";

    //Permission of camera
    public static final int REQUEST_CODE_PROFILE = 128;
    public static final int REQUEST_CODE_CAMERA = 129;
    public static final int REQUEST_CODE_PERMISSION = 130;

    //coupon
    public enum CouponType {
        /**
         * Constant names are lowercase, so name() yields lowercase text.
         */
        cash, discount, exchange;
    }

    public enum CouponStatus {
        available, used, expired;
    }

    /**
     * Prefix text ending in a slash, ahead of whatever is appended to it.
     */
    public static final String COUPON_PREFIX = "rp:coupon/";

    public enum SocialAccount {
        facebook,
        google;
    }

    //Card
    public enum CardStatus {
        /**
         * Six card states, from created through unbinding.
         */
        created, active, failed, locked, disable, unbinding
    }

    public enum CardColor {
        RED, BLUE, BLACK, GRAY, ORANGE;
    }

    //Account Item
    public enum AccountItemStatus {
        active, disabled;
    }

    //Verify Code Type
    public enum AuthTarget {
        /**
         * One constant per purpose a verification code can be requested for.
         */
        register, authEmail, authTel, changeEmail, changeLoginPwd, changeTel, changePayPwd, bindCard, unBindCard
    }

    //Login Method
    public enum LoginMethod {
        /**
         * Two login ways: a verification code or the payment password.
         */
        vcode, pay;
    }

    //Balance status
    public enum BalanceStatus {
        created, active
    }

    public static final String NULL_NUMBER = "0";
    /**
     * Error codes compared as text.
     */
    public static final String PAY_ERROR_NOTENOUGH = "NOTENOUGH";
    public static final String PAY_ERROR = "ERROR";

    /**
     * Inner class used only as a namespace; compile-time constants are allowed in inner classes.
     * Most keys end in an underscore and act as prefixes to which more text is appended;
     * DEVICE_MSG_TOKEN_KEY lacks it.
     */
    public class SavedKey {
        public static final String LOGIN_BY_FINGER_PRINT = "login_by_fingerprint_";
        public static final String DEVICE_MSG_TOKEN_KEY = "device_msg_token";
        public static final String USER_ACCOUNT_TOKEN = "user_account_token_";
        public static final String LOGIN_USER_PARAMS = "login_user_infos_";
        public static final String X_DEVICE_ID = "x_device_id_";
        public static final String PUBLIC_KEY_SERVER = "public_key_server_";
        public static final String PRIVATE_KEY = "private_key_";
        public static final String PUBLIC_KEY = "public_key_";
        public static final String CLOSE_COUPON_USE_TIP = "use_coupon_closed_";
    }


    /**
     * Four payment outcomes; names are lowercase like most enums here.
     */
    public enum PayResult {
        success, fail, closed, cancelled
    }

    public enum FingerprintResult {
        matched, unmatched
    }

    /**
     * Two authentication methods and two status values, all lowercase strings.
     */
    public class PaymentRiskAuth {
        public static final String AUTH_FINGERPRINT = "fingerprint";
        public static final String AUTH_PASSWORD = "password";
        public static final String STATUS_AUTH = "auth";
        public static final String STATUS_PASS = "pass";
    }

    public enum OrderStatus {
        /**
         * Order and refund states use uppercase names, unlike the lowercase enums above.
         */
        PREPAY, PAYING, SUCCESS, FAIL, CLOSED, CANCEL, NOTPAY, REFUNDING, REFUND_FAIL, REFUND_SUCCESS, TRANSFERRING, TRANSFER_SUCCESS, TRANSFER_FAIL
    }

    public enum PayCodeStatus {
        /**
         * Pay code states, uppercase like OrderStatus.
         */
        USED, NOTUSE, ILLEGAL
    }

    public enum CardType {
        DebitCard, CreditCard
    }

    public enum CardScheme {
        VISA, MASTERCARD
    }

    /**
     * The strings are the notice type names exactly as written, including the "daylinotice"
     * spelling.
     */
    public class NoticeType {
        public static final String NOTICE = "notice";
        public static final String PAYMENT = "payment";
        public static final String DAYLI_NOTICE = "daylinotice";
        public static final String CLEAN = "clean";
        public static final String REFUND = "refund";
        public static final String CASHBACK = "cashback";

    }

    public class UpdateType {
        /**
         * Numeric text values 0, 1 and 2; compare them with equals rather than ==.
         */
        public static final String NONE = "0";
        public static final String UPDATE = "1";
        public static final String MANDATORY = "2";
    }

    public class AccountStatus {
        /**
         * Numeric text values 0 to 2, compared as strings.
         */
        public static final String DECLINED = "0";
        public static final String NEED_PAY_PASSWORD = "1";
        public static final String ACTIVATED = "2";
    }

    /**
     * SimpleDateFormat patterns; yyyyMMddHHmmss gives 14 digits with no separators.
     */
    public static final String DATE_FORMAT_NORMAL = "yyyy-MM-dd";
    public static final String DATE_FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_SHORT = "yyyyMMdd";
    public static final String DATE_FORMAT_COMPACT = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_DAY = "MM-dd";
    public static final String DATE_FORMAT_MONTH = "MM";
    // US Dates
    public static final String DATE_FORMAT_US = "dd/MM/yyyy";
    /**
     * HH is the 0-23 hour field, so with the a marker a time such as 14:05 prints as 14:05 PM.
     */
    public static final String DATE_FORMAT_DATE_US = "dd/MM/yyyy HH:mm:ss a";
    public static final String DATE_FORMAT_DATE_US_S = "dd/MM HH:mm a";
    public static final String DATE_FORMAT_DAY_TIME_US = "dd/MM HH:mm";


    /**
     * Two-digit prefix kept as text, so its leading zero is preserved.
     */
    public static final String MOBILE_PREFIX = "04";

    public static final String DATE_TIME = "HH:mm:ss";

    public static final String DATE_TIME_MINUTE = "HH:mm";

    /**
     * File name of a DER-encoded certificate.
     */
    public static final String CERT_FILE = "valbera.der";

    public static final String DEFAULT_CHANNEL = "GooglePlay";

    //HCE
    public class APDU {

        /**
         * ISO 7816-4 SELECT command: class byte 00 and instruction A4.
         */
        public static final String SELECT_INS = "A4";//Instruction code (INS)
        public static final String DEFAULT_CLA = "00";
        /**
         * Application identifier as hex text.
         */
        public static final String AID = "A0000002471001";
        /**
         * Status words: 9000 success, 6F00 no precise diagnosis, 6E00 class not supported, 6D00
         * instruction not supported, 6A82 file or application not found.
         */
        public static final String STATUS_SUCCESS = "9000";
        public static final String STATUS_FAILED = "6F00";
        public static final String CLA_NOT_SUPPORTED = "6E00";
        public static final String INS_NOT_SUPPORTED = "6D00";
        public static final String APP_NOT_FOUND = "6A82";
        public static final int MIN_APDU_LENGTH = 12;

        public static final String TAG = "Host Card Emulator";
    }

    public class QRCodeType {
        /**
         * Integer code 0 for the pay QR code type.
         */
        public static final int PAY = 0;
    }

    public class Language {
        /**
         * Language choices as numeric text; 0 follows the system setting.
         */
        public static final String SYSTEM = "0";
        public static final String CHINESE = "1";
        public static final String ENGLISH = "2";
    }

    public class Region {
        /**
         * International dialling codes: 86 for China and 61 for Australia.
         */
        public static final String REGION_CN = "86";
        public static final String REGION_AU = "61";
    }

    public class PushSettings {
        /**
         * Off and on as "0" and "1"; SWITCH is a key name, not a state.
         */
        public static final String OFF = "0";
        public static final String ON = "1";
        public static final String SWITCH = "open_push_settings";
        /**
         * 0x00080 is 128 and 0x00081 is 129, the same numbers as REQUEST_CODE_PROFILE and
         * REQUEST_CODE_CAMERA but in a separate sequence.
         */
        public static final int SEQUENCE_ALIAS = 0x00080;
        public static final int SEQUENCE_TAG = 0x00081;
    }

    /**
     * Endpoint names as text. Some repeat across constants: "verifyVCode" three times, "sendVCode"
     * twice, "sendEmailVerifyCode" twice, and "pay" twice here plus in RPAY_TAG. Changing one
     * constant does not change its twins.
     */
    public class RESTApi {

        /************  Payment   ************/
        public static final String PAYMENT_MERCHANT = "merchant_detail";
        public static final String PAYMENT_CREATE_ORDER = "order";
        public static final String PAYMENT_CHANGE = "change_payment";
        public static final String PAYMENT_CHANGE_ACCOUNT_ITEM = "change_account_item";

        /**
         * Same text as MERCHANT_COLLECTCODE and RPAY_TAG.
         */
        public static final String PAYMENT_CHECK_RISK = "pay";
        public static final String PAYMENT_QUERY_ORDER = "payOrder";
        public static final String ORDER_STATUS = "query_order_status";
        public static final String PAYMENT_AUTH = "auth";

        /************  User   ************/
        public static final String REGISTER_USER = "registerUser";
        public static final String CREATE_USER = "createUser";
        public static final String LOGIN = "login";
        public static final String LOGIN_VERIFY_BY_PWD = "loginPay";
        public static final String LOGIN_BY_SMS = "sendLoginVCode";
        public static final String VALID_EMAIL_MOBILE = "validUserEmailOrMobile";


        /************  Account   ************/
        public static final String ACCOUNT = "account";
        public static final String ACCOUNT_CARD_ITEMS = "cardAccounts";
        public static final String ACCOUNT_SET_PAY_PWD = "setPassword";
        public static final String ACCOUNT_PAY_TOKEN = "refreshPayCodeToken";
        public static final String ACCOUNT_CHANGE_PAY_PWD = "changePaymentPassword";
        public static final String ACCOUNT_ADD_CARD_KEY = "cardAccountEncryptKey";
        public static final String ACCOUNT_CARD_ACTIVE = "verifyCardIdentity";
        public static final String ACCOUNT_ADD_CARD = "addCardAccount";
        public static final String ACCOUNT_PROFILE = "accountProfile";
        public static final String ACCOUNT_CARD_VERIFY = "sendVerifyCardIdentity";
        public static final String ACCOUNT_CARD_UNBIND = "unbind";


        /************  Social Account   ************/
        public static final String SOCIAL_ACCOUNT_BIND_CHECK = "verifyVCode";
        public static final String SOCIAL_ACCOUNT_BIND = "sendConnectVCode";
        public static final String SOCIAL_ACCOUNT_CREATE = "register";

        /************  wallet   ************/
        public static final String MY_WALLET_GIFT_CARDS_LIST = "giftCardsLogos";
        public static final String MY_WALLET_GIFT_CARD_RECORDS = "giftCards";
        public static final String LOGIN_SOCIAL = "socialLogin";



        public static final String VALID_USER_BY_EMAIL = "sendEmailVerifyCode";
        public static final String VALID_USER_BY_EMAIL_2 = "resetLoginPasswordBySendEmailVerifyCode";
        public static final String VALID_USER_BY_EMAIL_3 = "sendEmailVCode";
        /**
         * Same text as USER_CHANGE_TEL_SEND_SMS.
         */
        public static final String VALID_USER_BY_PHONE = "sendVCode";
        public static final String VALID_USER_BY_PHONE_2 = "resetLoginPasswordBySendVCode";
        public static final String VALID_USER_BY_PHONE_3 = "sendSMSVCode";
        public static final String VALID_USER_BY_PAY_PASSWORD = "validPaymentPassword";
        public static final String VALID_USER_BY_PAY_PWD_2 = "resetLoginPasswordByValidPaymentPassword";
        public static final String RESET_LOGIN_PWD = "resetLoginPassword";


        public static final String APPLY_PAY_PRIORITIES = "setPayPriorities";
        public static final String APPLY_FINGERPRINT = "setFingerprint";

        public static final String USER_PROFILE = "customer";
        public static final String USER_VERIFY_EMAIL = "verifyEmailCode";
        public static final String USER_VERIFY_PHONE = "verifyVCode";
        /**
         * Same text as VALID_USER_BY_EMAIL.
         */
        public static final String USER_SEND_EMAIL_VERIFY_CODE = "sendEmailVerifyCode";
        public static final String VERIFY_METHODS_4_CHANGE_TEL = "changeMobileWithNewMobile";


        public static final String USER_CHANGE_LOGIN_PWD = "changeLoginPassword";
        public static final String USER_CHANGE_PHOTO = "changePhoto";
        public static final String USER_CHANGE_TEL_SEND_SMS = "sendVCode";
        public static final String USER_CHANGE_EMAIL_SEND_SMS = "sendChangeEmailVCode";
        public static final String USER_CHANGE_EMAIL_VERIFY_SMS = "verifyVCode";

        public static final String COUPON_SUMMARY = "coupon";
        public static final String COUPON_CENTER = "couponsCenter";
        public static final String COUPON_AVAILABLE = "unusedCoupons";
        public static final String COUPON_USED = "usedCoupons";
        public static final String COUPON_EXPIRED = "expiredCoupons";
        public static final String COUPON_RECEIVE = "receive";
        public static final String COUPON_SHARE = "share";
        public static final String COUPON_DELETE = "delete";

        public static final String DEVICE_MSG_TOKEN = "updateDeviceMsgToken";

        public static final String PAGE_NEXT = "next";

        public static final String TRANSACTIONS = "transactions";
        public static final String TRANSACTIONS_BALANCE = "balanceAccountTransactions";
        public static final String TRANSFER_FRIENDS = "recentContacts";
        public static final String TRANSFER_CONFIRM = "transfer";
        public static final String TRANSFER_FRIEND_RECORDS = "transferTransactions";

        public static final String INDEX_RECOMMENDED = "indexRecommended";
        public static final String LATEST_TRANSACTION = "lastPayMessage";

        public static final String BALANCE_ACCOUNT = "balanceAccount";
        public static final String BALANCE_RECHARGE = "topUp";
        public static final String BALANCE_RECHARGE_GIFTCARD = "topUpByGiftCard";

        /**
         * Lowercase key names, unlike the camelCase endpoint names around them.
         */
        public static final String KEY_COLLECT_CODES="collectcodes";
        public static final String KEY_ORDER_CODES="ordercodes";

        //QrCode
        public static final String  ORDER_QRC_USAGE = "payCodeUsage";

        public static final String SELF = "self";

        //Merchant
        public static final String MERCHANT_COLLECTCODE = "pay";
        public static final String BUSINESS = "business";
        public static final String BUSINESS_LIFE = "businessLife";
        public static final String ORDER_DETAIL = "detail";
        public static final String SEARCH = "search";
        public static final String QUERY_USER_STATE = "contactMatcher";
        public static final String QUERY_USER_STATE_BATCH = "contactsMatcher";
    }


}
