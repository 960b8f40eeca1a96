/*
 * Sends a charge request as the form field sms=orderNo%23fee, where %23 is the encoded '#'. For
 * example order "A1" with fee 600 sends A1#600 to the gateway. The response goes to sendPayResult
 * like the other channels.
 */
package com.mk.pay.unicom;

import android.content.Context;
import android.os.Handler;

import com.mk.pay.bean.PayOrder;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.http.HttpJni;

/**
 * 中国联通沃阅读话费支付: 计费短信(订单号#金额)交给联通短信网关, 应答里是订单状态
 */
public class SmsChannel {
    private static final String SMS_URL = "http://carrier.example/carrier/unicom/sms";
    public PayOrder order;
    public Context context;
    public Handler handler;

    public SmsChannel(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** 发计费短信, 结果发给 handler: 200 成功, 202 失败, 201 没有这个订单的应答 */
    public void pay() {
        HttpJni http = HttpJni.getInstance(context);
        String body;
        synchronized (http) {
            // The third argument makes the body go as form data instead of the default post body
            // used by TelecomOrder.
            http.PostHttpClient(SMS_URL, "sms=" + order.orderNo + "%23" + order.fee, HttpJni.HTTP_POST_DATA_FORM);
            body = http.getResponseBody();
        }
        DialogUtils.sendPayResult(handler, body, order.orderNo);
    }
}
