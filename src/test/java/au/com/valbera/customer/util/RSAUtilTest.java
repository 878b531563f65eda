/*
 * Exercises `RSAUtil`'s key pair after `initKey`. A body signed with the app's key must verify
 * against the key stored as the server's public key, and must fail once the body changes. Text
 * from `encrypt2String` must decrypt on the plain JDK with the stored private key under
 * RSA/ECB/PKCS1Padding, tying the app's format to the standard cipher.
 */
package au.com.valbera.customer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import au.com.valbera.customer.Const;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RSAUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signatureChecksAgainstTheStoredServerKeyAndFailsForAChangedBody() {
        RSAUtil.initKey(context);
        // the app's own key stands in for the server's: one key pair signs and checks
        DataStore.setInternalData(context, Const.SavedKey.PUBLIC_KEY_SERVER, RSAUtil.getPublicKey());
        byte[] body = "{\"amount\":\"10.00\"}".getBytes(StandardCharsets.UTF_8);
        String sign = RSAUtil.sign(body);

        assertTrue(RSAUtil.checkSign(context, body, sign));
        // Reusing the signature over a different body must fail, so the signature covers the body
        // bytes.
        assertFalse(RSAUtil.checkSign(context, "{\"amount\":\"99.00\"}".getBytes(StandardCharsets.UTF_8), sign));
    }

    @Test
    public void encryptedTextDecryptsWithThePrivateKeyOnTheJdk() throws Exception {
        RSAUtil.initKey(context);
        String data = "{\"card_number\":\"4111111111111111\",\"cvv\":\"123\"}";

        String encrypted = RSAUtil.encrypt2String(data, RSAUtil.getPublicKey());

        // The stored private key must be Base64 of a PKCS#8 encoding. The JDK's basic decoder
        // rejects line breaks, so this also requires the stored key and the encrypted text to have
        // none.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(DataStore.getInternalData(context, Const.SavedKey.PRIVATE_KEY))));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Decrypting with the private half and decoding as UTF-8 must give the exact input JSON.
        assertEquals(data, new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
    }
}
