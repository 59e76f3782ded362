/*
 * Checked exception declared by the schedule manager's remove methods, built either with a message
 * alone or with a message and an underlying cause.
 */
package com.fennerix.discovery.schedule;

public class DiscoveryScheduleManagerException extends Exception {
	private static final long serialVersionUID = -5064298868821709348L;

	public DiscoveryScheduleManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DiscoveryScheduleManagerException(String message) {
		super(message);
	}
}
