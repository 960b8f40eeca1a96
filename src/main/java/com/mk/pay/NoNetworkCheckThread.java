package com.mk.pay;

import com.mk.pay.mobile.read.HttpPayChannel;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.NetworkUtils;

/**
 * No Network Check Thread
 */
final class NoNetworkCheckThread extends Thread {
    final Payment payment;

    NoNetworkCheckThread(final Payment payment) {
        super();
        this.payment = payment;
    }

    @Override
    public final void run() {
        // This thread only reads isProcessing and never sets it.
        if (!payment.isProcessing) {
            // Go through payment channels based on card type
            if (payment.simState == 1) {
                // China Mobile reading channel
                HttpPayChannel httpPayChannel = new HttpPayChannel(payment.context, payment.handler);
                httpPayChannel.order = payment.currentOrder;
                boolean wifiConnected = NetworkUtils.isWifiConnected(httpPayChannel.context);
                boolean mobileConnected = NetworkUtils.isMobileConnected(httpPayChannel.context);
                // For simState 1, message 502 is sent when both networks are down. With a
                // connection (the config request failed), message 201 is sent.
                if (!wifiConnected && !mobileConnected) {
                    DialogUtils.sendMessage(httpPayChannel.handler, 502, "\u65e0\u7f51\u7edc", null);
                } else {
                    DialogUtils.sendMessage(httpPayChannel.handler, 201, "\u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38", null);
                }
            } else {
                // Every simState other than 1 sends message 201, whatever the network state.
                DialogUtils.sendMessage(payment.handler, 201, "\u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38", null);
            }
        }
    }
}
