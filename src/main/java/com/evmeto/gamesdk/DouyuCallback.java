/*
 * Receives SDK results: key-value params on success, string code and message on error.
 */
package com.evmeto.gamesdk;

/**
 * SDK结果回调
 */
public interface DouyuCallback {

    void onSuccess(DouyuSdkParams params);

    void onError(String code, String msg);
}
