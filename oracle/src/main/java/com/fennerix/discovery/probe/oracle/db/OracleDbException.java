/*
 * Checked exception that createConnection raises for a login failure after which the next
 * credential is tried.
 */
package com.fennerix.discovery.probe.oracle.db;

public class OracleDbException extends Exception {
	private static final long serialVersionUID = 6598579006284728989L;

	public OracleDbException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public OracleDbException(String message) {
		super(message);
	}
}
