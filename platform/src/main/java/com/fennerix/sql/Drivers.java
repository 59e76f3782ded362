/*
 * Each public method passes load the driver classes for one database. Class.forName initialises
 * each class, and JDBC drivers register themselves with DriverManager in their static
 * initialisers.
 */
package com.fennerix.sql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

/**
 * Loads JDBC driver classes so that their drivers register with DriverManager. A missing driver
 * class is logged; a method fails only when none of its drivers can be loaded.
 */
public final class Drivers {

	private static final Logger log = LoggerFactory.getLogger(Drivers.class);

	private Drivers() {
	}

	/** Microsoft's driver (jdbc:sqlserver:) and jTDS (jdbc:jtds:sqlserver:). */
	public static void mssql() throws ClassNotFoundException {
		// Succeeds when either class is on the class path; the other one only produces a warning.
		load("com.microsoft.sqlserver.jdbc.SQLServerDriver", "net.sourceforge.jtds.jdbc.Driver");
	}

	public static void mysql() throws ClassNotFoundException {
		load("com.mysql.cj.jdbc.Driver");
	}

	public static void oracle() throws ClassNotFoundException {
		load("oracle.jdbc.OracleDriver");
	}

	private static void load(String... classNames) throws ClassNotFoundException {
		ClassNotFoundException missing = null;
		int loaded = 0;
		for (final String className : classNames) {
			try {
				Class.forName(className);
				loaded++;
			} catch (ClassNotFoundException e) {
				log.warn("JDBC driver not found: " + className);
				missing = e;
			}
		}
		// The last ClassNotFoundException is rethrown. At least one class name must be passed,
		// since with none, missing is still null here.
		if (loaded == 0)
			throw missing;
	}
}
