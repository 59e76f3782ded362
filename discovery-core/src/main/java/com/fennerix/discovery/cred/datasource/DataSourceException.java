package com.fennerix.discovery.cred.datasource;

/**
 * Thrown when credential field values cannot be read, converted or set.
 */
public class DataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
