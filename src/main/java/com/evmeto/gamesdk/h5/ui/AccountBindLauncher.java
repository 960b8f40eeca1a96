/*
 * Opens the H5 page for mobile binding or for identity verification for a result. Each page passes
 * its status key as the H5Activity mode, which sends the page's result to the bind branch that
 * stores status under that key.
 */
package com.evmeto.gamesdk.h5.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evmeto.gamesdk.http.ApiClient;

/**
 * 手机绑定（302，写mobile_status）和实名认证（301，写ident_status）页
 */
public class AccountBindLauncher {

    public static void startMobileBind(Activity activity, Bundle extras) {
        start(activity, "/h5/bind/mobile", "mobile_status", 302, extras);
    }

    public static void startIdentVerify(Activity activity, Bundle extras) {
        start(activity, "/h5/bind/ident", "ident_status", 301, extras);
    }

    private static void start(Activity activity, String path, String statusKey, int requestCode, Bundle extras) {
        // Token params give the page access_token and openid from preferences, and the path plus
        // params become the page url.
        Intent intent = H5Activity.intent(activity, path, ApiClient.getInstance().tokenParams(activity), statusKey);
        // Extras are added after the url and mode, so an extra named "url" or "mode" replaces
        // them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The caller's onActivityResult gets request code 302 or 301 with RESULT_OK once the page
        // reaches the callback.
        activity.startActivityForResult(intent, requestCode);
    }
}
