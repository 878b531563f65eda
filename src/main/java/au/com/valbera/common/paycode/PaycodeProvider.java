/*
 * Contract for making, parsing and sizing pay codes; EverySecondBasedCurrentTimeOtp implements it
 * with one-second HMAC steps.
 */
package au.com.valbera.common.paycode;

import java.util.Date;

public interface PaycodeProvider {
    String generate(String accountCode, String accountItemCode, String secrets);

    String generateOtp(String salt, Date date);

    int computeGenerateSize(int seconds);

    PaycodeInfo analyze(String s);

}
