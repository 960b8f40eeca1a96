/*
 * Starts the H5 login page for a result, with an optional account switch flag.
 */
package com.evmeto.gamesdk.h5.ui;

import android.app.Activity;

import com.evmeto.gamesdk.http.ApiClient;

import java.util.Map;

/**
 * H5登录页，结果：RESULT_OK带"code"，或RESULT_USE_APP改用客户端授权
 */
public class H5Login {

    public static final String EXTRA_SWITCH_ACCOUNT = "switch_account";
    /**
     * Lies above RESULT_FIRST_USER, so it cannot collide with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_USE_APP = Activity.RESULT_FIRST_USER + 1;

    public static void startLogin(Activity activity, boolean switchAccount) {
        // Login uses the base params, pkg and sdk_version, without any token, plus switch as "1"
        // or "0".
        Map<String, String> params = ApiClient.getInstance().params(activity);
        params.put("switch", switchAccount ? "1" : "0");
        // onActivityResult receives request code 400 with RESULT_OK and a "code" extra, or
        // RESULT_USE_APP.
        activity.startActivityForResult(H5Activity.intent(activity, "/h5/login", params, H5Activity.MODE_LOGIN), 400);
    }
}
