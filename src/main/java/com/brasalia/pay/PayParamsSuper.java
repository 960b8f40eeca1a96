/*
 * Abstract holder for the order response that PayRequestManager fills in after placing an order.
 */
package com.brasalia.pay;

/**
 * 支付参数的基类，下单应答由子类(PayParams)保存
 */
public abstract class PayParamsSuper {

	public abstract Response getResponse();

	public abstract void setResponse(Response response);
}
