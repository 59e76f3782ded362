/*
 * Builds one debug message such as "Event topic=a probe=b" by appending " key=value" for each p
 * call. log then hands the finished text to log4j in a single call.
 */
package com.fennerix.logging;

/** Collects key=value pairs and writes them as one debug line after the message. */
public class LogBuilder {

	private final org.apache.log4j.Logger delegate;
	private final StringBuilder line;

	LogBuilder(org.apache.log4j.Logger delegate, String msg) {
		this.delegate = delegate;
		// String.valueOf turns a null message into the text "null" instead of failing, so the line
		// always starts with something.
		this.line = new StringBuilder(String.valueOf(msg));
	}

	public LogBuilder p(String key, Object value) {
		line.append(' ').append(key).append('=').append(value);
		return this;
	}

	public void log() {
		delegate.debug(line.toString());
	}
}
