/*
 * Runs the login flow between the game and the sign-in screens. onCreate shows a non-cancelable
 * progress dialog and requests the SDK config; SdkConfigCallback stores it in sdkConfig and calls
 * requestH5Login. The H5 result, or an app authorization through ProxyHandler and
 * AuthVerifyListener, yields a code that requestLoginInfo exchanges via LoginCallback. That
 * callback may open a mobile-bind or identity screen whose results re-enter onActivityResult and
 * lead to requestSid and SidCallback. Every outcome ends in finishWithResult or loginWithSid,
 * which report through CallbackDispatcher and finish the activity.
 */
package com.evmeto.gamesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.evmeto.gamesdk.model.SdkConfig;
import com.evmeto.gamesdk.util.CallbackDispatcher;
import com.evmeto.gamesdk.util.PosConfig;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.gamesdk.h5.ui.AccountBindLauncher;
import com.evmeto.gamesdk.h5.ui.H5Login;
import com.evmeto.gamesdk.http.ApiClient;
import com.evmeto.gamesdk.view.floatview.FloatViewManager;
import com.evmeto.socialize.DYShareAPI;

public class AuthProxyActivity extends Activity {
    static final String TAG = AuthProxyActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private ProxyHandler handler;
    /**
     * Delay, in milliseconds, between the H5 screen asking for app authorization and
     * requestAppLogin running.
     */
    private int appLoginDelayMs = 1000;
    /**
     * Read from the intent in onCreate; when true, results go to notifySdkCallback instead of the
     * login callbacks.
     */
    boolean switchAccount = false;
    /**
     * Set by SdkConfigCallback; while null, no mobile or identity step is enforced and the float
     * view is hidden on login.
     */
    SdkConfig sdkConfig;

    /**
     * 启动授权
     */
    public static void start(Context context, boolean switchAccount) {
        SdkLog.debug(TAG, "starAuthProxyActivity switchAccount:" + switchAccount);
        Intent intent = new Intent(context, AuthProxyActivity.class);
        intent.putExtra(H5Login.EXTRA_SWITCH_ACCOUNT, switchAccount);
        // NEW_TASK lets any Context start the activity, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkLog.debug(TAG, "onCreate");
        handler = new ProxyHandler(this);
        SdkLog.refresh(this);

        if (getIntent() != null) {
            switchAccount = getIntent().getBooleanExtra(H5Login.EXTRA_SWITCH_ACCOUNT, false);
        }
        showLoadingDialog();
        SdkLog.debug(TAG, "requestSdkConfig");
        ApiClient.getInstance().requestSdkConfig(this, new SdkConfigCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        // A pending delayed app-login message is dropped so it cannot fire after destruction; case
        // 400 checks handler for null for the same reason.
        handler.removeMessages(ProxyHandler.MSG_REQUEST_APP_LOGIN);
        handler = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkLog.debug(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            // On success the identity rule is re-checked from the saved ident_status flag, so the
            // identity screen reopens until that flag is true; any other result cancels with -100.
            case 301:
                if (resultCode == Activity.RESULT_OK) {
                    if (sdkConfig != null && sdkConfig.isIdentRequired()) {
                        // 服务端强制实名制
                        if (!PrefsUtil.getBoolean(this, "ident_status")) {
                            // 实名认证未完成 跳转实名认证
                            AccountBindLauncher.startIdentVerify(this, null);
                        } else {
                            requestSidLogin();
                        }
                    } else {
                        // 不强制实名制
                        requestSidLogin();
                    }
                } else {
                    // 用户取消登录
                    finishWithResult("-100", "授权登录取消");
                }
                break;

            // Same pattern for the mobile rule, using the saved mobile_status flag.
            case 302:
                if (resultCode == Activity.RESULT_OK) {
                    if (sdkConfig != null && sdkConfig.isMobileRequired()) {
                        if (!PrefsUtil.getBoolean(this, "mobile_status")) {
                            AccountBindLauncher.startMobileBind(this, null);
                        } else {
                            requestSidLogin();
                        }
                    } else {
                        requestSidLogin();
                    }
                } else {
                    finishWithResult("-100", "授权登录取消");
                }
                break;

            // Result of the H5 login screen; cookies are flushed first, via CookieManager.flush on
            // Lollipop and later, CookieSyncManager below it.
            case 400:
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().flush();
                    } else {
                        CookieSyncManager.getInstance().sync();
                    }
                    if (data != null && !TextUtils.isEmpty(data.getStringExtra("code"))) {
                        requestLoginInfo(data.getStringExtra("code"));
                    } else {
                        finishWithResult("-103", "授权登录失败");
                    }
                } else if (resultCode == H5Login.RESULT_USE_APP) {
                    if (SdkLog.isAppInstalled(this, "air.tv.douyu.android", 10249000)) {
                        // 斗鱼客户端已安装，改用客户端授权
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(ProxyHandler.MSG_REQUEST_APP_LOGIN, appLoginDelayMs);
                        }
                    } else {
                        // 斗鱼客户端未安装或版本过低
                        Toast.makeText(this, "请下载安装最新斗鱼客户端", Toast.LENGTH_LONG).show();
                        finishWithResult("-103", "授权登录失败");
                        SdkLog.downloadClient(this);
                    }
                } else {
                    // 授权取消
                    finishWithResult("-100", "授权登录取消");
                }
                break;
            default:
                DYShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    final void requestLoginInfo(String code) {
        SdkLog.debug(TAG, "requestLoginInfo");
        // The dialog is shown again here and is later dismissed by loginWithSid or
        // finishWithResult.
        showLoadingDialog();
        ApiClient.getInstance().requestLoginInfo(this, code, new LoginCallback(this));
    }

