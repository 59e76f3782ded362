/*
 * Stand-in SQL Server (stubs.mssql): one login session of the stand-in driver. It talks to the
 * stand-in's H2 databases over H2's TCP protocol (one H2 connection per SQL Server database it
 * touches), keeps the current database that USE sets, and runs each statement of a batch: USE
 * and procedure calls itself, everything else after rewriting it into H2 SQL. Server-wide values
 * (@@ variables, SERVERPROPERTY, the session id) come from the master database's data.
 */
package stubs.mssql;

import java.net.ConnectException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.mssql.Tsql.Kind;
import stubs.mssql.Tsql.Token;

final class Session {
	private static final int H2_TABLE_NOT_FOUND = 42102;
	private static final int H2_TABLE_NOT_FOUND_EMPTY_DATABASE = 42104;
	/** SQL Server's server-wide catalog views, seen from every database. */
	private static final Pattern SERVER_SCOPED = Pattern.compile("Invalid object name '(dm_\\w+|databases|master_files|servers|server_principals"
			+ "|server_role_members|configurations|syslanguages|sysprocesses|syslogins|sysdatabases|sysservers|sysaltfiles|sysconfigures"
			+ "|resource_governor_configuration|traces|credentials|endpoints)'", Pattern.CASE_INSENSITIVE);
	private static final Pattern H2_TABLE = Pattern.compile("Table \"([^\"]*)\" not found");

	private final String host;
	private final int port;
	final String login;
	private final String password;
	final int spid;
	String currentDb;
	private final Map<String, Connection> connections = new HashMap<>();
	private final Set<String> databases = new HashSet<>();
	private final Map<String, Object> serverProperties = new HashMap<>();
	private final Map<String, Object> globalVariables = new HashMap<>();
	private boolean closed;

	Session(String host, int port, String login, String password, String database) throws SQLException {
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		this.currentDb = "master";
		connection("master");
		for (Object[] row : rows("SELECT name FROM sys.databases")) {
			databases.add(Tsql.lower((String) row[0]));
		}
		databases.add("master");
		read("SELECT * FROM standin.serverproperty", serverProperties);
		read("SELECT * FROM standin.globalvariables", globalVariables);
		List<Object[]> next = rows("SELECT NEXT VALUE FOR standin.session_id");
		spid = next.isEmpty() ? 51 : ((Number) next.get(0)[0]).intValue();
		update("INSERT INTO sys.dm_exec_connections (session_id, connect_time, net_transport, protocol_type, encrypt_option, auth_scheme, client_net_address)"
				+ " VALUES (" + spid + ", CURRENT_TIMESTAMP, 'TCP', 'TSQL', 'FALSE', '" + (login.contains("\\") ? "NTLM" : "SQL") + "', '127.0.0.1')");
		if (database != null && !database.isEmpty()) {
			use(database);
		}
	}

	boolean isClosed() {
		return closed;
	}

	void close() {
		if (closed) {
			return;
		}
		update("DELETE FROM sys.dm_exec_connections WHERE session_id = " + spid);
		for (Connection c : connections.values()) {
			try {
				c.close();
			} catch (SQLException e) {
				// the server may be gone already
			}
		}
		closed = true;
	}

