/*
 * Supplies the port SQLConnectionManager uses when none is given.
 */
package com.fennerix.sql;

/** Database types with their default port. */
public enum SQLConnectionDefault {
	MYSQL(3306);

	public final Integer port;

	SQLConnectionDefault(Integer port) {
		this.port = port;
	}
}
