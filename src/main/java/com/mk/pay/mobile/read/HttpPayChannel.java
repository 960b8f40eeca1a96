/*
 * Places one order with an HTTP GET that carries orderNo and fee in the query. It passes the
 * response body and order number to DialogUtils.sendPayResult, which posts the outcome to the
 * handler. It runs synchronously on the calling thread, SdkPayThread.
 */
package com.mk.pay.mobile.read;

import android.content.Context;
import android.os.Handler;

import com.mk.pay.bean.PayOrder;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.http.HttpJni;

/**
 * 中国移动手机阅读基地话费支付: 下单地址302跳到支付页并带回会话cookie, 支付页给出订单状态
 */
public class HttpPayChannel {
    private static final String ORDER_URL = "http://carrier.example/carrier/read/order";
    public PayOrder order;
    public Context context;
    public Handler handler;

    public HttpPayChannel(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** 下单, 结果发给 handler: 200 成功, 202 失败, 201 没有这个订单的应答 */
    public void pay() {
        HttpJni http = HttpJni.getInstance(context);
        String body;
        // The request and the response read share the HttpJni lock, so another thread cannot
        // replace the response between them.
        synchronized (http) {
            http.GetHttpClient(ORDER_URL + "?orderNo=" + order.orderNo + "&fee=" + order.fee);
            body = http.getResponseBody();
        }
        // The body may be null; it is passed on unchanged, and the result check works from it and
        // the order number.
        DialogUtils.sendPayResult(handler, body, order.orderNo);
    }
}
