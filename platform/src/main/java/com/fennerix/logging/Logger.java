/*
 * Wraps a log4j logger and forwards each level method unchanged. Instances come only from
 * LoggerFactory, because the constructor is package-private.
 */
package com.fennerix.logging;

/** A logger that writes through log4j. */
public class Logger {

	private final org.apache.log4j.Logger delegate;

	Logger(org.apache.log4j.Logger delegate) {
		this.delegate = delegate;
	}

	public void debug(String msg) {
		delegate.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		delegate.debug(msg, t);
	}

	public void info(String msg) {
		delegate.info(msg);
	}

	public void warn(String msg) {
		delegate.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		delegate.warn(msg, t);
	}

	public void error(String msg) {
		delegate.error(msg);
	}

	public void error(String msg, Throwable t) {
		delegate.error(msg, t);
	}

	/** Starts a debug line that carries key=value pairs; {@link LogBuilder#log()} writes it. */
	public LogBuilder debugp(String msg) {
		// The builder shares this delegate, so its line goes to the same log4j category at debug
		// level. The text is assembled even when debug output is switched off.
		return new LogBuilder(delegate, msg);
	}
}
