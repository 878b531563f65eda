/*
 * Recommendation bundle extending LinkInfo: recommended merchants, recommended classification
 * items, and business items, all tagged with a city name.
 */
package au.com.valbera.customer.bean;

import java.util.List;

/**
 * 热门推荐的推荐数据
 */

public class BusinessRecommend extends LinkInfo {
    /**
     * City the recommendations belong to, kept as plain text.
     */
    private String city;
    private List<MerchantInfo> businessRecommend;
    /**
     * Holds BusinessMerchantItem entries, unlike businessRecommend, which holds MerchantInfo.
     */
    private List<BusinessMerchantItem> classRecommend;
    private List<BusinessItem> businesses;

    public List<MerchantInfo> getBusinessRecommend() {
        return businessRecommend;
    }

    public void setBusinessRecommend(List<MerchantInfo> businessRecommend) {
        this.businessRecommend = businessRecommend;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public List<BusinessMerchantItem> getClassRecommend() {
        return classRecommend;
    }

    public void setClassRecommend(List<BusinessMerchantItem> classRecommend) {
        this.classRecommend = classRecommend;
    }

    public List<BusinessItem> getBusinesses() {
        return businesses;
    }

    public void setBusinesses(List<BusinessItem> businesses) {
        this.businesses = businesses;
    }
}
