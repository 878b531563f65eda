/*
 * A plain holder with a getter and setter per field, so rows can be built in code as well as
 * parsed. Unlike most beans here it neither extends LinkInfo nor implements Serializable, so it
 * carries no links and cannot be passed as a Serializable extra.
 */
package au.com.valbera.customer.bean;

/**
 * One finance product row. All values are display strings.
 */
public class FinanceProductInfo {
    private String title;
    private String annual;
    private String desc;
    private String info;
    private String remark;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnnual() {
        return annual;
    }

    public void setAnnual(String annual) {
        this.annual = annual;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
