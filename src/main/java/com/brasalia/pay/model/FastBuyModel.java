package com.brasalia.pay.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 快捷支付的开关与数据，由服务器下发(PayManager.netReceive)
 */
public class FastBuyModel {
	/*上次支付成功的商品：shopid -> 支付签名类型*/
	public static Map<Integer, Integer> lastPayGoods = new HashMap<Integer, Integer>();
	/*快捷支付取消时是否换方式支付*/
	public static boolean fastCancelPliston = false;
	/*大额商品id，大额商品不走单一支付框*/
	public static int[] largeIDs = new int[0];
	/*是否沿用上次成功的支付方式*/
	public static boolean lastPayOn = false;
	/*是否使用单一支付框*/
	public static boolean singlePayOn = false;
	/*四开提示，礼包框显示*/
	public static String sikaiMsg = null;
}
