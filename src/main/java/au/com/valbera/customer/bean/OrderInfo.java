/*
 * Holds one order's amounts, status, authorisation fields, merchant and transfer details, with
 * amounts kept as strings and the creation time as a long, plus inherited links. Two methods turn
 * the status string into Android resource ids for display: getStatusIcon sorts statuses into three
 * icons, and getStatusStr gives each known status its own text. Both compare the status with the
 * toString form of Const.OrderStatus values, so a status matching none of them, null included,
 * falls to the last branch.
 */
package au.com.valbera.customer.bean;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;

public class OrderInfo extends LinkInfo {
	private String account_item_id;
	/**
	 * Like the other amount fields this is a string, so any arithmetic needs parsing first.
	 */
	private String amount;
	private String auth_mode;
	private String auth_status;
	private long create_time;
	private String order_id;
	private String remark;
	private String status;
	private String refund_amount;
	private String surcharge_amount;
	private String gst_amount;
	private String pay_amount;
	private String pay_type;
	private String merchant_logo;
	private String currency;
	private String error;
	private String title;
	/**
	 * Primitive, so it reads false when no value was set.
	 */
	private boolean only_accept_debit_cards;
	private String transfer_id;
	private String merchant_discount_amount;
	private String platform_discount_amount;
	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Returns a drawable id: success, transfer success and refund success share the success icon,
	 * while prepay, paying and transferring share the in-progress icon. Every other value, such as
	 * closed or refunding, gets the failure icon.
	 */
	public int getStatusIcon() {
		// equals is called on the constant's string, so a null status is just unequal and does not
		// throw.
		if(Const.OrderStatus.SUCCESS.toString().equals(status) 
				|| Const.OrderStatus.TRANSFER_SUCCESS.toString().equals(status) 
				|| Const.OrderStatus.REFUND_SUCCESS.toString().equals(status)){
			return R.drawable.success;
		}else if(Const.OrderStatus.PREPAY.toString().equals(status)
				|| Const.OrderStatus.PAYING.toString().equals(status) 
				|| Const.OrderStatus.TRANSFERRING.toString().equals(status)){
			return R.drawable.paying;
		}else{
			return R.drawable.pay_fail;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGst_amount() {
		return gst_amount;
	}

	public void setGst_amount(String gst_amount) {
		this.gst_amount = gst_amount;
	}

	public String getAccount_item_id() {
		return account_item_id;
	}

	public void setAccount_item_id(String account_item_id) {
		this.account_item_id = account_item_id;
	}

	public String getRefund_amount() {
		return refund_amount;
	}

	public void setRefund_amount(String refund_amount) {
		this.refund_amount = refund_amount;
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

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public String getPay_amount() {
		return pay_amount;
	}

	public void setPay_amount(String pay_amount) {
		this.pay_amount = pay_amount;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getSurcharge_amount() {
		return surcharge_amount;
	}

	public void setSurcharge_amount(String surcharge_amount) {
		this.surcharge_amount = surcharge_amount;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Returns a string resource id, not text, so resolve it through a Context before showing it.
	 * Prepay and paying both map to the paying text, and refund success maps to the refunded text.
	 */
	public int getStatusStr() {
		if(Const.OrderStatus.SUCCESS.toString().equals(status)){
			return R.string.order_status_success;
		}else if(Const.OrderStatus.CLOSED.toString().equals(status)){
			return R.string.order_status_closed;
		}else if(Const.OrderStatus.NOTPAY.toString().equals(status)){
			return R.string.order_status_notpay;
		}else if(Const.OrderStatus.FAIL.toString().equals(status)){
			return R.string.order_status_fail;
		}else if(Const.OrderStatus.CANCEL.toString().equals(status)){
			return R.string.order_status_cancel;
		}else if(Const.OrderStatus.PAYING.toString().equals(status)){
			return R.string.order_status_paying;
		}else if(Const.OrderStatus.PREPAY.toString().equals(status)){
			return R.string.order_status_paying;
		}else if(Const.OrderStatus.REFUNDING.toString().equals(status)){
			return R.string.order_status_refunding;
		}else if(Const.OrderStatus.REFUND_SUCCESS.toString().equals(status)){
			return R.string.order_status_refunded;
		}else if(Const.OrderStatus.REFUND_FAIL.toString().equals(status)){
			return R.string.order_status_refund_fail;
		}else if(Const.OrderStatus.TRANSFERRING.toString().equals(status)){
			return R.string.order_status_transfering;
		}else if(Const.OrderStatus.TRANSFER_SUCCESS.toString().equals(status)){
			return R.string.order_status_transfer_success;
		}else if(Const.OrderStatus.TRANSFER_FAIL.toString().equals(status)){
			return R.string.order_status_transfer_fail;
		}else{
			return R.string.order_status_unknown;
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMerchant_logo() {
		return merchant_logo;
	}

	public void setMerchant_logo(String merchant_logo) {
		this.merchant_logo = merchant_logo;
	}

	public String getPay_type() {
		return pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getAuth_mode() {
		return auth_mode;
	}

	public void setAuth_mode(String auth_mode) {
		this.auth_mode = auth_mode;
	}

	public String getAuth_status() {
		return auth_status;
	}

	public void setAuth_status(String auth_status) {
		this.auth_status = auth_status;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public boolean isOnly_accept_debit_cards() {
		return only_accept_debit_cards;
	}

	public void setOnly_accept_debit_cards(boolean only_accept_debit_cards) {
		this.only_accept_debit_cards = only_accept_debit_cards;
	}

	public String getTransfer_id() {
		return transfer_id;
	}

	public void setTransfer_id(String transfer_id) {
		this.transfer_id = transfer_id;
	}

	public String getMerchant_discount_amount() {
		return merchant_discount_amount;
	}

	public void setMerchant_discount_amount(String merchant_discount_amount) {
		this.merchant_discount_amount = merchant_discount_amount;
	}

	public String getPlatform_discount_amount() {
		return platform_discount_amount;
	}

	public void setPlatform_discount_amount(String platform_discount_amount) {
		this.platform_discount_amount = platform_discount_amount;
	}
}
