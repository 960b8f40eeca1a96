/*
 * Turns a payment status code into a Handler message: the what value picks the dialog step, the
 * data carries the code and its text, and obj carries the dialog content. sendPayResult looks up
 * this order's status in a billing reply and sends it through sendMessage as 200, 201 or 202, so
 * every outcome reaches the handler the same way.
 */
package com.mk.pay.utils;

import android.os.Handler;
import android.os.Message;

import com.mk.pay.utils.http.HttpJni;

/**
 * 把支付流程的状态码转成 PaymentHandler 处理的消息
 */
public class DialogUtils {
    /**
     * 数据里放 resultCode / resultString, obj 是对话框内容(PayDialogMessageVo, 可为null)。
     * 1 支付中(按钮不可用) 10005; 3 确认支付、500 无网络(切换网络) 10001; 100 用户确认 10009;
     * 200 支付成功、202 支付失败 10008; 201 流程异常、502 无网络、504 超时 10003;
     * 501 网络切换超时(重试) 10006; 其他(如 203 取消) 结束 10004
     */
    public static void sendMessage(Handler handler, int code, String text, Object obj) {
        // Several codes share one what value, and only resultCode in the data tells them apart.
        // For example, 200 and 202 both give what 10008, with resultCode 200 or 202.
        int what;
        switch (code) {
            case 1:
                what = 10005;
                break;
            case 3:
            case 500:
                what = 10001;
                break;
            case 100:
                what = 10009;
                break;
            case 200:
            case 202:
                what = 10008;
                break;
            case 201:
            case 502:
            case 504:
                what = 10003;
                break;
            case 501:
                what = 10006;
                break;
            default:
                what = 10004;
                break;
        }
        // obtainMessage takes a pooled message that already targets this handler, so sendMessage
        // below delivers it on that handler's thread.
        Message msg = handler.obtainMessage(what, obj);
        msg.getData().putInt("resultCode", code);
        msg.getData().putString("resultString", text);
        handler.sendMessage(msg);
    }

    /** 计费应答里这个订单的状态: PAID 200 成功, 其他 202 失败, 没有这个订单 201 */
    public static void sendPayResult(Handler handler, String body, String orderNo) {
        // The pattern captures the word after status= for this exact order number. A null body
        // skips the lookup and is treated like a missing order.
        String status = body == null ? null : HttpJni.RegexGetStr(body, "orderNo=" + orderNo + "&status=(\\w+)");
        if (status == null) {
            sendMessage(handler, 201, "\u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38", null);
        } else if ("PAID".equals(status)) {
            // Only the exact word PAID counts as success; any other status word is reported as
            // 202.
            sendMessage(handler, 200, "\u652f\u4ed8\u6210\u529f", null);
        } else {
            sendMessage(handler, 202, "\u652f\u4ed8\u5931\u8d25", null);
        }
    }
}
