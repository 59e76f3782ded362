/*
 * Unchecked exception whose message is 'Missing table: ' followed by the given table name.
 */
package com.fennerix.discovery.probe.sccm;

public class MissingTableException extends RuntimeException{
	private static final long serialVersionUID = -6368359914348377887L;

	public MissingTableException(String missingTableName){
		super("Missing table: " + missingTableName);
	}
}
