/*
 * Order data the operator channels send: orderNo identifies the payment in each request and in the
 * result check, and fee is sent as an integer.
 */
package com.mk.pay.bean;

/**
 * 话费支付订单, fee 单位为分
 */
public class PayOrder {
    public String orderNo;
    public int fee;
    public String productName;
    public String productDesc;

    public PayOrder(String orderNo, int fee, String productName, String productDesc) {
        this.orderNo = orderNo;
        this.fee = fee;
        this.productName = productName;
        this.productDesc = productDesc;
    }
}
