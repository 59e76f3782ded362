/*
 * The constructor merges driver properties and credentials once. getSQLConnection then builds a
 * per-type JDBC URL and a fresh property copy for each SQLConnection, which opens nothing until
 * connect is called.
 */
package com.fennerix.sql;

import java.util.Properties;

/** Builds connections to a database of a given type. */
public class SQLConnectionManager {

	private final SQLConnectionDefault type;
	private final String address;
	private final int port;
	private final String database;
	private final String schema;
	private final Integer loginTimeoutSeconds;
	private final Properties properties = new Properties();

	/**
	 * A null port means the type's default port. The last three arguments may be null: extra driver
	 * properties, a login timeout in seconds and the schema to use after connecting.
	 */
	public SQLConnectionManager(SQLConnectionDefault type, String user, String password, String address, Integer port,
			String database, Properties properties, Integer loginTimeoutSeconds, String schema) {
		this.type = type;
		this.address = address;
		// Unboxed to int here, so the type's default port must not be null.
		this.port = port != null ? port : type.port;
		this.database = database;
		this.schema = schema;
		this.loginTimeoutSeconds = loginTimeoutSeconds;
		if (properties != null)
			this.properties.putAll(properties);
		// User and password are set after the extra properties, so they replace any user or
		// password given there.
		if (user != null)
			this.properties.setProperty("user", user);
		if (password != null)
			this.properties.setProperty("password", password);
	}

	public SQLConnection getSQLConnection() {
		final Properties props = new Properties();
		// Copied on every call, so the connectTimeout added below never leaks into the shared
		// properties.
		props.putAll(properties);
		switch (type) {
		case MYSQL:
			// The timeout is given in seconds and passed on in milliseconds: 30 becomes "30000".
			if (loginTimeoutSeconds != null)
				props.setProperty("connectTimeout", String.valueOf(loginTimeoutSeconds * 1000L));
			final String host = address.indexOf(':') >= 0 ? "[" + address + "]" : address;
			final String url = "jdbc:mysql://" + host + ":" + port + "/" + (database != null ? database : "");
			return new SQLConnection(url, props, schema, Drivers::mysql);
		default:
			throw new IllegalArgumentException("Unsupported database type " + type);
		}
	}
}
