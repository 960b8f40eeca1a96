/*
 * Worker thread that performs one payment after confirmation. It sets isVerifying, sends the
 * current dialog message as message 1 with "paying" content, and arms the 30-second timeoutTask.
 * It then calls the operator channel for simState, which blocks on its HTTP request and posts the
 * result to the handler, and finally removes the timeout.
 */
package com.mk.pay;

import com.mk.pay.bean.PayDialogMessageVo;
import com.mk.pay.mobile.read.HttpPayChannel;
import com.mk.pay.telecom.TelecomOrder;
import com.mk.pay.unicom.SmsChannel;
import com.mk.pay.utils.DialogUtils;

/**
 * 用户确认后按卡类型走运营商计费, 结果由通道发给 PaymentHandler
 */
final class SdkPayThread extends Thread {
    final Payment payment;

    SdkPayThread(final Payment payment) {
        super();
        this.payment = payment;
    }

    @Override
    public final void run() {
        payment.isVerifying = true;
        PayDialogMessageVo vo = payment.currentMessage;
        // With no current dialog message, no progress update is sent, but payment still goes
        // ahead.
        if (vo != null) {
            // 支付中: 对话框按钮不可用
            vo.setContent("\u6b63\u5728\u652f\u4ed8\uff0c\u8bf7\u7a0d\u5019");
            DialogUtils.sendMessage(payment.handler, 1, "", vo);
        }
        payment.handler.postDelayed(payment.timeoutTask, 30000L);
        // simState 0 matches no branch, so no channel runs and the timeout is removed at once
        // without a result from this thread.
        if (payment.simState == 1) {
            HttpPayChannel channel = new HttpPayChannel(payment.context, payment.handler);
            channel.order = payment.currentOrder;
            channel.pay();
        } else if (payment.simState == 2) {
            TelecomOrder channel = new TelecomOrder(payment.context, payment.handler);
            channel.order = payment.currentOrder;
            channel.pay();
        } else if (payment.simState == 3) {
            SmsChannel channel = new SmsChannel(payment.context, payment.handler);
            channel.order = payment.currentOrder;
            channel.pay();
        }
        // If the channel returns within 30 s, the pending 504 is cancelled; otherwise 504 has
        // already been sent before the channel's own result.
        payment.handler.removeCallbacks(payment.timeoutTask);
    }
}
