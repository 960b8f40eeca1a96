/*
 * Checks that the test activity's two buttons reach the engine: after the log is cleared, the two
 * clicks must record exactly these three native calls, in this order.
 */
package com.brasalia.pay.test;

import static org.junit.Assert.assertEquals;

import com.brasalia.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void buttonsReachTheEngine() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		EngineLog.clear();
		activity.findViewById(R.id.btnCCallJava).performClick();
		activity.findViewById(R.id.btnJavaCallC).performClick();
		assertEquals("[nativeTest(), nativeOnSDKPayEvent(test), nativeOnSDKLogin(tttttt)]", EngineLog.lines().toString());
	}
}
