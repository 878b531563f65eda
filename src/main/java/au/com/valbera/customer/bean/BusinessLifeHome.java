/*
 * Home-page response extending LinkInfo: merchant items, recommended merchants, the current
 * business in a nested CurrentBusiness, and classifications and businesses as plain strings. Here
 * classifications is a single String, while BusinessLife holds it as a list of BusinessItem.
 * Getters return stored references, and every field is null until a setter runs.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class BusinessLifeHome extends LinkInfo {
    private List<BusinessMerchantItem> items;
    private String classifications;
    private String businesses;
    private CurrentBusiness currentBusiness;
    private List<MerchantInfo> recommend;

    public List<MerchantInfo> getRecommend() {
        return recommend;
    }

    public void setRecommend(List<MerchantInfo> recommend) {
        this.recommend = recommend;
    }

    public List<BusinessMerchantItem> getItems() {
        return items;
    }

    public void setItems(List<BusinessMerchantItem> items) {
        this.items = items;
    }

    public String getBusinesses() {
        return businesses;
    }

    public void setBusinesses(String businesses) {
        this.businesses = businesses;
    }

    public String getClassifications() {
        return classifications;
    }

    public void setClassifications(String classifications) {
        this.classifications = classifications;
    }


    public CurrentBusiness getCurrentBusiness() {
        return currentBusiness;
    }

    public void setCurrentBusiness(CurrentBusiness currentBusiness) {
        this.currentBusiness = currentBusiness;
    }


    /**
     * Static nested holder of just a name, so it can be created without a BusinessLifeHome
     * instance.
     */
    public static class CurrentBusiness {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
