package au.com.valbera.customer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import au.com.valbera.customer.Const;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The app's RSA key pair (2048 bits, made once and kept in DataStore) and the server's key.
 * Keys travel as Base64 (standard alphabet, no line breaks) of their X.509 SubjectPublicKeyInfo
 * (public) or PKCS#8 (private) encoding. Signatures are SHA256withRSA, encryption is
 * RSA/ECB/PKCS1Padding, both Base64 as well.
 */
public class RSAUtil {

    private static final String TAG = "RSAUtil";
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;

    private static PrivateKey sPrivateKey;
    private static String sPublicKey;

    /**
     * Loads the saved key pair, or makes and saves one on the first run.
     */
    public static void initKey(Context context) {
        String privateKey = DataStore.getInternalData(context, Const.SavedKey.PRIVATE_KEY);
        String publicKey = DataStore.getInternalData(context, Const.SavedKey.PUBLIC_KEY);
        try {
            if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(publicKey)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
                generator.initialize(KEY_SIZE);
                KeyPair pair = generator.generateKeyPair();
                privateKey = encode(pair.getPrivate().getEncoded());
                publicKey = encode(pair.getPublic().getEncoded());
                DataStore.setInternalData(context, Const.SavedKey.PRIVATE_KEY, privateKey);
                DataStore.setInternalData(context, Const.SavedKey.PUBLIC_KEY, publicKey);
            }
            sPrivateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decode(privateKey)));
            sPublicKey = publicKey;
        } catch (GeneralSecurityException e) {
            Utils.log(TAG, "initKey failed: " + e);
        }
    }

    public static String getPublicKey() {
        return sPublicKey;
    }

    /**
     * Signs with the app's private key; "" when it cannot.
     */
    public static String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(sPrivateKey);
            signature.update(data);
            return encode(signature.sign());
        } catch (GeneralSecurityException e) {
            Utils.log(TAG, "sign failed: " + e);
            return "";
        }
    }

    /**
     * Checks a server signature against the server key saved at device registration. Without
     * that key, or with a malformed signature, the check fails.
     */
    public static boolean checkSign(Context context, byte[] data, String sign) {
        String serverKey = DataStore.getInternalData(context, Const.SavedKey.PUBLIC_KEY_SERVER);
        if (TextUtils.isEmpty(serverKey)) return false;
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(toPublicKey(serverKey));
            signature.update(data);
            return signature.verify(decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Utils.log(TAG, "checkSign failed: " + e);
            return false;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of data with the given public key; null when it cannot.
     */
    public static String encrypt2String(String data, String publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKey));
            return encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Utils.log(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    private static PublicKey toPublicKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decode(key)));
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
