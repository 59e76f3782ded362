/*
 * Collects log lines in memory rather than writing them out. Each level-specific helper passes to
 * log, which drops entries below currentLogLevel and appends the rest to a list created when the
 * first entry is kept.
 */
package com.fennerix.discovery;

import java.util.ArrayList;
import java.util.List;

public class ProbeLogger {

	public static enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	protected Level currentLogLevel = Level.INFO;

	private List<ProbeLogLine> lines = null;

	/**
	 * Returns null until a line has been kept, otherwise a snapshot list.
	 */
	public List<ProbeLogLine> getLines() {
		if (lines == null) {
			return null;
		}
		// Create protection copy:
		return new ArrayList<>(lines);
	}

	public void debug(String message) {
		log(Level.DEBUG, message, null);
	}

	public void debug(String message, Throwable throwable) {
		log(Level.DEBUG, message, throwable);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void info(String message, Throwable throwable) {
		log(Level.INFO, message, throwable);
	}

	public void warn(String message) {
		log(Level.WARN, message, null);
	}

	public void warn(String message, Throwable throwable) {
		log(Level.WARN, message, throwable);
	}

	public void error(String message) {
		log(Level.ERROR, message, null);
	}

	public void error(String message, Throwable throwable) {
		log(Level.ERROR, message, throwable);
	}

	protected boolean isLevelEnabled(Level level) {
		// Enum order makes this a threshold check: at the default INFO, DEBUG (ordinal 1) is below
		// INFO (2) and is dropped, while WARN and ERROR pass.
		if (level.compareTo(currentLogLevel) >= 0) {
			return true;
		}
		return false;
	}

	private void log(Level level, String message, Throwable throwable) {
		if (!isLevelEnabled(level)) {
			return;
		}
		if (lines == null) {
			lines = new ArrayList<>();
		}
		lines.add(new ProbeLogLine(level, message, throwable));
	}

}
