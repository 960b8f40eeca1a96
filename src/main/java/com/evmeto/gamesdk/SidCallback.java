/*
 * Passes the reply to requestSid on to AuthProxyActivity. A sid goes to loginWithSid, which itself
 * turns an empty one into -103, and a null reply becomes -103 here. Error codes and messages go
 * unchanged to finishWithResult.
 */
package com.evmeto.gamesdk;

import com.evmeto.gamesdk.model.ApiResponse;
import com.evmeto.gamesdk.model.SidResponse;
import com.evmeto.gamesdk.http.ResponseCallback;

final class SidCallback implements ResponseCallback {

    final AuthProxyActivity activity;

    SidCallback(AuthProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResponse apiResponse) {
        SidResponse response = (SidResponse) apiResponse;
        if (response == null) {
            activity.finishWithResult("-103", "sid为空");
            return;
        }
        activity.loginWithSid(response.getSid());
    }

    @Override
    public final void onError(String errCode, String msg) {
        activity.finishWithResult(errCode, msg);
    }

}
