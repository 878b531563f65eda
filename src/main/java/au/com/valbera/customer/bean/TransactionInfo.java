/*
 * Holds one transaction entry from the server and maps its raw status text to display resources.
 * getStatusRes and getStatusIcon both compare status with the string form of Const.OrderStatus
 * values, so they only match when the server sends exactly those strings. The nested TotalBean
 * carries a monthly summary alongside the entry.
 */
package au.com.valbera.customer.bean;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;
import au.com.valbera.customer.util.Utils;

import java.util.Calendar;

public class TransactionInfo extends LinkInfo{
    private String title;
    private String status;
    private String amount;
    /**
     * Raw creation timestamp as received; getCreateTime turns it into a Calendar through
     * Utils.getDate.
     */
    private long create_time;
    private TotalBean total;
    private String order_id;
    private String type;
    private String merchant_logo;

     /**
      * Tests each known status in turn and returns the R.string entry of the first equal string.
      * Because equals is called on the constant, a null status is tolerated; null, PAYING and any
      * unknown text all fall through to -1, so callers must check for -1 before using the id.
      */
     public int getStatusRes() {
         if (Const.OrderStatus.SUCCESS.toString().equals(status))
            return R.string.order_status_success;
         else if (Const.OrderStatus.PREPAY.toString().equals(status))
             return R.string.order_status_prepay;
         else if (Const.OrderStatus.NOTPAY.toString().equals(status))
             return R.string.order_status_notpay;
         else if (Const.OrderStatus.FAIL.toString().equals(status))
             return R.string.order_status_fail;
         else if (Const.OrderStatus.CLOSED.toString().equals(status))
            return R.string.order_status_closed;
         else if (Const.OrderStatus.CANCEL.toString().equals(status))
             return R.string.order_status_cancel;
        else if (Const.OrderStatus.REFUNDING.toString().equals(status))
            return R.string.order_status_refunding;
        else if (Const.OrderStatus.REFUND_SUCCESS.toString().equals(status))
            return R.string.order_status_refunded;
        else if (Const.OrderStatus.TRANSFER_SUCCESS.toString().equals(status))
            return R.string.order_status_transfer_success;
        else if (Const.OrderStatus.TRANSFERRING.toString().equals(status))
            return R.string.order_status_transfering;
        else if (Const.OrderStatus.TRANSFER_FAIL.toString().equals(status))
            return R.string.order_status_transfer_fail;
        else if (Const.OrderStatus.REFUND_FAIL.toString().equals(status))
            return R.string.order_status_refund_fail;
         else
             return -1;
     }

     /**
      * Groups statuses into three icons. SUCCESS, TRANSFER_SUCCESS and REFUND_SUCCESS give
      * R.drawable.success; PREPAY, PAYING and TRANSFERRING give R.drawable.paying; anything else,
      * including null, FAIL, REFUNDING or CLOSED, gives R.drawable.pay_fail. For example
      * TRANSFERRING yields paying, while REFUNDING yields pay_fail even though getStatusRes has a
      * text for it.
      */
     public int getStatusIcon() {
        String success = Const.OrderStatus.SUCCESS.toString();
        String transferSuccess = Const.OrderStatus.TRANSFER_SUCCESS.toString();
        String refundSuccess = Const.OrderStatus.REFUND_SUCCESS.toString();
         if (success.equals(status) || transferSuccess.equals(status) ||
                 refundSuccess.equals(status))
             return R.drawable.success;
         else if (Const.OrderStatus.PREPAY.toString().equals(status)
                 || Const.OrderStatus.PAYING.toString().equals(status)
                 || Const.OrderStatus.TRANSFERRING.toString().equals(status))
            return R.drawable.paying;
         else
             return R.drawable.pay_fail;
     }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public long getCreate_time() {
        return create_time;
    }

    /**
     * Converted view of create_time; getCreate_time returns the same value unconverted.
     */
    public Calendar getCreateTime() {
        return Utils.getDate(create_time);
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getMerchant_logo() {
        return merchant_logo;
    }

    public void setMerchant_logo(String merchant_logo) {
        this.merchant_logo = merchant_logo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TotalBean getTotal() {
        return total;
    }

    public void setTotal(TotalBean total) {
        this.total = total;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    /**
     * Monthly totals: month and year identify the period, and the totals are kept as strings
     * exactly as received.
     */
    public static class TotalBean {
        private int month;
        private int year;
        /**
         * Unlike the other fields this one is public and has no accessors, so callers read and
         * write it directly.
         */
        public long time;
        private String monthly_total_expenditure;
        private String monthly_total_income;

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public String getMonthly_total_expenditure() {
            return monthly_total_expenditure;
        }

        public void setMonthly_total_expenditure(String monthly_total_expenditure) {
            this.monthly_total_expenditure = monthly_total_expenditure;
        }

        public String getMonthly_total_income() {
            return monthly_total_income;
        }

        public void setMonthly_total_income(String monthly_total_income) {
            this.monthly_total_income = monthly_total_income;
        }
    }
}
