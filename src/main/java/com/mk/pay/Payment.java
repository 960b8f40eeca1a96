/*
 * Runs a carrier phone-bill payment for one PayOrder and ends by sending handler message 10004
 * carrying the result code and text. pay derives simState from the SIM operator code and loads the
 * channel config on a worker thread when it is not yet loaded in this process. pollMessage then
 * starts PaymentDispatchThread, or NoNetworkCheckThread if there is no config or no known
 * operator. Background threads and channels report only through handler messages. countdownTask
 * and mChangeNetReceiver wait for a network and restart the flow. The constructor builds views, so
 * it must run on the main thread.
 */
package com.mk.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mk.pay.bean.PayDialogMessageVo;
import com.mk.pay.bean.PayOrder;
import com.mk.pay.utils.DialogUtils;
import com.mk.pay.utils.NetworkUtils;
import com.mk.pay.utils.http.HttpJni;

/**
 * 话费支付入口. 卡类型 simState: 1 移动, 2 电信, 3 联通 (由SIM运营商得出, 其他为0).
 * pay() 先加载通道配置(pollTask, 需要网络), 之后 pollMessage() 派发确认框(PaymentDispatchThread);
 * 配置没加载成功或卡类型为0时只做无网络检查(NoNetworkCheckThread).
 * openDialogFlag "true": 弹框由用户确认/切换网络/重试; 否则只显示加载框, 网络可用即支付.
 */
public class Payment {
    private static final String CONFIG_URL = "http://carrier.example/carrier/config";
    /**
     * countdownTask reposts itself every second, so this allows about 30 checks before the retry
     * prompt.
     */
    private static final int WAIT_SECONDS = 30;// 等待网络切换的秒数
    /**
     * Static, so once any Payment loads the config, later payments in the same process skip the
     * fetch; a later failed fetch sets it back to false.
     */
    static boolean isLoadConfigSuccess = false;

    final Context context;
    final PaymentHandler handler;
    PaymentListener listener;
    PayOrder currentOrder;
    PayDialogMessageVo currentMessage;
    /**
     * 0 sends pollMessage to the no-network check and matches no channel in SdkPayThread.
     */
    int simState;
    boolean isProcessing;
    boolean isVerifying;
    /**
     * Stored as the text "true" or "false" and compared with equals.
     */
    String openDialogFlag;
    Dialog payDialog;
    ProgressDialog loadingDialog;
    AlertDialog resultDialog;
    EditText phoneInput;
    TextView contentView, productView, changeNetView, noticeView;
    Button confirmButton, cancelButton;
    /**
     * Counts countdown ticks without a network; stopWaiting resets it to 0.
     */
    private int waited;

