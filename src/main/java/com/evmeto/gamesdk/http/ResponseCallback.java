/*
 * Callback for ApiClient requests, always posted to the main thread.
 */
package com.evmeto.gamesdk.http;

import com.evmeto.gamesdk.model.ApiResponse;

/**
 * 接口回调，在主线程执行
 */
public interface ResponseCallback {

    void onSuccess(ApiResponse response);

    void onError(String errCode, String msg);
}
