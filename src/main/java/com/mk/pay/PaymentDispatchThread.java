/*
 * Picks a payment channel from payment.simState on a background thread and sends the first dialog
 * message for the current order. For simState 1, 2 and 3 it builds the channel object
 * (HttpPayChannel, TelecomOrder or SmsChannel) from the payment's context and handler, copies
 * payment.currentOrder into it, then checks Wi-Fi and mobile data. With neither connected it sends
 * message 500 with a dialog vo that also carries a network-change string; otherwise it sends
 * message 3 with the ordinary confirmation vo. The payment.isProcessing flag keeps a second run
 * from dispatching while one is in progress.
 */
package com.mk.pay;

import com.mk.pay.bean.PayDialogMessageVo;
import com.mk.pay.mobile.read.HttpPayChannel;
import com.mk.pay.telecom.TelecomOrder;
import com.mk.pay.unicom.SmsChannel;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.NetworkUtils;

final class PaymentDispatchThread extends Thread {
    /**
     * Shared payment state: simState, currentOrder, context, handler and the isProcessing flag are
     * read or written by run.
     */
    final Payment payment;

    /**
     * Only stores the Payment; nothing runs until start() calls run on a new thread.
     */
    PaymentDispatchThread(final Payment payment) {
        super();
        this.payment = payment;
    }