    /** openDialog: true 弹出确认框, false 只显示加载框; 须在主线程创建 */
    public Payment(Context context, boolean openDialog) {
        this.context = context;
        this.handler = new PaymentHandler(this);
        this.openDialogFlag = String.valueOf(openDialog);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        contentView = new TextView(context);
        productView = new TextView(context);
        changeNetView = new TextView(context);
        phoneInput = new EditText(context);
        noticeView = new TextView(context);
        confirmButton = new Button(context);
        cancelButton = new Button(context);
        box.addView(contentView);
        box.addView(productView);
        box.addView(changeNetView);
        box.addView(phoneInput);
        box.addView(noticeView);
        box.addView(confirmButton);
        box.addView(cancelButton);
        phoneInput.setHint("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
        phoneInput.setVisibility(View.GONE);
        cancelButton.setText("\u53d6\u6d88");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog, stops any network wait, and reports 203 through the same
                // 10004 path as every other result.
                payDialog.dismiss();
                stopWaiting();
                complete(203, "\u53d6\u6d88\u652f\u4ed8");
            }
        });
        payDialog = new Dialog(context);
        payDialog.setContentView(box);
        // The dialog cannot be closed with back, so it ends only through its buttons or a result.
        payDialog.setCancelable(false);
    }

    /** 用话费付这笔订单, 结果回调 listener.onCompleted(code, msg) */
    public void pay(PayOrder order, PaymentListener listener) {
        currentOrder = order;
        this.listener = listener;
        // String.valueOf turns a null operator into the text "null", which matches no pattern and
        // gives simState 0.
        String op = String.valueOf(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());
        // For example "46002" matches here and gives 1, "46003" gives 2, "46001" gives 3, and
        // anything else, such as an empty operator, gives 0.
        if (op.matches("4600[0247]|46008")) {
            simState = 1;
        } else if (op.matches("4600[35]|46011")) {
            simState = 2;
        } else if (op.matches("4600[169]")) {
            simState = 3;
        } else {
            simState = 0;
        }
        // With config already loaded, pollMessage runs on the caller's thread; otherwise it runs
        // later on the worker thread that pollTask starts.
        if (isLoadConfigSuccess) {
            pollMessage();
        } else {
            handler.post(pollTask);
        }
    }

    void pollMessage() {
        // Both conditions are needed: a missing config or an unknown operator both fall through to
        // the no-network check.
        if (isLoadConfigSuccess && simState != 0) {
            new PaymentDispatchThread(this).start();
        } else {
            new NoNetworkCheckThread(this).start();
        }
    }

    /** 有网络时向服务器加载本卡的通道配置, 然后派发 */
    final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    // Without Wi-Fi or mobile data the fetch is skipped and the flag stays as it
                    // was, so pollMessage usually takes the no-network branch.
                    if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isMobileConnected(context)) {
                        HttpJni http = HttpJni.getInstance(context);
                        // Locking the shared HttpJni instance keeps this request paired with its
                        // getResponseBody; the channels lock the same instance.
                        synchronized (http) {
                            http.GetHttpClient(CONFIG_URL + "?sim=" + simState);
                            String body = http.getResponseBody();
                            // The body must start by echoing this card type; for example simState
                            // 2 needs "sim=2&channel=..." and a null or other body gives false.
                            isLoadConfigSuccess = body != null && body.startsWith("sim=" + simState + "&channel=");
                        }
                    }
                    // Runs whether or not the fetch happened, so the flow always continues to a
                    // dispatch thread.
                    pollMessage();
                }
            }.start();
        }
    };

    /** 每秒查网络: 连上后弹框模式重新派发确认框, 加载模式直接支付; 超时则提示重试(501) */
    final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Once connected, dialog mode dispatches again, while loading mode sends 100, the same
            // message the confirm button sends, so payment goes ahead without a tap.
            if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isMobileConnected(context)) {
                stopWaiting();
                if (openDialogFlag.equals("true")) {
                    pollMessage();
                } else {
                    DialogUtils.sendMessage(handler, 100, "", currentMessage);
                }
            } else if (++waited < WAIT_SECONDS) {
                handler.postDelayed(this, 1000L);
            } else {
                stopWaiting();
                // Writes the retry texts into the shared current message before sending 501, so
                // the next dialog shows them with a retry button.
                currentMessage.setChangeNetString("\u7f51\u7edc\u5207\u6362\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                currentMessage.setConfirmButtonString("\u91cd\u8bd5");
                DialogUtils.sendMessage(handler, 501, "", currentMessage);
            }
        }
    };

    /** 计费没有应答 */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The 504 message carries no dialog message; SdkPayThread posts this 30 s after
            // starting a channel and removes it when the channel returns.
            DialogUtils.sendMessage(handler, 504, "\u652f\u4ed8\u8d85\u65f6", null);
        }
    };

    /** 切换网络后连上了: 停止等待, 重新派发 */
    final BroadcastReceiver mChangeNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A fresh connectivity check filters each broadcast; stopWaiting unregisters the
            // receiver, so only the first connected event restarts the flow.
            if (NetworkUtils.isWifiConnected(context) || NetworkUtils.isMobileConnected(context)) {
                stopWaiting();
                pollMessage();
            }
        }
    };

    private final View.OnClickListener payClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends 100 with the current message; loading mode's countdown sends the same message.
            DialogUtils.sendMessage(handler, 100, "", currentMessage);
        }
    };

    private void stopWaiting() {
        waited = 0;
        // The timer and the receiver are both stopped so that neither restarts the flow after a
        // cancel, result or reconnect.
        handler.removeCallbacks(countdownTask);
        try {
            context.unregisterReceiver(mChangeNetReceiver);
        } catch (IllegalArgumentException e) {
            // 没有点过切换网络, 未注册
        }
    }

    /** 结束支付: PaymentHandler 10004 回调 listener */
    private void complete(int code, String text) {
        // Results go through the handler, so onCompleted runs on the handler's thread instead of
        // the caller's.
        Message msg = handler.obtainMessage(10004);
        msg.getData().putInt("resultCode", code);
        msg.getData().putString("resultString", text);
        handler.sendMessage(msg);
    }

    /**
     * 有切换网络提示时确认键交给 listener (切换网络/重试, null 为等待中), 否则确认键就是支付
     */
    void showPayDialog(PayDialogMessageVo vo, View.OnClickListener listener) {
        // The same object is shared with SdkPayThread and countdownTask, which change its texts
        // before sending it again.
        currentMessage = vo;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        payDialog.setTitle(vo.getTitle());
        contentView.setText(vo.getContent());
        productView.setText(vo.getProductName() + " " + vo.getProductDesc());
        noticeView.setText(vo.getProductNotice());
        changeNetView.setText(vo.getChangeNetString());
        // A null hint hides the network-switch line.
        changeNetView.setVisibility(vo.getChangeNetString() == null ? View.GONE : View.VISIBLE);
        // Label priority is the explicit button text, then the allow label while a network switch
        // is pending, then the confirm-payment label.
        if (vo.getConfirmButtonString() != null) {
            confirmButton.setText(vo.getConfirmButtonString());
        } else if (vo.getChangeNetString() != null) {
            confirmButton.setText("\u5141\u8bb8");
        } else {
            confirmButton.setText("\u786e\u8ba4\u652f\u4ed8");
        }
        // While a switch is pending the click goes to the given listener, which may be null while
        // waiting, so the click does nothing; otherwise payClick starts payment.
        confirmButton.setOnClickListener(vo.getChangeNetString() != null ? listener : payClick);
        confirmButton.setEnabled(vo.isConfirmEnabled());
        cancelButton.setEnabled(vo.isCancelEnabled());
        payDialog.show();
    }

    void showLoadingDialog(String text) {
        // Created once and reused; cancelling it with back stops any wait and reports 203, like
        // the cancel button.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    stopWaiting();
                    complete(203, "\u53d6\u6d88\u652f\u4ed8");
                }
            });
        }
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    void showResultDialog(final int code, final String text) {
        // Both other dialogs are closed so only the result dialog remains.
        payDialog.dismiss();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        resultDialog = new AlertDialog.Builder(context).setTitle("\u652f\u4ed8\u7ed3\u679c").setMessage(text)
                .setCancelable(false).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // The result reaches the listener only after the user taps the button.
                        complete(code, text);
                    }
                }).show();
    }

    /** 计费结果: 弹框模式显示结果框, 加载模式提示后直接结束 */
    void showPayResult(int code, String text) {
        if (openDialogFlag.equals("true")) {
            showResultDialog(code, text);
        } else {
            // Loading mode shows a toast and reports at once, without a user tap.
            loadingDialog.dismiss();
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            complete(code, text);
        }
    }
}
