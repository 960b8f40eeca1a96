/*
 * Pairs a PayWay with an icon id and a ratio. The ICON_ID constants name 0 to 2, but the
 * constructor accepts any int.
 */
package com.brasalia.pay.model;

public class SubScript {
	
	public final static int ICON_ID_NONE = 0;
	public final static int ICON_ID_PROMOTION = 1;
	public final static int ICON_ID_DISCOUNT = 2;
	public int ritio;
	public int subIcon;
	public PayWay payway;
	
	public SubScript(PayWay payway,int iconId,int ritio){
		this.payway = payway;
		this.subIcon = iconId;
		this.ritio = ritio;
	}
	
}
