/*
 * Turns an integer screen code into a freshly built BaseFragment. The public int constants are the
 * codes. createFragment(Action) switches on the Action's fragIndex, builds a new fragment for a
 * recognised code, hands that same Action to it through setSerializable and returns it. Any other
 * code gives null. createFragment(int) wraps a bare code in a new Action and takes the same path.
 * The class keeps no state between calls, so each successful call allocates a separate fragment
 * instance.
 */
package au.com.valbera.customer.fragment;

import au.com.valbera.customer.bean.Action;

/**
 * Static-only registry. Adding a screen means declaring a constant here and adding a matching case
 * in createFragment; a constant without a case makes createFragment return null.
 */
public class FragmentFactory {
    /**
     * The codes are used as switch case labels, so every value must be distinct; two constants
     * with the same value would make the switch fail to compile. Values need not be contiguous or
     * ordered, and the grouping by tens is only a layout convention.
     */
    public static final int FRAG_SPLASH = 1;
    public static final int FRAG_LOGIN = 2;
    public static final int FRAG_LOGIN_BY_SMS = 3;
    public static final int FRAG_SIGN_UP = 4;
    public static final int FRAG_VERIFY_PHONE = 5;
    public static final int FRAG_VERIFY_SMS = 6;
    public static final int FRAG_CREATE_ACCOUNT = 7;
    public static final int FRAG_SET_PAY_PASSWORD = 8;
    public static final int FRAG_REGISTER_COMPLETED = 9;

    /**
     * The codes jump from 9 to 10 and from 13 to 15, so codes such as 14 and 17 fall through to
     * the default branch and yield null.
     */
    public static final int FRAG_MAIN = 10;
    public static final int FRAG_MAIN_HOME = 11;
    public static final int FRAG_MAIN_LIFE = 12;
    public static final int FRAG_MAIN_FINANCE = 13;

    public static final int FRAG_H5 = 15;
    public static final int FRAG_MAIN_BUSINESS_HUB = 16;
    public static final int FRAG_MAIN_BUSINESS_HUB_LIST = 18;
    public static final int FRAG_MAIN_BUSINESS_HUB_SEARCH = 19;

    public static final int FRAG_CARD_ADD_GUIDE = 20;
    public static final int FRAG_CARD_ADD = 21;
    public static final int FRAG_CARD_SCAN = 22;
    public static final int FRAG_CARD_VERIFY = 23;
    public static final int FRAG_CARD_INFO = 24;
    public static final int FRAG_CARD_VERIFY_HELP = 25;

    /**
     * Maps to QRCodeErrorFragment and is resolved alongside the card cases, even though its value
     * sits apart from them.
     */
    public static final int FRAG_SCAN_QRCODE_ILLEGAL = 90;


    /**
     * FRAG_MERCHANT_DETAIL is declared in this payment block but handled with the business-hub
     * cases; the position of a case in the switch does not affect which fragment a code selects.
     */
    public static final int FRAG_PAYMENT = 40;
    public static final int FRAG_ORDER_DETAIL = 41;
    public static final int FRAG_PAYMENT_QRCODE = 42;
    public static final int FRAG_PAYMENT_ORDER_CODE = 43;
    public static final int FRAG_PAYMENT_NFC = 44;
    public static final int FRAG_MERCHANT_DETAIL = 70;

    public static final int FRAG_TRANSACTION = 45;
    public static final int FRAG_TRANSACTION_DETAIL = 46;

    public static final int FRAG_MY = 50;
    public static final int FRAG_MY_BANK = 51;
    public static final int FRAG_MY_SETTING = 52;
    public static final int FRAG_MY_SETTING_PAYMENT = 53;
    public static final int FRAG_MY_WALLET = 54;
    /**
     * Resolves to PaymentPriorityFragment. The constant name does not match the class name, so
     * search by the code when tracing a screen.
     */
    public static final int FRAG_MY_SETTING_PAYMENT_ORDER = 55;
    public static final int FRAG_MY_WALLET_RECHARGE = 56;
    public static final int FRAG_MY_WALLET_BALANCE_TRANSACTION = 57;
    public static final int FRAG_MY_WALLET_BALANCE_TRANSACTION_DETAIL = 58;
    public static final int FRAG_MY_WALLET_GIFT_CARD_RECORDS = 59;
    /**
     * Value 60 is grouped with the wallet codes but builds SelectCountryFragment for the
     * registration flow.
     */
    public static final int FRAG_REGISTER_SELECT_COUNTRY = 60;

    public static final int FRAG_TRANSFER = 80;
    public static final int FRAG_TRANSFER_FRIENDS = 81;
    public static final int FRAG_TRANSFER_CONFIRM = 82;
    public static final int FRAG_TRANSFER_ACCOUNT = 83;
    public static final int FRAG_TRANSFER_FRIEND_RECORDS = 84;
    public static final int FRAG_TRANSFER_RECORD_DETAIL = 85;

