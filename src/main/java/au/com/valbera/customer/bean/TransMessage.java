/*
 * Holds a transfer message's amount and text as strings and its completion time as a long, plus
 * inherited links.
 */
package au.com.valbera.customer.bean;

public class TransMessage extends LinkInfo{

	private String amount;
	private String content;
	
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	private long complete_time;
	
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public long getComplete_time() {
		return complete_time;
	}
	public void setComplete_time(long complete_time) {
		this.complete_time = complete_time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
}
