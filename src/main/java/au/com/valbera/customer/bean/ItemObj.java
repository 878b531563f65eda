/*
 * Pairs two values of any types with an integer type tag, all in public fields.
 */
package au.com.valbera.customer.bean;

public class ItemObj<A,B> {
	
	public A itemA;
	public B itemB;
	public int type;
	
	public ItemObj(A itemA, B itemB, int type) {
		this.itemA = itemA;
		this.itemB = itemB;
		this.type = type;
	}
}
