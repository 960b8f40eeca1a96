/*
 * Retry handler for the payment dialog: clears isProcessing, then polls directly, or posts
 * pollTask when config has not loaded.
 */
package com.mk.pay;

import android.view.View;

/**
 * "Confirm" Button Click Listener
 */
final class RetryClickListener implements View.OnClickListener {
    final PaymentHandler handler;

    RetryClickListener(final PaymentHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        handler.payment.isProcessing = false;
        if (Payment.isLoadConfigSuccess) {
            handler.payment.pollMessage();
        } else {
            handler.payment.handler.post(handler.payment.pollTask);
        }
    }

}
