/*
 * Sends debug, verbose, warning and error messages to the Android log under one fixed tag.
 */
package com.brasalia.pay.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "MingyouPay";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(Throwable t) {
		Log.w(TAG, t);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable t) {
		// String.valueOf turns a null message into the text "null" so the tag and message are
		// never null.
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}
}
