package com.mk.pay;

/**
 * 话费支付结果回调
 */
public interface PaymentListener {
    /**
     * code: 200 支付成功, 202 支付失败(计费未成功), 203 用户取消, 201 支付流程异常, 502 无网络, 504 超时
     */
    void onCompleted(int code, String msg);
}
