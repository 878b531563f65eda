/*
 * One merchant with no setters; since the same class serves list entries and full details, a
 * detail field read from a list entry can be null or a default.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * A merchant, as a list entry (href points to its detail) or in full. distance is display text;
 * partnerId empty or "0" means paying in the app.
 */
public class MerchantInfo extends LinkInfo {
    private String id;
    private String href;
    private String name;
    private String kind;
    private String distance;
    private String image;
    private String logo;
    private String address;
    private String phone;
    /**
     * Rating as a float; 0 when absent.
     */
    private float star;
    /**
     * Both lists are null when absent; opening holds lines of text and images holds image strings.
     */
    private List<String> opening;
    private List<String> images;
    private String partnerId;
    /**
     * Coordinates default to 0.0 when absent; nothing here tells a missing position from one at
     * 0,0.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public String getHref() {
        return href;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getDistance() {
        return distance;
    }

    public String getImage() {
        return image;
    }

    public String getLogo() {
        return logo;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public float getStar() {
        return star;
    }

    public List<String> getOpening() {
        return opening;
    }

    public List<String> getImages() {
        return images;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
