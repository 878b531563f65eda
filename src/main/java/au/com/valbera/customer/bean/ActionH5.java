/*
 * LinkInfo subclass with a free-form type string; OpType holds the two prepay values "collectCode"
 * and "orderCode".
 */
package au.com.valbera.customer.bean;

public class ActionH5 extends LinkInfo {
    public static final class OpType {
        public static final String PREPAY_COLLECT_CODE = "collectCode";
        public static final String PREPAY_ORDER_CODE = "orderCode";
    }

    public String type;
}