    /**
     * Resolves to VerifyUserFragment rather than a class named after forgotten passwords.
     */
    public static final int FRAG_FORGOT_PASSWORD = 100;
    public static final int FRAG_VERIFY_SELECT = 101;

    public static final int FRAG_VERIFY_PAY_PASSWORD = 103;
    public static final int FRAG_USER_SET_LOGIN_PWD = 104;
    public static final int FRAG_CHANGE_EMAIL_TIP = 105;
    public static final int FRAG_CHANGE_EMAIL = 106;
    public static final int FRAG_CHANGE_PAY_PWD_TIP = 107;
    public static final int FRAG_CHANGE_TEL_TIP = 108;
    public static final int FRAG_SOCIAL_BIND_PHONE = 109;
    public static final int FRAG_SOCIAL_BIND_PHONE_CHECK = 110;
    /**
     * Value 561 is declared among the account codes, yet it is handled next to the wallet cases
     * and builds RechargeGiftCardFragment.
     */
    public static final int FRAG_MY_WALLET_RECHARGE_GIFTCARD = 561;

    public static final int FRAG_MY_COUPONS = 120; // coupons list
    public static final int FRAG_MY_COUPONS_CENTER = 121; // custom coupons center
    public static final int FRAG_MY_COUPONS_DETAIL = 122; // coupon detail information

    /**
     * These values from 530 to 535 sit apart from FRAG_MY_SETTING (52), so settings screens cannot
     * be told apart by numeric range alone.
     */
    public static final int FRAG_MY_SETTING_LOGIN = 530;
    public static final int FRAG_MY_SETTING_CHANGE_LOGIN_PWD = 531;
    public static final int FRAG_MY_SETTING_ACCOUNT_SAFE = 532;
    public static final int FRAG_MY_SETTING_EMAIL_CHECK = 533;
    public static final int FRAG_MY_SETTING_EMAIL_VERIFY = 534;
    public static final int FRAG_TASK_SUCCESS = 535;

