/*
 * Opens the H5 pay page; the outcome is not an activity result but goes to the pay callback.
 */
package com.evmeto.gamesdk.h5.ui;

import android.content.Context;
import android.content.Intent;

import com.evmeto.gamesdk.DouyuSdkParams;
import com.evmeto.gamesdk.http.ApiClient;

import java.util.Map;

/**
 * H5支付页，结果经服务端确认后交给支付回调
 */
public class PayLauncher {

    public static void startPay(Context context, DouyuSdkParams params) {
        Map<String, String> query = ApiClient.getInstance().tokenParams(context);
        // The game's params are added after the token params, so a game key named access_token or
        // openid replaces the stored one.
        query.putAll(params.getParams());
        Intent intent = H5Activity.intent(context, "/h5/pay", query, H5Activity.MODE_PAY);
        // Needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
