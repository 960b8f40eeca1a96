/*
 * Stand-in for the microlog4android logging library: a logger that hands each message at or above
 * its level to every appender added.
 */
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;

import java.util.ArrayList;
import java.util.List;

public class Logger {
	private Level level = Level.DEBUG;
	private final List<Appender> appenders = new ArrayList<Appender>();

	public void setLevel(Level level) {
		this.level = level;
	}

	public synchronized void addAppender(Appender appender) {
		appenders.add(appender);
	}

	/**
	 * Only error() is offered here. microlog4android's Logger also has debug, info and warn
	 * methods.
	 */
	public void error(Object message) {
		log(Level.ERROR, message);
	}

	private synchronized void log(Level l, Object message) {
		if (l.compareTo(level) < 0) {
			return;
		}
		for (Appender a : appenders) {
			a.doLog(l, String.valueOf(message));
		}
	}
}
