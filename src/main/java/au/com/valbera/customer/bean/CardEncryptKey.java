/*
 * Holder of a public key together with its encryption type name, key id, and expiry. The expiry is
 * a long whose unit this class does not define, and it is 0 until set.
 */
package au.com.valbera.customer.bean;

public class CardEncryptKey {

    private String public_key;
    private String encrypt_type;
    private long expire;
    private String key_id;

    public String getPublic_key() {
        return public_key;
    }

    public void setPublic_key(String public_key) {
        this.public_key = public_key;
    }

    public String getEncrypt_type() {
        return encrypt_type;
    }

    public void setEncrypt_type(String encrypt_type) {
        this.encrypt_type = encrypt_type;
    }

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }
}
