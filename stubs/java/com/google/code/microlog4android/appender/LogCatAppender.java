/*
 * Stand-in for the microlog4android logging library: writes each message to logcat (only error
 * messages are logged).
 */
package com.google.code.microlog4android.appender;

import android.util.Log;

import com.google.code.microlog4android.Level;

public class LogCatAppender implements Appender {
	public void doLog(Level level, String message) {
		// Every level goes out as Log.e. microlog4android's LogCatAppender maps each level to its
		// own logcat priority.
		Log.e("microlog", message);
	}
}
