/*
 * Handles the network-switch button on the payment dialog. It starts listening for connectivity
 * changes and asks for the mobile data network. It then puts waiting text on the same dialog data,
 * starts the countdown one second later and shows the dialog again with no click listener.
 */
package com.mk.pay;

import android.content.IntentFilter;
import android.view.View;

import com.mk.pay.bean.PayDialogMessageVo;
import com.mk.pay.utils.NetworkUtils;

/**
 * "Network Switch" Button Click Listener
 */
final class NetworkSwitchClickListener implements View.OnClickListener {
    /**
     * Gives access to the shared Payment, whose context, receiver, handler and countdown task
     * onClick uses.
     */
    final PaymentHandler handler;
    private final PayDialogMessageVo dialogVo;

    NetworkSwitchClickListener(final PaymentHandler handler, final PayDialogMessageVo dialogVo) {
        this.handler = handler;
        this.dialogVo = dialogVo;
    }

    @Override
    public final void onClick(final View view) {
        // Register for Network Switch Monitoring Broadcast
        IntentFilter mChangeNetFilter = new IntentFilter();
        mChangeNetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registering before the switch request lets payment.mChangeNetReceiver receive the
        // connectivity change that the switch produces.
        handler.payment.context.registerReceiver(handler.payment.mChangeNetReceiver, mChangeNetFilter);

        NetworkUtils.switchToMobileNetwork(handler.payment.context);
        dialogVo.setConfirmButtonString("\u6b63\u5728\u7b49\u5f85\u7f51\u7edc\u5207\u6362 ");
        dialogVo.setChangeNetString("\u4e3a\u4fdd\u8bc1\u652f\u4ed8\u5b89\u5168\uff0c\u8bf7\u201c\u5141\u8bb8\u201d\u4f7f\u7528\u6570\u636e\u7f51\u7edc");
        dialogVo.setConfirmEnabled(true);
        dialogVo.setCancelEnabled(true);

        // Set progress bar and countdown
        handler.payment.handler.postDelayed(handler.payment.countdownTask, 1000L);

        // Show the updated dialog after clicking button
        handler.payment.showPayDialog(dialogVo, null);
    }
}
