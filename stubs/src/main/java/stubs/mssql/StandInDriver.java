/*
 * Stand-in SQL Server (stubs.mssql): the JDBC driver for the SQL Server URL forms
 * jdbc:sqlserver://host[:port][;...] and jdbc:jtds:sqlserver://host[:port][/database][;...].
 * It logs in to the stand-in server (SqlServerStandIn) at host:port and runs T-SQL batches on
 * its data through a Session. Registered through META-INF/services/java.sql.Driver when its jar
 * is on the class path; it then takes the place of SQL Server drivers registered before it.
 */
package stubs.mssql;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInDriver implements Driver {
	private static final Pattern URL = Pattern.compile("jdbc:(?:jtds:)?sqlserver://([^:/;\\\\]+)(?:\\\\[^:/;]*)?(?::(\\d+))?(?:/([^;]*))?(;.*)?",
			Pattern.CASE_INSENSITIVE);

	static {
		try {
			StandInDriver driver = new StandInDriver();
			DriverManager.registerDriver(driver);
			for (Driver other : Collections.list(DriverManager.getDrivers())) {
				if (other.getClass() != StandInDriver.class
						&& (other.acceptsURL("jdbc:sqlserver://127.0.0.1") || other.acceptsURL("jdbc:jtds:sqlserver://127.0.0.1"))) {
					DriverManager.deregisterDriver(other);
				}
			}
		} catch (SQLException | SecurityException e) {
			throw new IllegalStateException("Failed to register the stand-in SQL Server driver", e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url == null ? "" : url);
		if (!m.matches()) {
			return null;
		}
		Properties props = new Properties();
		props.putAll(info);
		if (m.group(4) != null) {
			for (String pair : m.group(4).substring(1).split(";")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					props.setProperty(kv[0], kv[1]);
				}
			}
		}
		String user = props.getProperty("user", "");
		String domain = props.getProperty("domain");
		String login = domain != null && !domain.isEmpty() ? domain + "\\" + user : user;
		String database = m.group(3) != null ? m.group(3) : props.getProperty("databaseName");
		Session session = new Session(m.group(1), m.group(2) != null ? Integer.parseInt(m.group(2)) : 1433, login,
				props.getProperty("password", ""), database);
		return connection(session);
	}

	private static Connection connection(Session session) {
		return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "createStatement":
				return statement(session, (Connection) proxy);
			case "close":
				session.close();
				return null;
			case "isClosed":
				return session.isClosed();
			case "isValid":
				return !session.isClosed();
			case "getCatalog":
				return session.currentDb;
			case "setCatalog":
				session.use((String) args[0]);
				return null;
			case "getAutoCommit":
				// Autocommit is always reported as on, and setAutoCommit is ignored, so unlike a
				// SQL Server driver, setAutoCommit(false) starts no transaction. commit and
				// rollback fall to the default branch and throw.
				return true;
			case "setAutoCommit":
			case "clearWarnings":
			case "setReadOnly":
				return null;
			case "getWarnings":
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "stand-in SQL Server session " + session.spid + " of " + session.login;
			default:
				// Any Connection method not listed here throws SQLFeatureNotSupportedException,
				// including prepareStatement, prepareCall and getMetaData, which SQL Server
				// drivers support.
				throw new SQLFeatureNotSupportedException(m.getName() + " is not supported by the stand-in");
			}
		});
	}

	/** A statement: each execution's results (ResultSets and update counts) are walked in order. */
	private static Statement statement(Session session, Connection connection) {
		Object[] state = { Collections.emptyList(), 0, 0, false }; // results, position, maxRows, closed
		return (Statement) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, m, args) -> {
			@SuppressWarnings("unchecked")
			List<Object> results = (List<Object>) state[0];
			int at = (Integer) state[1];
			switch (m.getName()) {
			case "executeQuery":
				state[0] = session.run((String) args[0], (Integer) state[2]);
				state[1] = 0;
				for (Object r : (List<?>) state[0]) {
					if (r instanceof ResultSet) {
						return r;
					}
				}
				throw new SQLException("The executeQuery method must return a result set.", "S1000");
			case "execute":
				state[0] = session.run((String) args[0], (Integer) state[2]);
				state[1] = 0;
				return !((List<?>) state[0]).isEmpty() && ((List<?>) state[0]).get(0) instanceof ResultSet;
			case "executeUpdate":
				state[0] = session.run((String) args[0], 0);
				state[1] = 0;
				return ((List<?>) state[0]).isEmpty() || !(((List<?>) state[0]).get(0) instanceof Integer) ? 0 : ((List<?>) state[0]).get(0);
			case "getResultSet":
				return at < results.size() && results.get(at) instanceof ResultSet ? results.get(at) : null;
			case "getUpdateCount":
				return at < results.size() && results.get(at) instanceof Integer ? results.get(at) : -1;
			case "getMoreResults":
				state[1] = at + 1;
				return at + 1 < results.size() && results.get(at + 1) instanceof ResultSet;
			case "setMaxRows":
				state[2] = args[0];
				return null;
			case "getMaxRows":
				return state[2];
			// The query timeout and fetch size are dropped and read back as 0, whereas a JDBC
			// driver keeps them and cancels a statement when its timeout runs out.
			case "setQueryTimeout":
			case "setFetchSize":
			case "setEscapeProcessing":
			case "clearWarnings":
			case "getWarnings":
				return null;
			case "getQueryTimeout":
			case "getFetchSize":
				return 0;
			case "getConnection":
				return connection;
			case "close":
				state[3] = true;
				return null;
			case "isClosed":
				return state[3];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "stand-in statement";
			default:
				throw new SQLFeatureNotSupportedException(m.getName() + " is not supported by the stand-in");
			}
		});
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Throws where JDBC drivers normally return a Logger.
		throw new SQLFeatureNotSupportedException();
	}
}
