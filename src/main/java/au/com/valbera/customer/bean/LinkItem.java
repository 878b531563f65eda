package au.com.valbera.customer.bean;

import java.io.Serializable;

/**
 * One entry of a links array: the rel names the action, href is its URL.
 */
public class LinkItem implements Serializable {
    private String rel;
    private String href;

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href;
    }
}
