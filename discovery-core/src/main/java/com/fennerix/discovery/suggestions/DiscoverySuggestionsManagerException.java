/*
 * Checked exception declared by the manager's mute and unmute calls, built from a message alone or
 * from a message with a wrapped cause.
 */
package com.fennerix.discovery.suggestions;

public class DiscoverySuggestionsManagerException extends Exception {

	private static final long serialVersionUID = 6978654618444731110L;

	public DiscoverySuggestionsManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DiscoverySuggestionsManagerException(String message) {
		super(message);
	}
}
