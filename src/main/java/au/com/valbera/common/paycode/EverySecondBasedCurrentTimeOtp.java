/*
 * Builds a 20-digit pay code and parses such codes back into a PaycodeInfo. The code is the fixed
 * prefix 18, an 8-digit account code, a 2-digit item code and an 8-digit one-time password.
 * generate checks its inputs and gets from generateOtp the HMAC-SHA1 password for the current
 * one-second step. confuse then shifts every digit between the prefix and the last one by that
 * last digit. analyze runs clear to undo the shift and slices the fields out at fixed offsets;
 * because the last digit is never shifted, it keys both directions.
 */
package au.com.valbera.common.paycode;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EverySecondBasedCurrentTimeOtp implements PaycodeProvider {
    private final String ALGORITHM = "HmacSHA1";
    private final TimeUnit TIME_STEP_UNIT = TimeUnit.SECONDS;
    /**
     * One-second steps: generateOtp divides epoch millis by 1000, and computeGenerateSize divides
     * by the same value, so changing this changes both.
     */
    private final long TIME_INTERVAL = 1;// 1s

    /**
     * Prefix that confuse and clear leave unshifted; analyze uses its length as the offset where
     * the account code starts.
     */
    private final String R_PAY_CODE = "18";

    /**
     * Must stay below the 20-byte HmacSHA1 output, because the offset range in generateOtp is 20
     * minus this value.
     */
    private final int OPT_LENGTH = 8;
    private final int ACCOUNT_CODE_LENGTH = 8;
    private final int ACCOUNT_ITEM_CODE_LENGTH = 2;

    /**
     * Generate the pay code with account information and salt by current time.
     *
     * @param accountCode     account identity code
     * @param accountItemCode account item identity code
     * @param salt            the secret of accountItem's identity
     * @return the Paycode
     */
    @Override
    public String generate(String accountCode, String accountItemCode, String salt) {
        Date currentDate = new Date();
        if (accountCode == null || "".equals(accountCode) || accountCode.length() != ACCOUNT_CODE_LENGTH || !isNumberStr(accountCode))
            throw new IllegalArgumentException("The accountCode is 8 digit numbers");

        if (accountItemCode == null || "".equals(accountItemCode) || accountItemCode.length() != ACCOUNT_ITEM_CODE_LENGTH || !isNumberStr(accountItemCode)) {
            throw new IllegalArgumentException("The accountItemCode is 2 digit numbers");
        }
        if (salt == null || ("").equals(salt)) {
            throw new IllegalArgumentException("The salt should not empty");
        }

        // With validated inputs the result is 2+8+2+8 = 20 digits, the layout analyze expects.
        return confuse(R_PAY_CODE + accountCode + accountItemCode + generateOtp(salt, currentDate));
    }

    /**
     * Generate the one-time password from the salt for the specified date.
     *
     * @param salt the secret of accountItem's identity
     * @return the one-time password
     */
    @Override
    public String generateOtp(String salt, Date specifyDate) {
        // The salt's US-ASCII bytes form the HMAC key; characters outside ASCII become the
        // charset's replacement byte.
        SecretKeySpec spec = new SecretKeySpec(salt.getBytes(StandardCharsets.US_ASCII), "RAW");

        long intervalMillis = TIME_STEP_UNIT.toMillis(TIME_INTERVAL);
        // Integer division floors to the step, e.g. getTime() 5432 gives step 5, so the password
        // changes once per second.
        long step = specifyDate.getTime() / intervalMillis;

        Mac mac = null;
        try {
            mac = Mac.getInstance(ALGORITHM);
            mac.init(spec);
        } catch (Exception ex) {
            // Checked errors from an unknown algorithm or an unusable key are rethrown unchecked.
            throw new RuntimeException(ex);
        }

        // The MAC input is the step's decimal text, e.g. "5" for step 5.
        byte[] hash = mac.doFinal(("" + step).getBytes());

        // The hash is 20 bytes, so offset is the last byte mod 12, at most 11, and the 8 bytes
        // read from it end by index 18; a last byte of 255 gives offset 3.
        int offset = ((hash[hash.length - 1]) & 0xff) % (hash.length - OPT_LENGTH);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < OPT_LENGTH; i++)
            result.append(((hash[i + offset]) & 0xff) % 9 + 1);

        return result.toString();

    }


    /**
     * unconfuse the paycode
     */
    private String clear(String paycode) {
        char[] pay = paycode.toCharArray();
        int validate = pay[pay.length - 1] - '0';

        for (int i = R_PAY_CODE.length(); i < pay.length - 1; i++) {
            int ia = pay[i] - '0';
            // Adding 10 before the modulus keeps the value non-negative: digit 0 with key 9 gives
            // (0 + 10 - 9) % 10 = 1.
            pay[i] = ("" + (ia + 10 - validate) % 10).charAt(0);
        }

        return new String(pay);
    }

    /**
     * confuse the paycode
     */
    private String confuse(String paycode) {
        char[] pay = paycode.toCharArray();
        int validate = pay[pay.length - 1] - '0';

        for (int i = R_PAY_CODE.length(); i < pay.length - 1; i++) {
            int ia = pay[i] - '0';
            // With key 9, digit 1 becomes (1 + 9) % 10 = 0, which clear turns back into 1.
            pay[i] = ("" + (ia + validate) % 10).charAt(0);
        }
        return new String(pay);
    }

    @Override
    public int computeGenerateSize(int second) {
        // Seconds times 1000 over 1000 ms per step, so 30 gives 30 codes; the int product
        // overflows for inputs above Integer.MAX_VALUE / 1000.
        return second * 1000 / Long.valueOf(TIME_STEP_UNIT.toMillis(TIME_INTERVAL)).intValue();
    }

    @Override
    public PaycodeInfo analyze(String paycode) {
        // Input needs at least 20 characters; shorter input makes getChars throw
        // StringIndexOutOfBoundsException, and an empty string already fails in clear. Prefix and
        // password are copied out without being checked.
        String s = clear(paycode);

        PaycodeInfo paycodeInfo = new PaycodeInfo();

        char[] accountCodeChars = new char[ACCOUNT_CODE_LENGTH];
        // The account code takes indices 2 to 9, the item code 10 to 11 and the password 12 to 19.
        s.getChars(R_PAY_CODE.length(), R_PAY_CODE.length() + ACCOUNT_CODE_LENGTH, accountCodeChars, 0);
        paycodeInfo.setAccountCode(new String(accountCodeChars));

        char[] accountItemCodeChars = new char[ACCOUNT_ITEM_CODE_LENGTH];
        s.getChars(R_PAY_CODE.length() + ACCOUNT_CODE_LENGTH, R_PAY_CODE.length() + ACCOUNT_CODE_LENGTH + ACCOUNT_ITEM_CODE_LENGTH, accountItemCodeChars, 0);
        paycodeInfo.setAccountItemCode(new String(accountItemCodeChars));

        char[] optCodeChars = new char[OPT_LENGTH];
        s.getChars(R_PAY_CODE.length() + ACCOUNT_CODE_LENGTH + ACCOUNT_ITEM_CODE_LENGTH, R_PAY_CODE.length() + ACCOUNT_CODE_LENGTH + ACCOUNT_ITEM_CODE_LENGTH + OPT_LENGTH, optCodeChars, 0);
        paycodeInfo.setOptStr(new String(optCodeChars));

        return paycodeInfo;
    }

    /**
     * Determining if it is composed of digits
     *
     * @param s Judged string
     * @return result
     */
    private boolean isNumberStr(String s) {
        // The pattern also matches an empty string, so callers rely on their length checks; \d
        // here means only ASCII 0-9.
        Pattern pattern = Pattern.compile("^[\\d]*$");
        return pattern.matcher(s).matches();
    }
}
