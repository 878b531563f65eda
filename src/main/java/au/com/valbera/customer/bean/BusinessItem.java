package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * A city, hub or category entry: href opens it, value is its id in filters. hasCheck is the
 * app's own highlight.
 */
public class BusinessItem implements Serializable {
    private String href;
    private String name;
    private String image;
    private String value;
    public boolean hasCheck;

    public String getHref() {
        return href;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getValue() {
        return value;
    }
}
