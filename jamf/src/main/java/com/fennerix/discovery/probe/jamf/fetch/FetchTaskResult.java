/*
 * Holds the outcome of one FetchTask, with an optional level, message and throwable that log()
 * replays onto a ProbeLogger. A result built with only the task has no log entry and produces no
 * output.
 */
package com.fennerix.discovery.probe.jamf.fetch;

import com.fennerix.discovery.ProbeLogger;

public class FetchTaskResult {

	private final FetchTask task;
	private ProbeLogger.Level logLevel;
	private String logEntry;
	private Throwable throwable;

	/**
	 * Level, entry and throwable stay null, so hasLogEntry() is false and log() does nothing.
	 */
	public FetchTaskResult(final FetchTask task) {
		this(task, null, null, null);
	}

	public FetchTaskResult(final FetchTask task, final ProbeLogger.Level logLevel, final String logEntry,
			final Throwable throwable) {
		this.task = task;
		this.logLevel = logLevel;
		this.logEntry = logEntry;
		this.throwable = throwable;
	}

	public FetchTask getTask() {
		return this.task;
	}

	/**
	 * Both a level and a message are needed; the throwable is optional.
	 */
	public boolean hasLogEntry() {
		if (logLevel != null && logEntry != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dispatches on the level and uses the two-argument logger call only when a throwable is
	 * present. For example, the WARN result from FetchTask goes to logger.warn(entry, throwable).
	 */
	public void log(final ProbeLogger logger) {
		if (logLevel != null && logEntry != null) {
			switch (logLevel) {
			case DEBUG:
				if (throwable == null) {
					logger.debug(logEntry);
				} else {
					logger.debug(logEntry, throwable);
				}
				break;
			case INFO:
				if (throwable == null) {
					logger.info(logEntry);
				} else {
					logger.info(logEntry, throwable);
				}
				break;
			case WARN:
				if (throwable == null) {
					logger.warn(logEntry);
				} else {
					logger.warn(logEntry, throwable);
				}
				break;
			case ERROR:
				if (throwable == null) {
					logger.error(logEntry);
				} else {
					logger.error(logEntry, throwable);
				}
				break;
			// Any level other than the four listed produces no output.
			default:
					break;
			}
		}
	}
}
