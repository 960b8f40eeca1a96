/*
 * Public entry point of the game SDK, kept as one lazily created instance. login and pay check
 * their inputs, register the caller's callback with CallbackDispatcher and hand off to
 * AuthProxyActivity or PayLauncher; failures found here go through the same dispatcher as codes
 * -102, -104 or -105. mContext holds the last context given to login, getSplashBitmap,
 * showExitDialog or checkSdkValid, and pay and getContext use it, so one of those must run before
 * paying. Splash, exit-dialog and validation calls delegate to PosConfig, SdkInitializer and
 * SdkValidator.
 */
package com.evmeto.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evmeto.gamesdk.util.CallbackDispatcher;
import com.evmeto.gamesdk.util.PosConfig;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkInitializer;
import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.gamesdk.util.SdkValidator;
import com.evmeto.gamesdk.util.SignUtil;
import com.evmeto.gamesdk.h5.ui.PayLauncher;
import com.evmeto.gamesdk.view.floatview.FloatViewManager;

/**
 * 斗鱼游戏SDK对外接口
 */
public class DouyuGameSdk {

    private static DouyuGameSdk instance;

    /**
     * Public and mutable; debugMode is the only setter in this class.
     */
    public static boolean DEBUG = false;
    private static final String TAG = DouyuGameSdk.class.getSimpleName();

    private PosConfig mPosConfManager;

    private Context mContext;
    /**
     * Defaults to true and is updated only by login, from the activity's orientation at that
     * moment.
     */
    private boolean isGamePortrait = true;

    private DouyuGameSdk() {
        this.mPosConfManager = new PosConfig();
    }

    /**
     * 单例获取对象
     */
    public static DouyuGameSdk getInstance() {
        // The outer test skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each creating one.
        if (instance == null) {
            synchronized (DouyuGameSdk.class) {
                if (instance == null) {
                    instance = new DouyuGameSdk();
                }
            }
        }
        return instance;
    }

    public static void debugMode(boolean debug) {
        DEBUG = debug;
    }

    /**
     * 登录
     * callback ，登录回调
     */
    public void login(Activity activity, DouyuCallback callback) {
        SdkLog.debug(TAG, "login");
        CallbackDispatcher.setLoginCallback(callback);

        // With no callback there is nowhere to report to, so this case is only logged.
        if (callback == null) {
            SdkLog.error(TAG, "login error, callback is null");
            return;
        }

        if (activity == null) {
            CallbackDispatcher.onLoginError("-102", "activity为空");
            return;
        }

        if (!SdkLog.isNetworkAvailable(activity)) {
            CallbackDispatcher.onLoginError("-104", "网络未连接");
            return;
        }
        isGamePortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        FloatViewManager.getInstance().init(activity);
        // Stored only after every check passes, so a failed login keeps the earlier context; the
        // activity starts with switchAccount false.
        mContext = activity;
        AuthProxyActivity.start(mContext, false);
    }

    /**
     * 支付
     * params  支付参数
     * callback pay的回调
     */
    public void pay(DouyuSdkParams params, DouyuCallback callback) {
        SdkLog.debug(TAG, "pay params:" + params);
        CallbackDispatcher.setPayCallback(callback);
        if (callback == null) {
            SdkLog.error(TAG, "pay error, callback is null");
            return;
        }

        // Login is judged from the stored access_token and openid; an empty one, or no context
        // yet, gives -105 before the network and params checks run.
        if (mContext == null || TextUtils.isEmpty(PrefsUtil.getString(mContext, "access_token")) || TextUtils.isEmpty(PrefsUtil.getString(mContext, "openid"))) {
            CallbackDispatcher.onPayError("-105", "没有登录");
            return;
        }

        if (!SdkLog.isNetworkAvailable(mContext)) {
            CallbackDispatcher.onPayError("-104", "网络未连接");
            return;
        }

        if (params == null) {
            CallbackDispatcher.onPayError("-102", "支付订单为空");
            return;
        }

        PayLauncher.startPay(mContext, params);
    }

    /**
     * 获取游戏闪屏
     */
    public Bitmap getSplashBitmap(Context context) {
        SdkLog.debug(TAG, "getSplashBitmap");
        if (context == null) {
            SdkLog.error(TAG, "getSplashBitmap error, context is null");
            return null;
        }

        mContext = context;
        // The bitmap is read before the position and splash configs are updated, so this call
        // returns what was stored before those updates.
        Bitmap bitmap = PosConfig.loadSplashBitmap(mContext);
        mPosConfManager.updatePosConfig(context);
        mPosConfManager.updateSplashConfig(context);
        return bitmap;
    }

    /**
     * 提供游戏退出接口
     */
    public void showExitDialog(Activity activity, DouyuCallback callback) {
        SdkLog.debug(TAG, "showExitDialog");
        if (activity == null) {
            SdkLog.error(TAG, "showExitDialog error, context is null");
            return;
        }

        mContext = activity;
        mPosConfManager.showExitDialog(activity, callback);
    }

    /**
     * 设置回调
     */
    public void setSdkCallback(DouyuCallback callback) {
        SdkLog.debug(TAG, "setSdkCallback");
        CallbackDispatcher.setSdkCallback(callback);
    }

    /**
     * 检测SDK集成是否有效
     */
    public String checkSdkValid(Activity activity) {
        mContext = activity;
        // Sets mContext and runs SdkInitializer.init before validating, so it needs no earlier SDK
        // call.
        SdkInitializer.init();
        return SdkValidator.validate(activity);
    }

    /**
     * 校验支付签名
     */
    public static String checkPaySignValid(String paysign) {
        return SignUtil.checkPaySign(paysign);
    }

    public static String getSDKVersion() {
        return "3.0.4";
    }

    /**
     * 获取当前游戏的context
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    public boolean isGamePortrait() {
        return isGamePortrait;
    }
}