	/** The H2 connection to a database of the stand-in, opened with this session's login. */
	Connection connection(String database) throws SQLException {
		String key = Tsql.lower(database);
		Connection c = connections.get(key);
		if (c != null) {
			return c;
		}
		Properties props = new Properties();
		props.setProperty("user", login);
		props.setProperty("password", password);
		try {
			c = new org.h2.Driver().connect("jdbc:h2:tcp://" + host + ":" + port + "/mem:" + SqlServerStandIn.memName(port, database), props);
		} catch (SQLException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof ConnectException) {
					throw new SQLException("Network error IOException: " + t.getMessage(), "08S01", 0, t);
				}
			}
			if (e.getErrorCode() == 28000) {
				throw new SQLException("Login failed for user '" + login + "'.", "28000", 18456);
			}
			if (e.getErrorCode() == 90149) {
				throw new SQLException("Database '" + database + "' does not exist. Make sure that the name is entered correctly.", "S1000", 911);
			}
			throw e;
		}
		try (Statement s = c.createStatement()) {
			// Every login gets dbo as its default schema here, whatever default schema SQL Server
			// would give its user.
			s.execute("SET SCHEMA dbo");
			s.execute("SET SCHEMA_SEARCH_PATH dbo, sys");
			s.execute("SET NON_KEYWORDS VALUE");
		}
		connections.put(key, c);
		return c;
	}

	void use(String database) throws SQLException {
		connection(database);
		currentDb = database;
	}

	/** The results of a batch in order: ResultSets and update counts (Integer). */
	List<Object> run(String batch, int maxRows) throws SQLException {
		if (closed) {
			throw new SQLException("Invalid state, the Connection object is closed.", "HY010");
		}
		List<Object> results = new ArrayList<>();
		List<List<Token>> statements = Tsql.split(batch);
		for (int i = 0; i < statements.size(); i++) {
			List<Token> words = Tsql.words(statements.get(i));
			if (words.get(0).is("USE") && words.size() == 2) {
				use(words.get(1).name());
				continue;
			}
			if (Procedures.isCall(words, i == 0)) {
				results.addAll(Procedures.call(this, words, maxRows));
				continue;
			}
			String[] route = new String[1];
			String sql = rewrite(statements.get(i), 0, statements.get(i).size(), route);
			results.add(execute(route[0], sql, maxRows));
		}
		return results;
	}

	/**
	 * Runs H2 SQL in the named database, or in the current one when null. SQL Server's
	 * server-wide catalog views are seen from every database: the stand-in keeps them in master.
	 */
	Object execute(String database, String sql, int maxRows) throws SQLException {
		String target = database != null ? database : currentDb;
		try {
			return execute(connection(target), sql, maxRows);
		} catch (SQLException e) {
			if (database == null && !"master".equalsIgnoreCase(target)
					&& SERVER_SCOPED.matcher(String.valueOf(e.getMessage())).find()) {
				return execute(connection("master"), sql, maxRows);
			}
			throw e;
		}
	}

	private static Object execute(Connection c, String sql, int maxRows) throws SQLException {
		try (Statement s = c.createStatement()) {
			return s.execute(sql) ? Results.copy(s.getResultSet(), maxRows) : (Object) s.getUpdateCount();
		} catch (SQLException e) {
			Matcher m = H2_TABLE.matcher(String.valueOf(e.getMessage()));
			if ((e.getErrorCode() == H2_TABLE_NOT_FOUND || e.getErrorCode() == H2_TABLE_NOT_FOUND_EMPTY_DATABASE) && m.find()) {
				SQLException invalid = new SQLException("Invalid object name '" + m.group(1) + "'.", "S0002", 208);
				invalid.initCause(e);
				throw invalid;
			}
			throw e;
		}
	}

	/** The rows of an H2 query in master; none when it fails. */
	private List<Object[]> rows(String sql) {
		List<Object[]> rows = new ArrayList<>();
		try (Statement s = connection("master").createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			// the data has no such table
		}
		return rows;
	}

	/** The first row of a master query, column name (lower case) to value. */
	private void read(String sql, Map<String, Object> into) {
		try (Statement s = connection("master").createStatement(); ResultSet rs = s.executeQuery(sql)) {
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					into.put(Tsql.lower(rs.getMetaData().getColumnLabel(i)), rs.getObject(i));
				}
			}
		} catch (SQLException e) {
			// the data has no such table
		}
	}

	private void update(String sql) {
		try (Statement s = connection("master").createStatement()) {
			s.executeUpdate(sql);
		} catch (SQLException e) {
			// the data has no such table
		}
	}

	/**
	 * The H2 form of tokens[from, to). A database named as the first part of a multi-part name
	 * (db.schema.object, db..object) is where the statement runs; it is put in route[0].
	 */
	String rewrite(List<Token> t, int from, int to, String[] route) throws SQLException {
		StringBuilder out = new StringBuilder();
		Token previous = null;
		for (int i = from; i < to; i++) {
			Token tok = t.get(i);
			int next = Tsql.next(t, i + 1);
			Token following = next < to ? t.get(next) : null;
			if (tok.kind == Kind.VARIABLE && tok.text.startsWith("@@")) {
				String name = Tsql.lower(tok.text.substring(2));
				// An @@ variable missing from standin.globalvariables is passed on as written
				// rather than given a value, unlike SQL Server, which answers each of its @@
				// functions.
				out.append("spid".equals(name) ? String.valueOf(spid)
						: globalVariables.containsKey(name) ? Tsql.literal(globalVariables.get(name)) : tok.text);
			} else if (tok.kind == Kind.NAME && following != null && following.is("(") && function(tok, t, next, to, out, route)) {
				i = Tsql.matching(t, next);
			} else if (tok.is("OPTION") && following != null && following.is("(")) {
				i = Tsql.matching(t, next);
			} else if ((tok.is("CROSS") || tok.is("OUTER")) && following != null && following.is("APPLY")) {
				i = apply(tok.is("OUTER"), t, Tsql.next(t, next + 1), to, out, route);
			} else if (tok.kind == Kind.NAME && following != null && following.is("=") && (previous == null || previous.is("SELECT") || previous.is(","))
					&& Tsql.next(t, next + 1) < to && t.get(Tsql.next(t, next + 1)).is("CASE")) {
				// T-SQL's "alias = expression" in a select list
				int end = caseEnd(t, Tsql.next(t, next + 1), to);
				out.append(rewrite(t, Tsql.next(t, next + 1), end + 1, route)).append(" AS ").append(tok.text);
				i = end;
			} else if (tok.isName() && i + 1 < to && t.get(i + 1).is(".")) {
				i = multiPart(t, i, to, out, route);
			} else {
				out.append(tok.text);
			}
			if (tok.kind != Kind.SPACE && tok.kind != Kind.COMMENT) {
				previous = tok;
			}
		}
		return out.toString();
	}

	/** Rewrites a function call at t[i] (open parenthesis at open); false when it needs none. */
	private boolean function(Token name, List<Token> t, int open, int to, StringBuilder out, String[] route) throws SQLException {
		int close = Tsql.matching(t, open);
		List<Token> args = Tsql.words(t.subList(open + 1, close));
		switch (Tsql.lower(name.text)) {
		case "serverproperty":
			String property = args.isEmpty() ? "" : Tsql.lower(args.get(0).text.replaceAll("^N?'|'$", ""));
			out.append(Tsql.literal(serverProperties.get(property)));
			return true;
		case "host_name":
			try {
				out.append(Tsql.literal(InetAddress.getLocalHost().getHostName()));
			} catch (java.io.IOException e) {
				out.append(Tsql.literal("localhost"));
			}
			return true;
		case "suser_name":
		case "suser_sname":
			out.append(Tsql.literal(login));
			return true;
		case "getutcdate":
			out.append("CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)");
			return true;
		case "db_name":
			if (args.isEmpty()) {
				out.append(Tsql.literal(currentDb));
			} else {
				out.append("(SELECT name FROM sys.databases WHERE database_id = ").append(rewrite(t, open + 1, close, route)).append(')');
			}
			return true;
		case "count":
			out.append("CAST(COUNT(").append(rewrite(t, open + 1, close, route)).append(") AS INT)");
			return true;
		default:
			return false;
		}
	}

	/**
	 * CROSS APPLY f(arg) AS a becomes JOIN f AS a ON a.key = arg, where the table f holds the
	 * function's rows and its first column is the function's argument (OUTER APPLY: LEFT JOIN).
	 * Returns the index of the last token used.
	 */
	private int apply(boolean outer, List<Token> t, int i, int to, StringBuilder out, String[] route) throws SQLException {
		int[] end = new int[1];
		Tsql.nameParts(t, i, end);
		String function = rewrite(t, i, end[0], route);
		int open = Tsql.next(t, end[0]);
		int close = Tsql.matching(t, open);
		String arg = rewrite(t, open + 1, close, route);
		int alias = Tsql.next(t, close + 1);
		if (t.get(alias).is("AS")) {
			alias = Tsql.next(t, alias + 1);
		}
		String key;
		try {
			ResultSet rs = (ResultSet) execute(route[0], "SELECT * FROM " + function + " WHERE 1 = 0", 0);
			key = rs.getMetaData().getColumnLabel(1);
		} catch (SQLException e) {
			key = "handle";
		}
		out.append(outer ? "LEFT JOIN " : "JOIN ").append(function).append(" AS ").append(t.get(alias).text)
				.append(" ON ").append(t.get(alias).text).append('.').append(key).append(" = ").append(arg);
		return alias;
	}

	private static int caseEnd(List<Token> t, int start, int to) {
		int depth = 0;
		for (int i = start; i < to; i++) {
			if (t.get(i).is("CASE")) {
				depth++;
			} else if (t.get(i).is("END") && --depth == 0) {
				return i;
			}
		}
		return to - 1;
	}

	/** A multi-part name at t[i]; returns the index of its last token. */
	private int multiPart(List<Token> t, int i, int to, StringBuilder out, String[] route) throws SQLException {
		int[] end = new int[1];
		List<String> parts = Tsql.nameParts(t, i, end);
		int last = Math.min(end[0], to) - 1;
		int first = i;
		if (parts.size() >= 3 && databases.contains(Tsql.lower(parts.get(0)))) {
			// A statement naming objects of two databases is refused here, while SQL Server joins
			// across the databases of one instance.
			if (route[0] != null && !route[0].equalsIgnoreCase(parts.get(0))) {
				throw new SQLException("The stand-in runs a statement in one database only: " + route[0] + ", " + parts.get(0), "42000");
			}
			// The whole statement then runs in that database, so its names without a database part
			// resolve there, not in the current database as on SQL Server.
			route[0] = parts.get(0);
			first = i + 2;
			if (t.get(first).is(".")) {
				out.append("dbo");
			}
		}
		if (parts.size() == 2 && "information_schema".equals(Tsql.lower(parts.get(0))) && "tables".equals(Tsql.lower(parts.get(1)))) {
			out.append("(SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'sys', 'standin'))");
			return last;
		}
		for (int j = first; j <= last; j++) {
			out.append(t.get(j).text);
		}
		// a table-valued function called with NULL for every argument gives all its rows
		int open = Tsql.next(t, last + 1);
		if (parts.size() >= 2 && open < to && t.get(open).is("(")) {
			int close = Tsql.matching(t, open);
			boolean allNull = true;
			for (Token a : Tsql.words(t.subList(open + 1, close))) {
				allNull &= a.is("NULL") || a.is(",");
			}
			if (allNull) {
				return close;
			}
		}
		return last;
	}

	/** Principal names by sid, from master's sys.server_principals. */
	Map<String, String> principalNames() {
		Map<String, String> names = new LinkedHashMap<>();
		for (Object[] row : rows("SELECT sid, name FROM sys.server_principals WHERE sid IS NOT NULL")) {
			names.put(hex((byte[]) row[0]), (String) row[1]);
		}
		return names;
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