    @Override
    public final void run() {
        // Only one dispatch at a time. The flag is set here and cleared in PaymentHandler (10001,
        // 10004, 10006) or by RetryClickListener. Payment.pollMessage does not start this thread
        // for simState 0.
        if (!payment.isProcessing) {
            // The flag is set before any branch, so for a simState other than 1, 2 or 3 it stays
            // true and no message is sent until something else clears it.
            payment.isProcessing = true;

            // Go through payment channels based on card type
            if (payment.simState == 1) {
                // China Mobile reading channel
                HttpPayChannel httpPayChannel = new HttpPayChannel(payment.context, payment.handler);
                // The order must be set before the vo is built, since every vo field below reads
                // fee, productName and productDesc through httpPayChannel.order; a null
                // currentOrder would throw at the first of those reads.
                httpPayChannel.order = payment.currentOrder;
                // Both checks are needed: message 500 is chosen only when Wi-Fi and mobile data
                // are both down, so either one being connected leads to message 3.
                boolean wifiConnected = NetworkUtils.isWifiConnected(httpPayChannel.context);
                boolean mobileConnected = NetworkUtils.isMobileConnected(httpPayChannel.context);
                if (!wifiConnected && !mobileConnected) {
                    // No network: ask the user to allow the data network
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    // This no-network vo adds a change-net string that the connected vo below does
                    // not set; its other fields match the connected branch.
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(httpPayChannel.order.fee);
                    vo.setProductName(httpPayChannel.order.productName);
                    vo.setProductDesc(httpPayChannel.order.productDesc);
                    vo.setConfirmEnabled(true);
                    vo.setCancelEnabled(true);
                    vo.setNeedInput(false);
                    vo.setShowAd(false);
                    vo.setChangeNetString("\u4e3a\u4fdd\u8bc1\u652f\u4ed8\u5b89\u5168\uff0c\u8bf7\u201c\u5141\u8bb8\u201d\u4f7f\u7528\u6570\u636e\u7f51\u7edc");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u79fb\u52a8\u624b\u673a\u9605\u8bfb\u57fa\u5730\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    // The fee is divided by 100.0 and printed with two decimals, so a fee of 150
                    // shows as 1.50 and a fee of 5 shows as 0.05.
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8  "
                            + String.format("%.2f", httpPayChannel.order.fee / 100.0) + " \u5143");
                    // Only the vo carries dialog content here; the text argument is empty.
                    DialogUtils.sendMessage(httpPayChannel.handler, 500, "", vo);
                } else {
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(httpPayChannel.order.fee);
                    vo.setProductName(httpPayChannel.order.productName);
                    vo.setProductDesc(httpPayChannel.order.productDesc);
                    vo.setConfirmEnabled(true);
                    vo.setCancelEnabled(true);
                    vo.setNeedInput(false);
                    vo.setShowAd(false);
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8 "
                            + String.format("%.2f", httpPayChannel.order.fee / 100.0) + " \u5143");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u79fb\u52a8\u624b\u673a\u9605\u8bfb\u57fa\u5730\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    // Message 3 carries the ordinary confirmation vo, which has no change-net
                    // text, unlike the vo sent with message 500.
                    DialogUtils.sendMessage(httpPayChannel.handler, 3, "", vo);
                }
            } else if (payment.simState == 2) {
                // China Telecom reading channel
                TelecomOrder telecomOrder = new TelecomOrder(payment.context, payment.handler);
                // Same flow as simState 1 but with TelecomOrder. This branch never calls
                // setNeedInput or setShowAd, so those vo fields keep whatever PayDialogMessageVo
                // starts with.
                telecomOrder.order = payment.currentOrder;
                boolean wifiConnected = NetworkUtils.isWifiConnected(telecomOrder.context);
                boolean mobileConnected = NetworkUtils.isMobileConnected(telecomOrder.context);
                if (!wifiConnected && !mobileConnected) {
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(telecomOrder.order.fee);
                    vo.setProductName(telecomOrder.order.productName);
                    vo.setProductDesc(telecomOrder.order.productDesc);
                    vo.setConfirmEnabled(true);
                    vo.setCancelEnabled(true);
                    // The telecom and unicom branches use a different change-net string from the
                    // one in the simState 1 branch.
                    vo.setChangeNetString("\u652f\u4ed8\u9700\u8981\u8fde\u63a5\u7f51\u7edc\n\u8bf7\u5141\u8bb8");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u7535\u4fe1\u5929\u7ffc\u9605\u8bfb\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8  "
                            + String.format("%.2f", telecomOrder.order.fee / 100.0) + " \u5143");
                    // No method of telecomOrder is called here; only its order, context and
                    // handler fields are read.
                    DialogUtils.sendMessage(telecomOrder.handler, 500, "", vo);
                } else {
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(telecomOrder.order.fee);
                    vo.setProductName(telecomOrder.order.productName);
                    vo.setProductDesc(telecomOrder.order.productDesc);
                    vo.setConfirmEnabled(true);
                    vo.setCancelEnabled(true);
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8 "
                            + String.format("%.2f", telecomOrder.order.fee / 100.0) + " \u5143");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u7535\u4fe1\u5929\u7ffc\u9605\u8bfb\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    DialogUtils.sendMessage(telecomOrder.handler, 3, "", vo);
                }
            } else if (payment.simState == 3) {
                // China Unicom reading channel
                SmsChannel smsChannel = new SmsChannel(payment.context, payment.handler);
                // Same flow with SmsChannel; needInput is set to false, but setShowAd is not
                // called.
                smsChannel.order = payment.currentOrder;
                boolean wifiConnected = NetworkUtils.isWifiConnected(smsChannel.context);
                boolean mobileConnected = NetworkUtils.isMobileConnected(smsChannel.context);
                if (!wifiConnected && !mobileConnected) {
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(smsChannel.order.fee);
                    vo.setProductName(smsChannel.order.productName);
                    vo.setProductDesc(smsChannel.order.productDesc);
                    vo.setConfirmEnabled(true);
                    // Only this no-network branch disables the cancel button; every other vo built
                    // in this thread enables it.
                    vo.setCancelEnabled(false);
                    vo.setNeedInput(false);
                    vo.setChangeNetString("\u652f\u4ed8\u9700\u8981\u8fde\u63a5\u7f51\u7edc\n\u8bf7\u5141\u8bb8");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u8054\u901a\u6c83\u9605\u8bfb\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8  "
                            + String.format("%.2f", smsChannel.order.fee / 100.0) + " \u5143");
                    DialogUtils.sendMessage(smsChannel.handler, 500, "", vo);
                } else {
                    PayDialogMessageVo vo = new PayDialogMessageVo();
                    vo.setTitle("\u624b\u673a\u8bdd\u8d39\u652f\u4ed8");
                    vo.setFee(smsChannel.order.fee);
                    vo.setProductName(smsChannel.order.productName);
                    vo.setProductDesc(smsChannel.order.productDesc);
                    vo.setConfirmEnabled(true);
                    vo.setCancelEnabled(true);
                    vo.setNeedInput(false);
                    vo.setContent("\u60a8\u5373\u5c06\u901a\u8fc7\u8bdd\u8d39\u652f\u4ed8 "
                            + String.format("%.2f", smsChannel.order.fee / 100.0) + " \u5143");
                    vo.setProductNotice("\u672c\u652f\u4ed8\u901a\u9053\u7531\u4e2d\u56fd\u8054\u901a\u6c83\u9605\u8bfb\u63d0\u4f9b\n\u652f\u4ed8\u6210\u529f\u540e\uff0c\u5c06\u6263\u9664\u5bf9\u5e94\u91d1\u989d\u7684\u624b\u673a\u8bdd\u8d39");
                    // Message 3 is sent with the vo built just above, and this thread requests no
                    // network switch when a connection exists.
                    DialogUtils.sendMessage(smsChannel.handler, 3, "", vo);
                }
            }
        }
    }
}
