/*
 * Unchecked exception whose message is "Missing table: " followed by the given name.
 */
package com.fennerix.discovery.probe.veeam;

public class MissingTableException extends RuntimeException {
	private static final long serialVersionUID = -6368359914348377887L;

	public MissingTableException(String tableName) {
		super("Missing table: " + tableName);
	}
}
