/*
 * Groups logging, the stored login pair, an installed-version check, network state and the client
 * download page. The login pair is stored through PrefsUtil under the keys access_token and
 * openid, and refresh clears it by writing empty strings.
 */
package com.evmeto.gamesdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.evmeto.gamesdk.DouyuGameSdk;
import com.evmeto.gamesdk.http.ApiClient;

/**
 * 日志与设备、登录状态工具
 */
public class SdkLog {

    public static void debug(String tag, String msg) {
        // Debug output depends on the SDK's DEBUG flag, while error always logs.
        if (DouyuGameSdk.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 重置本地登录状态：新的授权开始或授权失败后，旧的access_token/openid不再可用
     */
    public static void refresh(Context context) {
        // Writing empty strings instead of removing the keys gives the same result for readers,
        // because PrefsUtil.getString returns "" for absent keys.
        saveLoginInfo(context, "", "");
    }

    public static void saveLoginInfo(Context context, String accessToken, String openId) {
        PrefsUtil.putString(context, "access_token", accessToken);
        PrefsUtil.putString(context, "openid", openId);
    }

    public static boolean isAppInstalled(Context context, String pkg, int minVersionCode) {
        try {
            // Counts as installed only if the package exists and its versionCode is at least
            // minVersionCode; for example installed 120 with minimum 100 gives true, and a missing
            // package gives false.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode >= minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开客户端下载页
     */
    public static void downloadClient(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.HOST + "/download"));
        // NEW_TASK lets a context that is not an Activity start the view intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
