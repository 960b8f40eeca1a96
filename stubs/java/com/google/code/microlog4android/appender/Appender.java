/*
 * Stand-in for the microlog4android logging library: where a logger writes its messages.
 */
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;

public interface Appender {
	void doLog(Level level, String message);
}
