/*
 * Links the native library and a Java listener. The declared native methods are entry points
 * implemented in a loaded native library. The static methods, logged as calls from C, each forward
 * one event to the single registered MingyouPayListener. registerPayListener must run before
 * native code calls back, because while the listener is null each call is only logged as an error
 * and then dropped. Only one listener is kept.
 */
package com.brasalia.pay.jni;

import android.content.Context;
import android.util.Log;

public class MingyouPay {
	private final static String tag = MingyouPay.class.getSimpleName();
	/**
	 * Static and unsynchronized. It stays null until registerPayListener is called.
	 */
	private static MingyouPayListener mpListener = null;

	public static native void nativeInitSDK(Context context);
	public static native void nativeOnSDKLogin(String json);
	public static native void nativeOnSDKLogout(String json);
	public static native void nativeOnSDKPayEvent(String json);
	public static native void nativeOnExitGame(String json);
	public static native void nativeTest();
	public static native void nativeOnExternal(String json);

	/**
	 * Forwards the context straight to the native side. It does not need a listener.
	 */
	public static void init(Context context) {
		nativeInitSDK(context);
	}

	/**
	 * Registering again replaces the earlier listener, and passing null makes later callbacks log
	 * an error.
	 */
	public static void registerPayListener(MingyouPayListener listener) {
		mpListener = listener;
	}

	public static MingyouPayListener getMingyouPayListener() {
		return mpListener;
	}

	/**
	 * The whole json payload is written to the debug log before it is forwarded.
	 */
	public static void loginSDK(String json) {
		Log.d(tag, String.format("c call MingyouPay.login(),json=%s",json));
		if (mpListener != null) {
			mpListener.loginSDK(json);
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	public static void initMingyouPay(String json) {
		Log.d(tag, String.format("c call initMingYouPay(),json=%s",json));
		if (mpListener != null) {
			mpListener.initMingyouPay(json);
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	public static void doPay(String json) {
		Log.d(tag, String.format("c call doPay(),json=%s",json));
		if (mpListener != null) {
			mpListener.doPay(json);
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	public static void onGamePayEvent(String json) {
		Log.d(tag, String.format("c call onGamePayEvent(),json=%s",json));
		if (mpListener != null) {
			mpListener.onGamePayEvent(json);
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	/**
	 * Unlike the json forwarders, logoutSDK, exitGame and destroyGame carry no payload.
	 */
	public static void logoutSDK() {
		Log.d(tag, "c call logoutSDK()");
		if (mpListener != null) {
			mpListener.logoutSDK();
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	public static void exitGame() {
		Log.d(tag, "c call exitGame()");
		if (mpListener != null) {
			mpListener.exitGame();
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}
	
	public static void destroyGame() {
		Log.d(tag, "c call destroyGame()");
		if (mpListener != null) {
			mpListener.destroyGame();
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}

	public static void external(String json) {
		Log.d(tag, String.format("c call external(),json=%s",json));
		if (mpListener != null) {
			mpListener.external(json);
		} else {
			Log.e(tag, "MingyouPayListener is null!");
		}
	}
}
