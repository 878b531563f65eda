package au.com.valbera.customer.bean;

/**
 * Data of a push message kept until the main screen shows it.
 */
public class NotifyBean {
    private String type;
    private String result;
    private String link;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
