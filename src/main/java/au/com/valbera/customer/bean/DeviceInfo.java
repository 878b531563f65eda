package au.com.valbera.customer.bean;

/**
 * Reply to the device registration: the id to send as X-Device-Id and the server's public key.
 */
public class DeviceInfo {
    private String device_id;
    private String public_key;

    public String getDevice_id() {
        return device_id;
    }

    public String getPublic_key() {
        return public_key;
    }
}
