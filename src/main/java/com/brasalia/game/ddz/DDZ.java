/*
 * Activity that stores itself in a static field and registers itself as the game SDK's callback
 * when created. Success callbacks are ignored. An error with code "-107" logs the third-party user
 * out and reopens third-party login with the change-user flag.
 */
package com.brasalia.game.ddz;

import android.app.Activity;
import android.os.Bundle;

import com.evmeto.gamesdk.DouyuCallback;
import com.evmeto.gamesdk.DouyuGameSdk;
import com.evmeto.gamesdk.DouyuSdkParams;
import com.brasalia.login.LoginFlag;
import com.brasalia.login.ThirdLoginStart;
import com.valvatix.game.BaseActivity;

public class DDZ extends BaseActivity implements DouyuCallback{
	public DDZ() {
		
	}
	
	static Activity mActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This is overwritten by each onCreate, so it holds the most recently created instance.
		mActivity=this;
		
		DouyuGameSdk.getInstance().setSdkCallback(this);
	}

	@Override
	public void onSuccess(DouyuSdkParams params) {
		
	}

	@Override
	public void onError(String errcode, String msg) {
		if (errcode.equals("-107")) {
			// Logout runs first, so the login screen opens signed out.
			ThirdLoginStart.getInstance().handleLogout(2, true);
			ThirdLoginStart.getInstance().showThirdLogin(LoginFlag.LOGINFLAG_CHANGEUSER_MASK);
		 }
	}
}
