package au.com.valbera.customer.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES-128/CBC/PKCS5Padding with a key made once per process and a random IV. The result is
 * Base64 (no line breaks) of the IV followed by the cipher text. No key is shared with a server.
 */
public class AESUtils {

    private static SecretKey sKey;

    public static synchronized String encrypt(String data) {
        try {
            if (sKey == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                sKey = generator.generateKey();
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Utils.log("AESUtils", "encrypt failed: " + e);
            return "";
        }
    }
}
