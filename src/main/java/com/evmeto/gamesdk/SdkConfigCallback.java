/*
 * Stores the SDK config on AuthProxyActivity and moves on to the H5 login whatever the outcome. On
 * error, or a null success, sdkConfig is null and h5_task_entry is saved as an empty string. The
 * later mobile and identity checks each test for a null config, so they are then skipped.
 */
package com.evmeto.gamesdk;

import com.evmeto.gamesdk.model.ApiResponse;
import com.evmeto.gamesdk.model.SdkConfig;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.gamesdk.http.ResponseCallback;

final class SdkConfigCallback implements ResponseCallback {

    final AuthProxyActivity activity;

    SdkConfigCallback(AuthProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResponse apiResponse) {
        SdkConfig sdkConfig = (SdkConfig) apiResponse;
        SdkLog.debug(AuthProxyActivity.TAG, "requestSdkConfig " + sdkConfig);
        activity.sdkConfig = sdkConfig;

        PrefsUtil.putString(activity, "h5_task_entry", sdkConfig != null ? sdkConfig.getH5TaskEntry() : "");

        activity.requestH5Login();
    }

    @Override
    public final void onError(String errCode, String msg) {
        SdkLog.error(AuthProxyActivity.TAG, "requestSdkConfig onError code:" + errCode + " msg:" + msg);
        activity.sdkConfig = null;

        PrefsUtil.putString(activity, "h5_task_entry", "");

        activity.requestH5Login();
    }
}
