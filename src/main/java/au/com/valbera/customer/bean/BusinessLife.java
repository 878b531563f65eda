/*
 * LinkInfo response grouping the classification and city item lists with a BusinessRecommend
 * block. Getters return the stored references directly, and every field is null until set.
 */
package au.com.valbera.customer.bean;

import java.util.List;

public class BusinessLife extends LinkInfo {
    private List<BusinessItem> classifications;
    private List<BusinessItem> cities;
    private BusinessRecommend recommend;

    public List<BusinessItem> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<BusinessItem> classifications) {
        this.classifications = classifications;
    }
    public List<BusinessItem> getCities() {
        return cities;
    }

    public void setCities(List<BusinessItem> cities) {
        this.cities = cities;
    }

    public BusinessRecommend getRecommend() {
        return recommend;
    }

    public void setRecommend(BusinessRecommend recommend) {
        this.recommend = recommend;
    }
}
