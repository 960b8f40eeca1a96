/*
 * Handles the reply to requestLoginInfo. It saves the access token, open id and the mobile and
 * identity flags, then applies the config's rules in a fixed order. A missing required mobile
 * binding opens the bind screen; otherwise a missing required identity check opens that screen;
 * otherwise the reply's sid completes login. Those screens end in
 * AuthProxyActivity.onActivityResult, which reads the flags saved here. A null reply gives -103,
 * and errors pass through unchanged.
 */
package com.evmeto.gamesdk;

import com.evmeto.gamesdk.model.ApiResponse;
import com.evmeto.gamesdk.model.LoginResponse;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.gamesdk.h5.ui.AccountBindLauncher;
import com.evmeto.gamesdk.http.ResponseCallback;

final class LoginCallback implements ResponseCallback {
    
    final AuthProxyActivity activity;
    
    LoginCallback(AuthProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResponse apiResponse) {
        LoginResponse response = (LoginResponse) apiResponse;
        if (response == null) {
            activity.finishWithResult("-103", "授权登录失败");
            return;
        }

        SdkLog.saveLoginInfo(activity, response.getAccessToken(), response.getOpenId());
        PrefsUtil.putBoolean(activity, "mobile_status", response.isMobileBound());
        PrefsUtil.putBoolean(activity, "ident_status", response.isIdentVerified());

        // 手机和身份认证强规则在这里判断
        if (activity.sdkConfig != null && activity.sdkConfig.isMobileRequired() && !response.isMobileBound()) {
            // 要求绑定手机但用户未绑定，跳转手机绑定
            AccountBindLauncher.startMobileBind(activity, null);
        }else if(activity.sdkConfig != null && activity.sdkConfig.isIdentRequired() && !response.isIdentVerified()) {
            // 要求身份认证但用户未认证，跳转身份认证
            AccountBindLauncher.startIdentVerify(activity, null);
        } else {
            // 手机或者身份认证无要求  或者 用户都已经手机和身份认证
            activity.loginWithSid(response.getSid());
        }
    }

    @Override
    public final void onError(String errCode, String msg) {
        activity.finishWithResult(errCode, msg);
    }
}
