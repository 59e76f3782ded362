/*
 * Holds everything needed to open one connection. connect first lets the DriverLoader register the
 * driver, then asks DriverManager, then applies the schema.
 */
package com.fennerix.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** One JDBC connection, opened by {@link #connect()}. */
public class SQLConnection {

	/** Makes the JDBC driver available. */
	interface DriverLoader {
		void load() throws ClassNotFoundException;
	}

	private final String url;
	private final Properties properties;
	private final String schema;
	private final DriverLoader driver;
	/**
	 * Set only after a fully successful connect, so a failed connect leaves the previous value in
	 * place.
	 */
	private Connection connection;

	SQLConnection(String url, Properties properties, String schema, DriverLoader driver) {
		this.url = url;
		this.properties = properties;
		this.schema = schema;
		this.driver = driver;
	}

	public void connect() throws SQLException, ClassNotFoundException {
		driver.load();
		final Connection conn = DriverManager.getConnection(url, properties);
		if (schema != null) {
			try {
				conn.setSchema(schema);
			} catch (SQLException e) {
				// Closing before rethrowing keeps a connection whose schema could not be set from
				// staying open with nothing referring to it.
				conn.close();
				throw e;
			}
		}
		connection = conn;
	}

	/** The open connection, or null before {@link #connect()}. */
	public Connection getConnection() {
		return connection;
	}
}
