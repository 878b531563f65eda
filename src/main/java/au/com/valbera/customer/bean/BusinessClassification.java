package au.com.valbera.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A merchant category and its sub-categories; value is its id in filters. hasSelect is the app's
 * own highlight.
 */
public class BusinessClassification implements Serializable {
    private String name;
    private String value;
    private List<BusinessClassification> children;
    public boolean hasSelect;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public List<BusinessClassification> getChildren() {
        return children;
    }
}
