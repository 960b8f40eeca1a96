/*
 * Holds one callback each for login, pay and SDK notices in static fields, and each dispatch logs
 * the event and forwards it to the current callback. Nothing is queued: an event raised while its
 * callback is null is only logged. Setting a callback replaces the previous one and null clears
 * it. H5Activity and the game-facing code both report through here.
 */
package com.evmeto.gamesdk.util;

import com.evmeto.gamesdk.DouyuCallback;
import com.evmeto.gamesdk.DouyuSdkParams;

/**
 * 保存游戏设置的回调，并分发登录、支付和SDK通知结果
 */
public class CallbackDispatcher {

    /**
     * Shared across the process; all dispatchers read them when an event happens.
     */
    private static DouyuCallback loginCallback;
    private static DouyuCallback payCallback;
    private static DouyuCallback sdkCallback;

    public static void setLoginCallback(DouyuCallback callback) {
        loginCallback = callback;
    }

    public static void setPayCallback(DouyuCallback callback) {
        payCallback = callback;
    }

    public static void setSdkCallback(DouyuCallback callback) {
        sdkCallback = callback;
    }

    public static void onLoginSuccess(DouyuSdkParams params) {
        SdkLog.debug("CallbackDispatcher", "onLoginSuccess " + params);
        // Checked on every call because the game may not have registered a callback yet.
        if (loginCallback != null) {
            loginCallback.onSuccess(params);
        }
    }

    public static void onLoginError(String code, String msg) {
        SdkLog.debug("CallbackDispatcher", "onLoginError " + code + " " + msg);
        if (loginCallback != null) {
            loginCallback.onError(code, msg);
        }
    }

    public static void onPaySuccess(DouyuSdkParams params) {
        SdkLog.debug("CallbackDispatcher", "onPaySuccess " + params);
        if (payCallback != null) {
            payCallback.onSuccess(params);
        }
    }

    /**
     * Also used for user cancellation, with code "-100", from the pay page.
     */
    public static void onPayError(String code, String msg) {
        SdkLog.debug("CallbackDispatcher", "onPayError " + code + " " + msg);
        if (payCallback != null) {
            payCallback.onError(code, msg);
        }
    }

    /**
     * SDK主动通知游戏（如切换账号-107），走onError
     */
    public static void notifySdkCallback(String code, String msg) {
        // Notices go out through onError even when they are not failures, so the game must read
        // the code.
        SdkLog.debug("CallbackDispatcher", "notifySdkCallback " + code + " " + msg);
        if (sdkCallback != null) {
            sdkCallback.onError(code, msg);
        }
    }
}
