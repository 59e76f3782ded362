/*
 * Holds one log entry for ProbeLogger; toString appends the throwable after " > " only when one is
 * present.
 */
package com.fennerix.discovery;

public class ProbeLogLine {

	final ProbeLogger.Level level;
	/**
	 * Both clocks are read at construction, so they mark when the line was logged, not when it is
	 * read.
	 */
	final long timestamp = System.currentTimeMillis();
	final long nanoTime = System.nanoTime();
	final String message;
	final Throwable throwable;

	public ProbeLogLine(ProbeLogger.Level level, String message, Throwable throwable) {
		this.level = level;
		this.message = message;
		this.throwable = throwable;
	}

	public long getNanoTime() {
		return nanoTime;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public ProbeLogger.Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		if (throwable == null) {
			return level + " " + message;
		}
		return level + " "
				+ message
				+ " > "
				+ throwable;
	}

}
