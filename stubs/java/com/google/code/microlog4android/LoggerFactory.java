/*
 * Stand-in for the microlog4android logging library: each call gives a new logger with no appenders.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
	public static Logger getLogger() {
		return new Logger();
	}
}
