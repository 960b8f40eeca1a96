/*
 * Handles the payment flow's messages on the thread of its Looper, turning each into UI and state
 * changes on the shared Payment. A message's data bundle may carry resultCode and resultString,
 * which the result cases pass on; the obj cases expect a PayDialogMessageVo. Case 10001, case
 * 10004, and case 10006 when openDialogFlag is not "true" clear payment.isProcessing so that
 * another dispatch can run.
 */
package com.mk.pay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.mk.pay.bean.PayDialogMessageVo;
import com.mk.pay.utils.NetworkUtils;

/**
 * PaySDK Interaction Handler
 */
final class PaymentHandler extends Handler {
    final Payment payment;

    PaymentHandler(final Payment payment) {
        this.payment = payment;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Payment result callback resultCode and resultString
        int resultCode = 0;
        // Android's Message.getData creates an empty bundle when none is set, so absent keys leave
        // resultCode at 0 and resultString null.
        String resultString = "";
        if (msg.getData() != null) {
            resultCode = msg.getData().getInt("resultCode");
            resultString = msg.getData().getString("resultString");
        }
        switch (msg.what) {
            case 10001:
                payment.isVerifying = false;
                if (msg.obj != null) {
                    PayDialogMessageVo msgVo = (PayDialogMessageVo) msg.obj;
                    // With openDialogFlag "true", the vo is shown with a network-switch button
                    // handler. Otherwise it is kept in currentMessage, and the countdown and a
                    // loading dialog start without asking the user.
                    if (payment.openDialogFlag.equals("true")) {
                        // Set dialog button listener
                        payment.showPayDialog(msgVo, new NetworkSwitchClickListener(this, msgVo));
                    } else {
                        // Display operation in progress interface
                        payment.currentMessage = msgVo;
                        payment.handler.postDelayed(payment.countdownTask, 1000L);
                        payment.showLoadingDialog("\u6b63\u5728\u7b49\u5f85\u7f51\u7edc\u5207\u6362");
                    }
                }
                // The flag is cleared on both paths, even when obj is null, so a later dispatch is
                // not blocked.
                payment.isProcessing = false;
                break;
            case 10003:
                payment.showResultDialog(resultCode, resultString);
                break;
            case 10004:
                // Payment processing completed or failed, report resultCode to the listener
                if (payment.resultDialog != null) {
                    payment.resultDialog.dismiss();
                }
                if (payment.listener != null) {
                    payment.listener.onCompleted(resultCode, resultString);
                }
                // Drops any pending timeoutTask so it cannot run after the result is reported.
                payment.handler.removeCallbacks(payment.timeoutTask);

                payment.isProcessing = false;
                NetworkUtils.restoreNetwork(payment.context);
                break;
            case 10005:
            	if (payment.openDialogFlag.equals("true")) {
            		if (msg.obj != null) {
            			PayDialogMessageVo msgVo = (PayDialogMessageVo) msg.obj;
            			// Both flags are cleared on the passed vo, so it is shown with both
            			// buttons disabled.
            			msgVo.setConfirmEnabled(false);
            			msgVo.setCancelEnabled(false);
            			payment.showPayDialog(msgVo, null);
            		}
            	}
            	break;
            case 10006:
                if (msg.obj != null) {
                    PayDialogMessageVo msgVo = (PayDialogMessageVo) msg.obj;
                    msgVo.setConfirmEnabled(true);
                    msgVo.setCancelEnabled(true);
                    if (payment.openDialogFlag.equals("true")) {
                        // Set dialog button listener
                        payment.showPayDialog(msgVo, new RetryClickListener(this));
                    } else {
                        // The flag must be cleared before pollMessage; otherwise a
                        // PaymentDispatchThread run would see isProcessing true and do nothing.
                        payment.isProcessing = false;
                        payment.currentMessage = msgVo;
                        payment.pollMessage();
                    }
                }
                break;
            case 10007:
                payment.phoneInput.setVisibility(View.VISIBLE);
                break;
            case 10008:
                payment.showPayResult(resultCode, resultString);
                break;
            case 10009:
            	Log.i("PaySdk","PayMessage.PAY_RESULT");
                new SdkPayThread(payment).start();
                break;
            default:
                break;
        }
    }
}
