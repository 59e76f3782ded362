/*
 * Stand-in SQL Server (stubs.mssql): a Microsoft SQL Server instance for tests and runs on this
 * machine. Its databases are H2 in-memory databases in MSSQLServer mode, filled from a T-SQL-like
 * script (USE <database> switches the database the next statements fill), served on 127.0.0.1
 * over H2's TCP protocol at the instance's port, with logins given at its start. StandInDriver
 * is the client for the jdbc:sqlserver:// and jdbc:jtds:sqlserver:// URLs. It also answers the
 * SQL Server Browser's UDP requests with the instance named in its data.
 *
 * The script's master database holds the instance's own values: standin.serverproperty (one row,
 * a column per SERVERPROPERTY name) and standin.globalvariables (one row, a column per @@ name).
 *
 * Start: java stubs.mssql.SqlServerStandIn <script file or class path resource> [--port 1433]
 *        [--browser-port 1434] --login user:password [--login ...]
 */
package stubs.mssql;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.Server;

import stubs.mssql.Tsql.Token;

public final class SqlServerStandIn implements AutoCloseable {
	static {
		// H2 reads this once: its TCP server then listens on loopback only
		if (System.getProperty("h2.bindAddress") == null) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
		}
	}

	private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	private final Server server;
	private final Map<String, String> logins;
	/** Open embedded connections, one per database; they also keep the databases in memory. */
	private final Map<String, Connection> databases = new LinkedHashMap<>();
	/** The open databases of every instance in this process by H2 name, for Catalog.objectId. */
	static final Map<String, Connection> OPEN = new ConcurrentHashMap<>();
	private DatagramSocket browser;

	private SqlServerStandIn(Server server, Map<String, String> logins) {
		this.server = server;
		this.logins = logins;
	}

	/**
	 * Starts an instance at port (0: a free one) with the script's data, and its Browser answer at
	 * browserPort (negative: none).
	 */
	public static SqlServerStandIn start(String script, int port, int browserPort, Map<String, String> logins) throws IOException, SQLException {
		if (logins.isEmpty()) {
			throw new IllegalArgumentException("at least one login is needed");
		}
		SqlServerStandIn instance = new SqlServerStandIn(Server.createTcpServer("-tcpPort", String.valueOf(port)).start(), logins);
		try {
			instance.load(read(script));
			if (browserPort >= 0) {
				instance.startBrowser(browserPort);
			}
		} catch (IOException | SQLException | RuntimeException e) {
			instance.close();
			throw e;
		}
		return instance;
	}

	public int getPort() {
		return server.getPort();
	}

	/** The in-memory database name of a SQL Server database of the instance at port. */
	static String memName(int port, String database) {
		return "mssql" + port + "_" + Tsql.lower(database).replaceAll("[^a-z0-9_]", "_");
	}

	private static String read(String script) throws IOException {
		if (Files.isRegularFile(Path.of(script))) {
			return Files.readString(Path.of(script), StandardCharsets.UTF_8);
		}
		try (InputStream in = SqlServerStandIn.class.getClassLoader().getResourceAsStream(script)) {
			if (in == null) {
				throw new IOException("No such script file or resource: " + script);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void load(String script) throws SQLException {
		Connection current = database("master");
		for (List<Token> statement : Tsql.split(script)) {
			List<Token> words = Tsql.words(statement);
			if (words.get(0).is("USE") && words.size() == 2) {
				current = database(words.get(1).name());
			} else {
				try (Statement s = current.createStatement()) {
					s.execute(Tsql.text(statement));
				}
			}
		}
		// session ids of new logins follow the highest one in the data
		try (Statement s = database("master").createStatement()) {
			// Session ids start at 51, or one past the highest spid in sys.sysprocesses if that is
			// higher; for example, data whose highest spid is 60 makes the first new login get 61.
			int first = 51;
			try (ResultSet rs = s.executeQuery("SELECT MAX(spid) FROM sys.sysprocesses")) {
				if (rs.next() && rs.getObject(1) != null) {
					first = Math.max(first, rs.getInt(1) + 1);
				}
			} catch (SQLException e) {
				// the data has no sessions
			}
			s.execute("CREATE SCHEMA IF NOT EXISTS standin");
			s.execute("CREATE SEQUENCE IF NOT EXISTS standin.session_id START WITH " + first);
		}
	}

	/** The embedded connection to a database, which is created with the logins when new. */
	private Connection database(String name) throws SQLException {
		String key = Tsql.lower(name);
		Connection c = databases.get(key);
		if (c == null) {
			Map.Entry<String, String> admin = logins.entrySet().iterator().next();
			Properties props = new Properties();
			props.setProperty("user", admin.getKey());
			props.setProperty("password", admin.getValue());
			c = new org.h2.Driver().connect("jdbc:h2:mem:" + memName(getPort(), name) + H2_SETTINGS, props);
			try (Statement s = c.createStatement()) {
				for (Map.Entry<String, String> login : logins.entrySet()) {
					if (login != admin) {
						s.execute("CREATE USER IF NOT EXISTS \"" + login.getKey().toUpperCase().replace("\"", "\"\"") + "\" PASSWORD "
								+ Tsql.literal(login.getValue()) + " ADMIN");
					}
				}
				s.execute("CREATE SCHEMA IF NOT EXISTS sys");
				s.execute("CREATE SCHEMA IF NOT EXISTS dbo");
				s.execute("SET SCHEMA dbo");
			}
			databases.put(key, c);
			OPEN.put(memName(getPort(), name), c);
		}
		return c;
	}

	/** Answers the SQL Server Browser's requests for the instance list (0x02, 0x03) and for this instance (0x04). */
	private void startBrowser(int browserPort) throws IOException, SQLException {
		String instance;
		try (Statement s = database("master").createStatement();
				ResultSet rs = s.executeQuery("SELECT * FROM standin.serverproperty")) {
			rs.next();
			Object name = rs.getObject("InstanceName");
			instance = "ServerName;" + rs.getString("MachineName") + ";InstanceName;" + (name != null ? name : "MSSQLSERVER")
					+ ";IsClustered;" + (rs.getInt("IsClustered") == 1 ? "Yes" : "No") + ";Version;" + rs.getString("ProductVersion")
					+ ";tcp;" + getPort() + ";;";
		}
		// The Browser answer listens only on the loopback address at browserPort, while the SQL
		// Server Browser service listens on UDP across the machine's interfaces.
		browser = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), browserPort));
		byte[] payload = instance.getBytes(StandardCharsets.US_ASCII);
		byte[] reply = new byte[3 + payload.length];
		reply[0] = 0x05;
		reply[1] = (byte) payload.length;
		reply[2] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, reply, 3, payload.length);
		String instanceName = instance.split(";")[3];
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while (!browser.isClosed()) {
				try {
					DatagramPacket request = new DatagramPacket(buffer, buffer.length);
					browser.receive(request);
					// Only a first byte of 0x02 or 0x03, or 0x04 naming this instance (NULs
					// removed, case ignored), gets a reply, and every reply is the single 0x05
					// record built above.
					boolean asked = buffer[0] == 0x02 || buffer[0] == 0x03
							|| buffer[0] == 0x04 && new String(buffer, 1, request.getLength() - 1, StandardCharsets.US_ASCII)
									.replace("\0", "").equalsIgnoreCase(instanceName);
					if (request.getLength() > 0 && asked) {
						browser.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed, or a broken request
				}
			}
		}, "stand-in SQL Server Browser");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		if (browser != null) {
			browser.close();
		}
		OPEN.values().removeAll(databases.values());
		for (Connection c : databases.values()) {
			try (Statement s = c.createStatement()) {
				s.execute("SHUTDOWN");
			} catch (SQLException e) {
				// already gone
			}
		}
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: SqlServerStandIn <script file or resource> [--port 1433] [--browser-port 1434] --login user:password [--login ...]");
			System.exit(2);
		}
		int port = 1433;
		int browserPort = 1434;
		Map<String, String> logins = new LinkedHashMap<>();
		List<String> rest = new ArrayList<>(List.of(args).subList(1, args.length));
		for (int i = 0; i + 1 < rest.size(); i += 2) {
			switch (rest.get(i)) {
			case "--port":
				port = Integer.parseInt(rest.get(i + 1));
				break;
			case "--browser-port":
				browserPort = Integer.parseInt(rest.get(i + 1));
				break;
			case "--login":
				String[] login = rest.get(i + 1).split(":", 2);
				logins.put(login[0], login.length > 1 ? login[1] : "");
				break;
			default:
				throw new IllegalArgumentException("unknown option " + rest.get(i));
			}
		}
		SqlServerStandIn instance = start(args[0], port, browserPort, logins);
		System.out.println("stand-in SQL Server on 127.0.0.1:" + instance.getPort() + (browserPort >= 0 ? ", Browser on UDP 127.0.0.1:" + browserPort : ""));
		Runtime.getRuntime().addShutdownHook(new Thread(instance::close));
		Thread.currentThread().join();
	}
}
