/*
 * Receives the outcome of the app authorization started by AuthProxyActivity.requestAppLogin and
 * routes it back to that activity. A success map with a code key continues to requestLoginInfo. A
 * success without one, or any error, ends with -103, and a cancel ends with -100; onStart and
 * onComplete do nothing.
 */
package com.evmeto.gamesdk;

import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.socialize.DYAuthListener;

import java.util.Map;

final class AuthVerifyListener implements DYAuthListener {
	final AuthProxyActivity activity;
	
	AuthVerifyListener(AuthProxyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStart() {}

	@Override
	public final void onComplete() {}

	@Override
	public final void onSuccess(Map data) {
		SdkLog.debug(AuthProxyActivity.TAG, "doOAuthVerify onSuccess");
		if (data != null && data.containsKey("code")) {
			// 授权成功 根据code获取用户信息
			activity.requestLoginInfo((String) data.get("code"));
		} else {
			// 授权失败
			activity.finishWithResult("-103", "授权登录失败");
		}
	}

	@Override
	public final void onError(String errCode, String msg) {
		SdkLog.error(AuthProxyActivity.TAG, "doOAuthVerify onError errorCode:" + errCode + " msg:" + msg);
		// 授权失败
		activity.finishWithResult("-103", msg);
	}

	@Override
	public final void onCancel() {
		// 授权中取消
		activity.finishWithResult("-100", "授权登录取消");
	}

}
