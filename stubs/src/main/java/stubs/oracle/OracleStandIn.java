/*
 * Stand-in Oracle database server (stubs.oracle): an H2 in-memory database in Oracle mode holding
 * the dynamic performance views (v$, gv$) and dictionary views (dba_, cdb_) an Oracle probe reads,
 * filled from a script (default: the class path resource oracle/oracle.sql), served on 127.0.0.1
 * over H2's TCP protocol with one login given at its start. Clients connect with the URL url()
 * gives; H2 checks the user and password. SYS_CONTEXT('USERENV', 'SERVER_HOST') is answered from
 * the data (v$instance).
 *
 * Start: java stubs.oracle.OracleStandIn <port> <user> <password> [script file or class path resource]
 */
package stubs.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Serves the views from H2 in Oracle mode over H2's own TCP protocol, not Oracle Net, so a client
 * needs the H2 JDBC driver and the url() address rather than an Oracle thin URL, and gets only the
 * part of Oracle SQL that H2's Oracle mode covers.
 */
public final class OracleStandIn implements AutoCloseable {
	static {
		// H2 reads this once: its TCP server then listens on loopback only
		if (System.getProperty("h2.bindAddress") == null) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
		}
	}

	public static final String SCRIPT = "oracle/oracle.sql";

	private final Server server;
	/** The embedded connection that keeps the in-memory database open. */
	private Connection database;

	private OracleStandIn(Server server) {
		this.server = server;
	}

	/** Starts a server at port (0: a free one) whose database holds the script's data. */
	public static OracleStandIn start(String script, int port, String user, String password) throws IOException, SQLException {
		OracleStandIn standIn = new OracleStandIn(Server.createTcpServer("-tcpPort", String.valueOf(port)).start());
		try {
			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			standIn.database = new org.h2.Driver().connect("jdbc:h2:mem:" + standIn.name() + ";MODE=Oracle", props);
			try (Reader in = read(script)) {
				RunScript.execute(standIn.database, in);
			}
		} catch (IOException | SQLException | RuntimeException e) {
			standIn.close();
			throw e;
		}
		return standIn;
	}

	private String name() {
		return "oracle" + server.getPort();
	}

	/** The JDBC URL clients connect with. */
	public String url() {
		return "jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/mem:" + name() + ";MODE=Oracle";
	}

	private static Reader read(String script) throws IOException {
		if (Files.isRegularFile(Path.of(script))) {
			return new StringReader(Files.readString(Path.of(script), StandardCharsets.UTF_8));
		}
		InputStream in = OracleStandIn.class.getClassLoader().getResourceAsStream(script);
		if (in == null) {
			throw new IOException("No such script file or resource: " + script);
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	/** SYS_CONTEXT(namespace, parameter), created as an alias by the script. */
	public static String sysContext(Connection c, String namespace, String parameter) throws SQLException {
		// Only SERVER_HOST in the USERENV namespace is answered; the other USERENV parameters that
		// Oracle answers (SESSION_USER, DB_NAME and more) all fail here with ORA-02003.
		if (!"USERENV".equalsIgnoreCase(namespace) || !"SERVER_HOST".equalsIgnoreCase(parameter)) {
			throw new SQLException("ORA-02003: invalid " + namespace + " parameter", "HY000", 2003);
		}
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT HOST_NAME FROM V$INSTANCE")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Override
	public void close() {
		if (database != null) {
			try {
				database.close();
			} catch (SQLException e) {
				// already gone
			}
		}
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: OracleStandIn <port> <user> <password> [script file or class path resource]");
			System.exit(2);
		}
		OracleStandIn standIn = start(args.length > 3 ? args[3] : SCRIPT, Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Oracle stand-in listening: " + standIn.url());
		Thread.currentThread().join();
	}
}
