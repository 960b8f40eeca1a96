/*
 * Stand-in for the microlog4android logging library (not served by any registry): the log levels.
 */
package com.google.code.microlog4android;

public enum Level {
	DEBUG, INFO, WARN, ERROR
}
