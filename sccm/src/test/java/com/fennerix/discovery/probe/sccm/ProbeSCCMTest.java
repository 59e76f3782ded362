/*
 * Runs the inventory probe and its credential test end to end through NodeRunner, against a local
 * SQL Server loaded from the site database script. The shared server is started once before all
 * tests and closed after them, and each test builds its own node in a temporary directory. The
 * failing-query test starts a second server, so that dropping a view there leaves the shared one
 * intact for the other tests.
 */
package com.fennerix.discovery.probe.sccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.CachingModelInstanceImpl;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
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
 * The SCCM jobs through the node against the stand-in SQL Server of stubs.mssql, loaded with stubs'
 * mssql/sccm.sql (site database CM_P01 with the computers WS-0042 and SRV-APP01).
 */
class ProbeSCCMTest {
	/**
	 * The only login the servers accept, and the user name in every credential built by
	 * credential().
	 */
	static final String USER = "cmreader";
	/**
	 * The password the servers accept; the wrong-password test prefixes it to get one that is
	 * refused.
	 */
	static final String PW = "Sccm-Secret1";
	/**
	 * Every probe targets the local host, where the servers listen.
	 */
	static final Target LOCAL = new Target("127.0.0.1");
	static SqlServerStandIn server;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void start() throws Exception {
		// Started once with the site database script and a single login, and its port is read back
		// later with getPort().
		server = SqlServerStandIn.start("mssql/sccm.sql", 0, -1, Map.of(USER, PW));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void inventoryOfTheSiteDatabase() throws Exception {
		// The port option points the probe at the shared server, and ignoreDisks is set to false,
		// which goes with the logical disk count checked below.
		Set<Option<?>> options = Set.of(NodeRunner.option("port", String.valueOf(server.getPort())), NodeRunner.option("ignoreDisks", "false"));
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, LOCAL, List.of(credential(PW)), options, null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			// The result data is cast to the model implementation so its elements can be listed by
			// class.
			CachingModelInstanceImpl model = (CachingModelInstanceImpl) r.getData();
			// Collectors.toMap throws on a duplicate key, so two computers with the same name
			// would fail the test here.
			Map<String, ComputerSystem> computers = model.getElements(ComputerSystem.class).stream()
					.collect(Collectors.toMap(ComputerSystem::getName, c -> c));
			assertEquals(Set.of("WS-0042", "SRV-APP01"), computers.keySet());
			// The instance ID expected here follows from the script's data for that computer.
			assertEquals("5CG1234XYZ.SCCMComputer", computers.get("WS-0042").getInstanceID());
			assertEquals(Set.of("Microsoft Windows 10 Enterprise", "Microsoft Windows Server 2019 Standard"),
					model.getElements(OperatingSystem.class).stream().map(OperatingSystem::getCaption).collect(Collectors.toSet()));
			// Three processors in total across the two computers.
			assertEquals(3, model.getElements(Processor.class).size());
			assertEquals(Set.of("00:1A:2B:3C:4D:5E", "00:50:56:A1:B2:C3"),
					model.getElements(LANEndpoint.class).stream().map(LANEndpoint::getMACAddress).collect(Collectors.toCollection(TreeSet::new)));
			assertEquals(Set.of("jdoe", "asmith"), model.getElements(Account.class).stream().map(Account::getName).collect(Collectors.toSet()));
			assertEquals(3, model.getElements(LogicalDisk.class).size());
			// TPM and workstation status rows are joined to the computers and offered as their attributes
			String attributes = node.events().stream().filter(e -> e.startsWith("event probeAttributes")).findFirst().orElse("");
			assertTrue(attributes.contains("[COMPUTER_SYSTEM][[v_GS_TPM]:specversion0]"), attributes);
			assertTrue(attributes.contains("[COMPUTER_SYSTEM][[v_GS_WORKSTATION_STATUS]:lasthwscan]"), attributes);
		}
	}

	@Test
	void aFailingQueryFailsTheInventory() throws Exception {
		// A separate server is started so that dropping a view does not affect the shared server
		// the other tests use.
		try (SqlServerStandIn other = SqlServerStandIn.start("mssql/sccm.sql", 0, -1, Map.of(USER, PW));
				Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + other.getPort(), USER, PW);
				Statement s = c.createStatement();
				NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			// Dropping the TPM view makes exactly one of the probe's queries fail.
			s.execute("DROP VIEW [CM_P01].[dbo].[v_GS_TPM]");
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), LOCAL, List.of(credential(PW)),
					Set.of(NodeRunner.option("port", String.valueOf(other.getPort()))), null, null);
			assertEquals(ProbeResult.Status.FAILED, r.getStatus(), r.getMessage());
			// The probe's message reports how many queries failed, here one.
			assertEquals("1 SQL queries failed", r.getMessage());
		}
	}

	@Test
	void credentialTestFindsTheSiteDatabase() throws Exception {
		CredentialTestResult t = test(credential(PW));
		assertEquals(CredentialTestResult.Result.OK, t.getResult(), t.getMessage());
	}

	@Test
	void credentialTestWithWrongPasswordFails() throws Exception {
		CredentialTestResult t = test(credential("wrong-" + PW));
		assertEquals(CredentialTestResult.Result.FAILED, t.getResult(), t.getMessage());
		// The message names the refused user and must match exactly.
		assertEquals("Login failed for user '" + USER + "'.", t.getMessage());
	}

	private static Credential credential(String password) throws Exception {
		// Every credential is a UserCredential with the shared user name and the given password.
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}

	private CredentialTestResult test(Credential cred) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// The credential test runs for the probe's platform and is pointed at the shared
			// server by the port option.
			return node.testCredential(pd.getPlatform().getPlatformName(), LOCAL, cred,
					Set.of(NodeRunner.option("port", String.valueOf(server.getPort()))));
		}
	}
}
