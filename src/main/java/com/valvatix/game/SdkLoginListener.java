/*
 * Callbacks from ThirdLoginStart that drive DouyuGameSdk. Init checks the SDK setup, login
 * exchanges the SDK's sid for a game token, logout clears stored login data and hides the floating
 * view, and exit shows the SDK's exit dialog. Each context is cast to Activity, so callers must
 * pass an activity.
 */
package com.valvatix.game;

import android.app.Activity;
import android.content.Context;

import com.brasalia.login.ThirdLoginStart;
import com.brasalia.pay.PayListener;
import com.brasalia.pay.Result;
import com.brasalia.pay.utils.LogUtil;
import com.evmeto.gamesdk.DouyuCallback;
import com.evmeto.gamesdk.DouyuGameSdk;
import com.evmeto.gamesdk.DouyuSdkParams;
import com.evmeto.gamesdk.util.SdkLog;
import com.evmeto.gamesdk.view.floatview.FloatViewManager;

/**
 * 游戏的第三方登录：登录、注销、退出都经斗鱼SDK，结果交回ThirdLoginStart
 */
public class SdkLoginListener implements ThirdLoginStart.ThirdLoginListener {

	/**
	 * The result of checkSdkValid is only logged; nothing here depends on it.
	 */
	@Override
	public void onInitSDK(Context context) {
		//SDK初始化，并检查接入是否完整
		LogUtil.d("checkSdkValid: " + DouyuGameSdk.getInstance().checkSdkValid((Activity) context));
	}

	@Override
	public void onShowThridLogin(Context context) {
		DouyuGameSdk.getInstance().login((Activity) context, new DouyuCallback() {
			// On success, only the sid parameter is passed on, and ThirdLoginStart does the token
			// request.
			@Override
			public void onSuccess(DouyuSdkParams params) {
				//用SDK给的sid换游戏token
				ThirdLoginStart.getInstance().requestToken(params.get("sid"));
			}

			// On failure, the game gets the SDK's code and message with an empty token string.
			@Override
			public void onError(String code, String msg) {
				//SDK的错误码(-100取消 -103失败 -104无网络)原样通知游戏
				PayListener.nativeOnSDKLoginWrapper(new Result(Integer.parseInt(code), msg), "");
			}
		});
	}

	@Override
	public void onLogoutSDK(Context context) {
		//清除SDK的登录信息，隐藏悬浮窗
		SdkLog.saveLoginInfo(context, "", "");
		// The floating view is hidden and the stored login info cleared before the logout is
		// reported, so later reads see no login.
		FloatViewManager.getInstance().hide();
		ThirdLoginStart.getInstance().handleLogout(0, false);
	}

	@Override
	public void onExitGame(Context context) {
		DouyuGameSdk.getInstance().showExitDialog((Activity) context, new DouyuCallback() {
			@Override
			public void onSuccess(DouyuSdkParams params) {
				// Both outcomes report an exit; the second flag is true only when the SDK reports
				// an error.
				ThirdLoginStart.getInstance().onExitGame(true, false);
			}

			@Override
			public void onError(String code, String msg) {
				ThirdLoginStart.getInstance().onExitGame(true, true);
			}
		});
	}
}
