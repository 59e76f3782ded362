package com.fennerix.discovery.probe.sccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.collection.MemberOfCollection;
import com.fennerix.cim.core.software.SoftwareIdentity;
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
	 * USER and PW must match the only login given to SqlServerStandIn.start, and credential()
	 * turns them into a UserCredential.
	 */
	static final String USER = "cmreader";
	static final String PW = "Sccm-Secret1";
	static final Target LOCAL = new Target("127.0.0.1");
	/**
	 * Shared by the tests that only read; tests that modify data open their own instance in
	 * try-with-resources.
	 */
	static SqlServerStandIn server;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void start() throws Exception {
		// The map holds the one login the server accepts, which is why a wrong password produces
		// the server's login error in credentialTestWithWrongPasswordFails.
		server = SqlServerStandIn.start("mssql/sccm.sql", 0, -1, Map.of(USER, PW));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void inventoryOfTheSiteDatabase() throws Exception {
		// The probe is pointed at the server's actual port; ignoreDisks is set to "false", and the
		// test expects three LogicalDisk elements below.
		Set<Option<?>> options = Set.of(NodeRunner.option("port", String.valueOf(server.getPort())), NodeRunner.option("ignoreDisks", "false"));
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, LOCAL, List.of(credential(PW)), options, null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			CachingModelInstanceImpl model = (CachingModelInstanceImpl) r.getData();
			// Collectors.toMap throws IllegalStateException on a duplicate key, so two computers
			// with the same name would fail here rather than in the next assertion.
			Map<String, ComputerSystem> computers = model.getElements(ComputerSystem.class).stream()
					.collect(Collectors.toMap(ComputerSystem::getName, c -> c));
			assertEquals(Set.of("WS-0042", "SRV-APP01"), computers.keySet());
			// The instance ID is a value from the computer's row followed by ".SCCMComputer", not
			// the computer name.
			assertEquals("5CG1234XYZ.SCCMComputer", computers.get("WS-0042").getInstanceID());
			assertEquals(Set.of("Microsoft Windows 10 Enterprise", "Microsoft Windows Server 2019 Standard"),
					model.getElements(OperatingSystem.class).stream().map(OperatingSystem::getCaption).collect(Collectors.toSet()));
			// Three processors across the two computers, so at least one computer has more than
			// one.
			assertEquals(3, model.getElements(Processor.class).size());
			// Set.equals compares only members, so the ordered TreeSet still equals the unordered
			// Set.of.
			assertEquals(Set.of("00:1A:2B:3C:4D:5E", "00:50:56:A1:B2:C3"),
					model.getElements(LANEndpoint.class).stream().map(LANEndpoint::getMACAddress).collect(Collectors.toCollection(TreeSet::new)));
			assertEquals(Set.of("jdoe", "asmith"), model.getElements(Account.class).stream().map(Account::getName).collect(Collectors.toSet()));
			assertEquals(3, model.getElements(LogicalDisk.class).size());
			// Elements are looked up by instance ID; the doubled backslash in the Java literal is
			// a single backslash in the ID.
			assertEquals("SMS00001", model.getElement(ConcreteCollection.class, "root\\sms\\site_P01.sms_collection.P0100014.Workstations")
					.getCustomAttribute("limitToCollectionID"));
			// TPM and workstation status rows are joined to the computers and offered as their attributes
			String attributes = node.events().stream().filter(e -> e.startsWith("event probeAttributes")).findFirst().orElse("");
			assertTrue(attributes.contains("[COMPUTER_SYSTEM][[v_GS_TPM]:specversion0]"), attributes);
			assertTrue(attributes.contains("[COMPUTER_SYSTEM][[v_GS_WORKSTATION_STATUS]:lasthwscan]"), attributes);
		}
	}

	@Test
	void aFailingQueryFailsTheInventory() throws Exception {
		// A second server, because the view dropped below would otherwise be missing for every
		// later test using the shared one; the jTDS connection is opened only to change its
		// schema.
		try (SqlServerStandIn other = SqlServerStandIn.start("mssql/sccm.sql", 0, -1, Map.of(USER, PW));
				Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + other.getPort(), USER, PW);
				Statement s = c.createStatement();
				NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			// Only this view is removed, so exactly one query fails and the expected message reads
			// "1 SQL queries failed".
			s.execute("DROP VIEW [CM_P01].[dbo].[v_GS_TPM]");
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), LOCAL, List.of(credential(PW)),
					Set.of(NodeRunner.option("port", String.valueOf(other.getPort()))), null, null);
			// A single failed query makes the whole result FAILED rather than OK with partial
			// data.
			assertEquals(ProbeResult.Status.FAILED, r.getStatus(), r.getMessage());
			assertEquals("1 SQL queries failed", r.getMessage());
		}
	}

	@Test
	void rowsWithoutTimesAndAUserUnderTwoResourceIdsKeepTheirElementsAndLinks() throws Exception {
		// Own server again, since the inserted rows would change what the shared-server inventory
		// test counts.
		try (SqlServerStandIn other = SqlServerStandIn.start("mssql/sccm.sql", 0, -1, Map.of(USER, PW));
				Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + other.getPort(), USER, PW);
				Statement s = c.createStatement();
				NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			// 7-Zip deployed to All Systems too, with no deployment time, and a client result there with no start time
			s.execute("INSERT INTO [CM_P01].[dbo].[AppDeploymentSummary] VALUES (16777302, 16777501, 16777500, 'SMS00001', '7-Zip', NULL)");
			s.execute("INSERT INTO [CM_P01].[dbo].[AppDeploymentResults] VALUES (16777221, 16777500, 16777501, 'SMS00001', NULL, 4000)");
			// jdoe's account (same GUID) also under a renamed login, which is SRV-APP01's primary user
			s.execute("INSERT INTO [CM_P01].[dbo].[User_DISC] VALUES (2063597572, 'john.doe', 'CORP\\john.doe (John Doe)', 'CORP\\john.doe', 'CORP',"
					+ " 'CORP.EXAMPLE.COM', 'John Doe', 'John Doe', 'john.doe@corp.example.com', 'jdoe@corp.example.com',"
					+ " 'CN=John Doe,OU=Staff,DC=corp,DC=example,DC=com', 'S-1-5-21-1004336348-1177238915-682003330-1602',"
					+ " '8E2B9C4F-3A71-4D0E-9B3A-5C1F2E7D6A01', 513, '2019-05-06 08:30:00', '2021-06-15 02:00:00')");
			// The relation row points at resource 16777221, the same resource as the inserted
			// deployment result, and uses the renamed login.
			s.execute("INSERT INTO [CM_P01].[dbo].[UserMachineRelation] VALUES (25165828, 16777221, 'CORP\\john.doe', 1, 1, '2023-01-02 11:00:00')");
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), LOCAL, List.of(credential(PW)),
					Set.of(NodeRunner.option("port", String.valueOf(other.getPort()))), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			CachingModelInstanceImpl model = (CachingModelInstanceImpl) r.getData();
			// A deployment instance ID ends with the collection ID and the deployment time; with a
			// NULL time the last part is the literal "null", so the row still yields its own
			// element.
			assertEquals(Set.of("SCCMDeployment.16777501.16777500.P0100014.1705392000000", "SCCMDeployment.16777501.16777500.SMS00001.null"),
					model.getElements(SoftwareIdentity.class).stream().map(SoftwareIdentity::getInstanceID)
							.filter(id -> id.startsWith("SCCMDeployment.")).collect(Collectors.toSet()));
			// Each string is "<first instance ID> <second instance ID>" of a MemberOfCollection
			// association whose first side ends in ".SCCMPrimaryUser".
			Set<String> primaryUsers = model.getAssociations().stream().filter(a -> a instanceof MemberOfCollection
					&& a.getFirst().getInstanceID().endsWith(".SCCMPrimaryUser")).map(a -> a.getFirst().getInstanceID() + " " + a.getSecond().getInstanceID())
					.collect(Collectors.toSet());
			// Both computers link to the same user element, keyed by the GUID, so the two logins
			// with one GUID yield one account with two links rather than two accounts.
			assertTrue(primaryUsers.contains("5CG1234XYZ.SCCMComputer.SCCMPrimaryUser SCCM.usr.8E2B9C4F-3A71-4D0E-9B3A-5C1F2E7D6A01"), primaryUsers.toString());
			assertTrue(primaryUsers.contains("7XK9Q33.SCCMComputer.SCCMPrimaryUser SCCM.usr.8E2B9C4F-3A71-4D0E-9B3A-5C1F2E7D6A01"), primaryUsers.toString());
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
		// The server's login error text comes back unchanged as the result message.
		assertEquals("Login failed for user '" + USER + "'.", t.getMessage());
	}

	private static Credential credential(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}

	/**
	 * Uses the shared server's port, so both credential tests run against the unmodified database.
	 */
	private CredentialTestResult test(Credential cred) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			return node.testCredential(pd.getPlatform().getPlatformName(), LOCAL, cred,
					Set.of(NodeRunner.option("port", String.valueOf(server.getPort()))));
		}
	}
}
