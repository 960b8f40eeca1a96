/*
 * Places one order by posting a small JSON body and passes the response to sendPayResult, which
 * posts the outcome to the handler. For example order "A1" with fee 600 sends
 * {"orderNo":"A1","fee":600}.
 */
package com.mk.pay.telecom;

import android.content.Context;
import android.os.Handler;

import com.mk.pay.bean.PayOrder;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.http.HttpJni;

/**
 * 中国电信天翼阅读话费支付: 以json向计费接口下单, 应答里是订单状态
 */
public class TelecomOrder {
    private static final String ORDER_URL = "http://carrier.example/carrier/telecom/order";
    public PayOrder order;
    public Context context;
    public Handler handler;

    public TelecomOrder(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** 下单, 结果发给 handler: 200 成功, 202 失败, 201 没有这个订单的应答 */
    public void pay() {
        HttpJni http = HttpJni.getInstance(context);
        String body;
        // The post and the response read happen under the shared HttpJni lock, like the other
        // channels.
        synchronized (http) {
            http.PostHttpClient(ORDER_URL, "{\"orderNo\":\"" + order.orderNo + "\",\"fee\":" + order.fee + "}");
            body = http.getResponseBody();
        }
        // The body is passed on unchanged, even if null.
        DialogUtils.sendPayResult(handler, body, order.orderNo);
    }
}
