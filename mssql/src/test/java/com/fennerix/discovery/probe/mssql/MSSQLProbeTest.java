/*
 * Runs the MS SQL probe and credential test through NodeRunner against one local server, started
 * once for the whole class and closed after it. A plain target only finds and spawns instances,
 * while a SpecifiedTarget carrying the port option gets a full inventory whose elements are
 * checked by type and name. The credential tests send the port as "msSqlPort" and compare the
 * exact messages.
 */
package com.fennerix.discovery.probe.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.CachingModelInstanceImpl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mssql.SqlServerStandIn;

/**
 * The MS SQL jobs through the node against the stand-in SQL Server of stubs.mssql, loaded with
 * stubs' mssql/instance.sql (SQLHOST, SQL Server 2008 R2, user databases SalesDB and HRDB), with
 * its Browser answer on UDP 127.0.0.1:1434, where the probe asks.
 */
class MSSQLProbeTest {
	/**
	 * The login the server is started with; every credential uses this user name.
	 */
	static final String USER = "discovery";
	static final String PW = "Mssql-Secret1";
	static final Target LOCAL = new Target("127.0.0.1");
	/**
	 * Shared by every test, so the tests must not change its data.
	 */
	static SqlServerStandIn server;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void start() throws Exception {
		// The TCP port is not fixed here: tests read it back with getPort(). 1434 is where the
		// browser answers.
		server = SqlServerStandIn.start("mssql/instance.sql", 0, 1434, Map.of(USER, PW));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void plainTargetSpawnsTheInstanceTheBrowserLists() throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// With no port option the probe inventories nothing; it only spawns targets for the
			// instances listed.
			ProbeResult r = node.runProbe(pd, LOCAL, List.of(credential(PW)), Set.of(), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			assertEquals("Spawned 1 new targets for found instances", r.getMessage());
			List<String> found = node.events().stream().filter(e -> e.startsWith("event newTarget")).collect(Collectors.toList());
			// Both newTarget events must carry the local address and the server's actual port.
			assertEquals(2, found.size(), found.toString());
			assertTrue(found.stream().allMatch(e -> e.contains("127.0.0.1") && e.contains(String.valueOf(server.getPort()))), found.toString());
		}
	}

	@Test
	void inventoryOfSpecifiedTarget() throws Exception {
		Credential cred = credential(PW);
		// The platform name, the credential with id 1L and the port option send the probe straight
		// to inventory.
		SpecifiedTarget target = new SpecifiedTarget(LOCAL, "MS SQL", true, cred, 1L, OptionDef.MSSQL_PORT.option(server.getPort()));
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, target, List.of(cred), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			// The cast is needed for getElements(Class).
			CachingModelInstanceImpl model = (CachingModelInstanceImpl) r.getData();

			DatabaseSystem db = model.getElements(DatabaseSystem.class).iterator().next();
			assertEquals("SQLHOST", db.getName());
			assertEquals("10.50.6000.34", db.getCustomAttribute("version_number"));
			assertEquals("Standard Edition (64-bit)", db.getCustomAttribute("edition"));
			// The lists are compared in order, so their order is part of the expected result.
			assertEquals(List.of("public", "sysadmin", "securityadmin", "dbcreator"), db.getCustomAttribute("roles"));
			assertEquals(List.of("sa", "NT AUTHORITY\\SYSTEM", "app_user", "report_reader"), db.getCustomAttribute("users"));
			assertEquals(List.of("REPORTSRV"), db.getCustomAttribute("linked_servers"));
			// 6144 MB in bytes: 6144 × 1024 × 1024 = 6442450944, as a Long.
			assertEquals(6144L * 1024 * 1024, db.getCustomAttribute("maximum_size"));

			Map<String, CommonDatabase> databases = model.getElements(CommonDatabase.class).stream()
					.collect(Collectors.toMap(CommonDatabase::getName, d -> d));
			assertEquals(Set.of("master", "tempdb", "model", "msdb", "SalesDB", "HRDB"), databases.keySet());
			CommonDatabase sales = databases.get("SalesDB");
			assertEquals(2, sales.getCustomAttribute("number_of_tables"));
			assertEquals(4, sales.getCustomAttribute("number_of_indexes"));
			// 120 MB in bytes as a Long, while the counts above are Integers, so 2 and 4 have no
			// L.
			assertEquals(120L * 1024 * 1024, sales.getCustomAttribute("database_size"));
			assertEquals(1, sales.getCustomAttribute("numBlockedSessions"));
			assertEquals("FULL", sales.getCustomAttribute("recoveryModel"));
			assertEquals(true, sales.getCustomAttribute("has_backup"), "full backups and no differential one");
			assertEquals(12, model.getElements(LogicalFile.class).size());

			Set<String> jobs = model.getElements(ConcreteJob.class).stream().map(ConcreteJob::getName).collect(Collectors.toCollection(TreeSet::new));
			assertEquals(Set.of("HRDB index maintenance", "SalesDB nightly backup"), jobs);
			Set<String> roles = model.getElements(Role.class).stream().map(Role::getName).collect(Collectors.toCollection(TreeSet::new));
			// "public" appears in the roles attribute but not as a Role element.
			assertEquals(Set.of("dbcreator", "securityadmin", "sysadmin"), roles);
			assertEquals("127.0.0.1", model.getElements(IPProtocolEndpoint.class).iterator().next().getIPv4Address());
		}
	}

	@Test
	void credentialTestLogsIn() throws Exception {
		CredentialTestResult t = test(credential(PW));
		assertEquals(CredentialTestResult.Result.OK, t.getResult(), t.getMessage());
		assertEquals("Login succeeded: SQL Server 2008 R2 (auth: SQL, encryption:FALSE)", t.getMessage());
	}

	@Test
	void credentialTestWithWrongPasswordFailsWithTheServersLoginError() throws Exception {
		CredentialTestResult t = test(credential("wrong-" + PW));
		assertEquals(CredentialTestResult.Result.FAILED, t.getResult(), t.getMessage());
		// The server's own login error is passed through with its error code and SQL state.
		assertEquals("Login failed for user '" + USER + "'. (errorcode: 18456) (sqlstate: 28000)", t.getMessage());
	}

	private static Credential credential(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}

	/**
	 * A fresh node per call. The port goes in as the "msSqlPort" option because the plain target
	 * carries none.
	 */
	private CredentialTestResult test(Credential cred) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			return node.testCredential(pd.getPlatform().getPlatformName(), LOCAL, cred,
					Set.of(NodeRunner.option("msSqlPort", String.valueOf(server.getPort()))));
		}
	}
}
