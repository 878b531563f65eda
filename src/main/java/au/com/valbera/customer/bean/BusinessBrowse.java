package au.com.valbera.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A merchant list with the category and hub filters that can narrow it.
 */
public class BusinessBrowse extends LinkInfo {
    private BusinessCollection collection;
    private List<BusinessClassification> classification;
    private List<Businesses> businesses;

    public BusinessCollection getCollection() {
        return collection;
    }

    public void setCollection(BusinessCollection collection) {
        this.collection = collection;
    }

    public List<BusinessClassification> getClassification() {
        return classification;
    }

    public List<Businesses> getBusinesses() {
        return businesses;
    }

    /**
     * A hub filter; value is its id. hasSelect is the app's own highlight.
     */
    public static class Businesses implements Serializable {
        private String name;
        private String value;
        public boolean hasSelect;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