    /**
     * The Action acts both as the selector, through fragIndex, and as the payload given to the new
     * fragment. A null action makes the field read on the next line throw a NullPointerException.
     */
    public static BaseFragment createFragment(Action action) {
        int index = action.fragIndex;
        // Stays null unless a case matches. That null is how an unknown code is reported to the
        // caller, because no exception is thrown.
        BaseFragment f = null;
        switch (index) {
            case FRAG_SPLASH: f = new SplashFragment(); break;
            case FRAG_LOGIN: f = new LoginFragment(); break;
            case FRAG_LOGIN_BY_SMS: f = new LoginBySMSFragment(); break;
            case FRAG_SIGN_UP: f = new SignUpFragment(); break;
            case FRAG_VERIFY_PHONE: f = new VerifyPhoneFragment(); break;
            case FRAG_VERIFY_SMS: f = new VerifySmsFragment(); break;
            case FRAG_CREATE_ACCOUNT: f = new CreateAccountFragment(); break;
            case FRAG_SET_PAY_PASSWORD: f = new PayPasswordFragment(); break;
            case FRAG_REGISTER_COMPLETED: f = new RegisterCompleteFragment(); break;

            case FRAG_MAIN: f = new MainFragment(); break;
            case FRAG_MAIN_HOME: f = new HomeFragment(); break;
            case FRAG_MAIN_LIFE: f = new LifeFragment(); break;
            case FRAG_MAIN_FINANCE: f = new FinanceFragment(); break;

            case FRAG_H5: f = new CustomH5Fragment(); break;
            case FRAG_MAIN_BUSINESS_HUB: f = new BusinessHubFragment(); break;
            case FRAG_MAIN_BUSINESS_HUB_LIST: f = new BusinessHubListFragment(); break;
            case FRAG_MAIN_BUSINESS_HUB_SEARCH: f = new BusinessSearchFragment(); break;
            case FRAG_MERCHANT_DETAIL: f = new MerchantDetailFragment(); break;
            case FRAG_CARD_ADD_GUIDE: f = new CardAddTipFragment(); break;
            case FRAG_CARD_ADD: f = new CardAddFragment(); break;
            case FRAG_CARD_SCAN: f = new CardScanFragment(); break;
            case FRAG_CARD_VERIFY: f = new CardVerifyFragment(); break;
            case FRAG_CARD_INFO: f = new CardInfoFragment(); break;
            case FRAG_CARD_VERIFY_HELP: f = new CardVerifyHelpFragment(); break;
            case FRAG_SCAN_QRCODE_ILLEGAL: f = new QRCodeErrorFragment(); break;

            case FRAG_PAYMENT: f = new PayCollectFragment(); break;
            // The order-code constant builds PayConfirmFragment, while the QR-code constant builds
            // GenerateQRCodeFragment. The cases are listed in a different order from the
            // constants' values, which does not affect dispatch.
            case FRAG_PAYMENT_ORDER_CODE: f = new PayConfirmFragment(); break;
            case FRAG_PAYMENT_QRCODE: f = new GenerateQRCodeFragment(); break;
            case FRAG_PAYMENT_NFC: f = new PayNfcFragment(); break;
            case FRAG_ORDER_DETAIL: f = new OrderDetailFragment(); break;

            case FRAG_TRANSACTION: f = new TransactionFragment(); break;
            case FRAG_TRANSACTION_DETAIL: f = new TransactionDetailFragment(); break;

            case FRAG_MY: f = new MyFragment(); break;
            case FRAG_MY_BANK: f = new MyBankCardFragment(); break;
            case FRAG_MY_SETTING: f = new MySettingFragment(); break;
            case FRAG_MY_SETTING_PAYMENT: f = new MyPaymentSettingFragment(); break;
            case FRAG_MY_WALLET: f = new MyWalletFragment(); break;
            case FRAG_MY_WALLET_RECHARGE_GIFTCARD: f = new RechargeGiftCardFragment(); break;
            case FRAG_MY_SETTING_PAYMENT_ORDER: f = new PaymentPriorityFragment(); break;
            case FRAG_MY_WALLET_RECHARGE: f = new RechargeFragment(); break;
            case FRAG_MY_WALLET_BALANCE_TRANSACTION: f = new BalanceTransactionFragment(); break;
            case FRAG_MY_WALLET_BALANCE_TRANSACTION_DETAIL: f = new BalanceTranDetailFragment(); break;
            case FRAG_MY_WALLET_GIFT_CARD_RECORDS: f = new BalanceGiftCardsFragment(); break;
            case FRAG_REGISTER_SELECT_COUNTRY: f = new SelectCountryFragment(); break;

            case FRAG_TRANSFER: f = new TransferFragment(); break;
            case FRAG_TRANSFER_FRIENDS: f = new TransferContactsFragment(); break;
            case FRAG_TRANSFER_CONFIRM: f = new TransferConfirmFragment(); break;
            case FRAG_TRANSFER_ACCOUNT: f = new TransferAccountFragment(); break;
            case FRAG_TRANSFER_FRIEND_RECORDS: f = new TransferRecordsFragment(); break;
            case FRAG_TRANSFER_RECORD_DETAIL: f = new TransferRecordDetailFragment(); break;

            case FRAG_MY_COUPONS: f = new MyCouponsFragment(); break;
            case FRAG_MY_COUPONS_CENTER: f = new MyCouponsCenterFragment(); break;
            case FRAG_MY_COUPONS_DETAIL: f = new CouponDetailFragment(); break;

            case FRAG_FORGOT_PASSWORD: f = new VerifyUserFragment(); break;
            case FRAG_VERIFY_SELECT: f = new VerifyMethodsFragment(); break;
            case FRAG_VERIFY_PAY_PASSWORD: f = new VerifyPayPwdFragment(); break;

            case FRAG_USER_SET_LOGIN_PWD: f = new SetLoginPasswordFragment(); break;
            case FRAG_CHANGE_EMAIL_TIP: f = new ChangeEmailTipFragment(); break;
            case FRAG_CHANGE_EMAIL: f = new ChangeEmailFragment(); break;
            case FRAG_CHANGE_PAY_PWD_TIP: f = new ChangePayPwdTipFragment(); break;
            case FRAG_CHANGE_TEL_TIP: f = new ChangeTelTipFragment(); break;
            case FRAG_SOCIAL_BIND_PHONE: f = new BindPhoneFragment(); break;
            case FRAG_SOCIAL_BIND_PHONE_CHECK: f = new BindPhoneCheckFragment(); break;
            case FRAG_MY_SETTING_LOGIN: f = new MyLoginSettingFragment(); break;
            case FRAG_MY_SETTING_CHANGE_LOGIN_PWD: f = new ChangeLoginPasswordFragment(); break;
            case FRAG_MY_SETTING_ACCOUNT_SAFE: f = new AccountSecurityFragment(); break;
            case FRAG_MY_SETTING_EMAIL_CHECK: f = new CheckEmailFragment(); break;
            case FRAG_MY_SETTING_EMAIL_VERIFY: f = new VerifyEmailFragment(); break;
            case FRAG_TASK_SUCCESS: f = new TaskSuccessFragment(); break;

            // An unrecognised code, for example 14, leaves f as null.
            default: break;
        }

        // Skips handing over the Action when no fragment was built, so an unknown code never
        // dereferences null.
        if (f != null) {
            // Passes the same Action instance that selected the screen. The fragment can then read
            // fragIndex and any other data the caller put on the Action.
            f.setSerializable(action);
        }

        // Either a new fragment carrying the Action or null for an unknown code; callers need to
        // handle the null case.
        return f;
    }

    /**
     * Convenience overload for callers with only a code. It builds a new Action from the code and
     * delegates, so the fragment receives that new Action instead of one supplied by the caller.
     * An unknown code still yields null.
     */
    public static BaseFragment createFragment(int index) {
        return FragmentFactory.createFragment(new Action(index));
    }
}
