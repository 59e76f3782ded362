/*
 * Wraps log4j's logger for the class's name; every call returns a new wrapper object.
 */
package com.fennerix.logging;

/** Hands out loggers named after the class that logs. */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(org.apache.log4j.Logger.getLogger(cls));
	}
}
