/*
 * Starts the DDZ activity under Robolectric and checks that setup registers that one activity
 * everywhere the engine and SDK look it up: the base activity's instance, the engine bridge's
 * static field, the pay listener's context, the login singleton's context and the SDK callback
 * dispatcher. It then checks that a back press reaches the engine as exactly one logged call.
 */
package com.brasalia.game.ddz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.brasalia.game.ddz.douyu.R;
import com.brasalia.login.ThirdLoginStart;
import com.brasalia.pay.PayListener;
import com.brasalia.pay.jni.MingyouPay;
import com.evmeto.gamesdk.util.CallbackDispatcher;
import com.valvatix.game.BaseActivity;

import org.cocos2dx.util.GameUtilJni;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.engine.EngineLog;

/** Android starts DDZ; it loads the engine and joins the bridge, pay listener, login and SDK callback. */
@RunWith(RobolectricTestRunner.class)
public class DDZTest {

	@Test
	public void startJoinsTheEngineBridgePayLoginAndSdk() {
		DDZ game = Robolectric.buildActivity(DDZ.class).setup().get();
		assertNotNull(game.findViewById(R.id.winWebView_rel));
		assertSame(game, BaseActivity.getInstance());
		assertSame(game, ReflectionHelpers.getStaticField(GameUtilJni.class, "m_activity"));
		assertSame(game, ((PayListener) MingyouPay.getMingyouPayListener()).mContext);
		assertSame(game, ReflectionHelpers.getField(ThirdLoginStart.getInstance(), "mcontext"));
		assertSame(game, ReflectionHelpers.getStaticField(CallbackDispatcher.class, "sdkCallback"));
		// The log is emptied here so that only lines written by the back press are compared, not
		// any written during setup.
		EngineLog.clear();
		game.onBackPressed();
		assertEquals("[onKeyBackDown()]", EngineLog.lines().toString());
	}
}
