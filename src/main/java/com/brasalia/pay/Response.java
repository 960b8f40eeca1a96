/*
 * Immutable pair of the sign type and the order number returned when an order is placed.
 */
package com.brasalia.pay;

/**
 * 支付服务器下单的应答：签名类型与订单号
 */
public class Response {
	private int signtype;
	private String orderno;

	public Response(int signtype, String orderno) {
		this.signtype = signtype;
		this.orderno = orderno;
	}

	public int getSigntype() {
		return signtype;
	}

	public String getOrderno() {
		return orderno;
	}
}
