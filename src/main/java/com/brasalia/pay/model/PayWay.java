/*
 * Describes one payment method: its display and icon names, payType taken from a sign type, and a
 * props list of per-goods bonus and fast-buy settings.
 */
package com.brasalia.pay.model;

import java.util.ArrayList;
import java.util.List;

public class PayWay {
	public String payName;
	public String payIconName;
	public byte goodsNum;
	
	//签名类型
	public int payType;
	//商品列表商品属性。
	public static class PropItem {
		public int shopid;
		public int bonusIconId;
		public int bonusRatio;
		public boolean isFastBuy;
	}
	/*商品列表*/
	public List<PropItem> props = new ArrayList<PropItem>();
	
	public PayWay(){}
	
	public PayWay(int signtype){
		this.payType = signtype;
	}
}