    private void requestSidLogin() {
        ApiClient.getInstance().requestSid(this, new SidCallback(this));
    }

    private void showLoadingDialog() {
        // A new dialog is made only when none is showing, so repeated calls do not stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("授权中。。。");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    final void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Failure exit: in switch-account mode the float view is hidden and the code goes to the SDK
     * callback, otherwise to the login error callback; the activity finishes in both cases.
     */
    void finishWithResult(String resultCode, String resultMsg) {
        SdkLog.refresh(this);
        dismissLoadingDialog();
        if (switchAccount) {
            SdkLog.refresh(this);
            FloatViewManager.getInstance().hide();
            CallbackDispatcher.notifySdkCallback(resultCode, resultMsg);
        } else {
            CallbackDispatcher.onLoginError(resultCode, resultMsg);
        }
        finish();
    }

    void requestH5Login() {
        SdkLog.debug(TAG, "requestH5Login");
        H5Login.startLogin(this, switchAccount);
    }

    void requestAppLogin() {
        SdkLog.debug(TAG, "requestAppLogin");
        DYShareAPI.get(this).doOAuthVerify(this, new AuthVerifyListener(this));
    }

    /**
     * 拿到sid后完成登录
     */
    void loginWithSid(String sid) {
        // Success exit: an empty sid becomes -103. Otherwise the float view is shown only when the
        // config enables it with a non-empty value, and the sid is delivered as code -107 to the
        // SDK callback in switch-account mode, or as a sid parameter to the login callback.
        if (TextUtils.isEmpty(sid)) {
            finishWithResult("-103", "sid为空");
        } else {
            if (sdkConfig != null && sdkConfig.isFloatViewEnabled()
                    && !TextUtils.isEmpty(sdkConfig.getFloatViewConfig())) {
                FloatViewManager.getInstance().show(sdkConfig.getFloatViewConfig());
                PosConfig.updatePosConfig(this);
            } else {
                FloatViewManager.getInstance().hide();
            }
            ApiClient.getInstance().onLogin(this);
            dismissLoadingDialog();
            if (switchAccount) {
                CallbackDispatcher.notifySdkCallback("-107", sid);
            } else {
                CallbackDispatcher.onLoginSuccess(new DouyuSdkParams().put("sid", sid));
            }
            finish();
        }
    }
}
