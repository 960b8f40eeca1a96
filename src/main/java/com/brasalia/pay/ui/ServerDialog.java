package com.brasalia.pay.ui;

/**
 * 客服信息
 */
public class ServerDialog {
	/*客服电话，支付初始化时由服务器下发，未下发时为null*/
	public static String SERVER_PHONE = null;
}
