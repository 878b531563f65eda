/*
 * Checks the provider built by EverySecondBasedCurrentTimeOtp: a generated code has a fixed prefix
 * and analyses back into its account code, item code and an OTP matching the moment of generation;
 * the OTP depends on the whole second and the salt; malformed arguments are refused.
 */
package au.com.valbera.common.paycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class EverySecondBasedCurrentTimeOtpTest {
    private final PaycodeProvider provider = new EverySecondBasedCurrentTimeOtp();

    @Test
    public void generatedCodeAnalysesBackToItsParts() {
        long before = System.currentTimeMillis();
        String code = provider.generate("12345678", "07", "item-secret");
        long after = System.currentTimeMillis();

        // The lengths add up: a 2-character prefix, 8-digit account code, 2-digit item code and
        // 8-digit OTP make 20.
        assertEquals(20, code.length());
        assertTrue(code.startsWith("18"));
        PaycodeInfo info = provider.analyze(code);
        assertEquals("12345678", info.getAccountCode());
        assertEquals("07", info.getAccountItemCode());
        String otpBefore = provider.generateOtp("item-secret", new Date(before));
        String otpAfter = provider.generateOtp("item-secret", new Date(after));
        // The second can tick over between before and after, so the OTP may match either.
        assertTrue(info.getOptStr().equals(otpBefore) || info.getOptStr().equals(otpAfter));
        // the digits after the prefix are shifted: the account code is not readable in the code
        assertNotEquals("12345678", code.substring(2, 10));
    }

    @Test
    public void otpIsEightDigitsOneToNineAndChangesWithTheSecondAndTheSalt() {
        Date date = new Date(1_700_000_000_000L);
        String otp = provider.generateOtp("salt", date);
        assertTrue(otp.matches("[1-9]{8}"));
        // 1_700_000_000_000 and 1_700_000_000_999 ms fall in the same second, while
        // 1_700_000_001_000 ms is the next one.
        assertEquals(otp, provider.generateOtp("salt", new Date(1_700_000_000_999L)));
        assertNotEquals(otp, provider.generateOtp("salt", new Date(1_700_000_001_000L)));
        assertNotEquals(otp, provider.generateOtp("other", date));
    }

    @Test
    public void argumentChecksThrow() {
        String[][] bad = {
                {null, "07", "s"}, {"1234567", "07", "s"}, {"1234567a", "07", "s"},
                {"12345678", "7", "s"}, {"12345678", "0x", "s"}, {"12345678", null, "s"},
                {"12345678", "07", ""}, {"12345678", "07", null}};
        for (String[] args : bad) {
            try {
                provider.generate(args[0], args[1], args[2]);
                // The AssertionError is not an IllegalArgumentException, so it escapes the catch
                // and fails the test.
                throw new AssertionError("accepted " + String.join(",", String.valueOf(args[0]), args[1], args[2]));
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
