/*
 * Runs the Custom SQL probe through a NodeRunner against a local MariaDB and checks statuses,
 * found targets, elements and log lines. A @BeforeAll check stops the whole class early when
 * nothing listens on port 3306. cred builds a CustomSQLCredential from three queries, run probes
 * either the bare address or a SpecifiedTarget, and element finds an element by instance ID. Each
 * test opens its own node in the JUnit temp directory, so runs do not share state.
 */
package com.fennerix.discovery.probe.custom.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeLogLine;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;

import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Custom SQL jobs through the node against the MariaDB of .ci/servers/mariadb.sh on
 * 127.0.0.1:3306 (database assets: rows 1-3 of each table are valid, the others are rows the probe
 * rejects).
 */
class ProbeCustomSQLTest {
	static final Target LOCAL = new Target("127.0.0.1");
	/**
	 * Backquoted aliases become the column names the probe reads, e.g. `Asset Serial Number` is
	 * checked below as the customAssetSerialNumber attribute.
	 */
	static final String COMPUTERS = "SELECT host AS `Name`, dom AS `Domain`, sn AS `Asset Serial Number`, os AS `OS` FROM computers";
	static final String MOBILES = "SELECT name AS `Name`, sn AS `Asset Serial Number`, imei AS `IMEI`, model AS `Model` FROM mobile_devices";
	static final String ACCOUNTS = "SELECT login AS `Name`, dom AS `Domain`, email AS `Email` FROM user_accounts";
	/**
	 * Appended to a query it keeps only rows with id 1 to 3, e.g. COMPUTERS + VALID reads just the
	 * valid computers.
	 */
	static final String VALID = " WHERE id <= 3";

	@TempDir
	Path tempDir;

	@BeforeAll
	static void server() {
		boolean up;
		// Only a TCP connect is tried, without logging in, so a running server with other
		// credentials still passes.
		try (Socket s = new Socket("127.0.0.1", 3306)) {
			up = true;
		} catch (Exception e) {
			up = false;
		}
		// A failed assumption in @BeforeAll aborts every test of the class instead of failing
		// them.
		assumeTrue(up, "MariaDB of .ci/servers/mariadb.sh is not running on 127.0.0.1:3306");
	}

	static Credential cred(String password, String computers, String mobiles, String accounts) throws Exception {
		// Map.of gives an immutable map, so it is copied into a HashMap before the three query
		// fields are added.
		Map<String, String> f = new HashMap<>(Map.of("username", "discovery", "password", password, "sqlType", "MYSQL", "sqlDatabase", "assets"));
		f.put("computerQuery", computers);
		f.put("mobileDeviceQuery", mobiles);
		f.put("userAccountQuery", accounts);
		return NodeRunner.credential("CustomSQLCredential", f);
	}

	/**
	 * With specified false the bare LOCAL target is probed; with true it is wrapped with the
	 * platform name and the credential. The node is closed before the result is handed back.
	 */
	ProbeResult run(Credential cred, boolean specified) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			Target target = specified ? new SpecifiedTarget(LOCAL, pd.getPlatform().getPlatformName(), true, cred) : LOCAL;
			ProbeResult r = node.runProbe(pd, target, List.of(cred), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			return r;
		}
	}

	@Test
	void plainTargetGivesOneSpecifiedTargetPerCredential() throws Exception {
		// One credential against a plain target must give PARTIAL_OK and exactly one
		// SpecifiedTarget for the CustomSQL platform.
		ProbeResult r = run(cred("D1sc0very!Pw", COMPUTERS + VALID, "", ""), false);
		assertEquals(ProbeResult.Status.PARTIAL_OK, r.getStatus(), r.getMessage());
		assertEquals(1, r.getFoundTargets().size(), r.getFoundTargets().toString());
		SpecifiedTarget t = (SpecifiedTarget) r.getFoundTargets().iterator().next();
		assertEquals("CustomSQL", t.getPlatformName());
		assertEquals("127.0.0.1", t.getAddress());
		assertEquals("assets", ((com.fennerix.discovery.cred.CustomSQLCredential) t.getCredential()).getSqlDatabase());
	}

	@Test
	void specifiedTargetGivesComputersMobilesAndAccounts() throws Exception {
		ProbeResult r = run(cred("D1sc0very!Pw", COMPUTERS + VALID, MOBILES + VALID, ACCOUNTS + VALID), true);
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		// The expected ID joins the type, Name, Domain and serial values of the first valid
		// computer row.
		ManagedElement pc = element(r, "customprobe.computer.pc-alpha.corp.example.SN-A1001");
		assertTrue(pc instanceof ComputerSystem);
		assertEquals("corp.example", pc.getCustomAttribute("domain"));
		assertEquals("SN-A1001", pc.getCustomAttribute("customAssetSerialNumber"));
		ManagedElement phone = null;
		int computers = 0, accounts = 0;
		for (ManagedElement e : r.getData().getElements()) {
			if ("356938035643809".equals(e.getCustomAttribute("customIMEI"))) {
				phone = e;
			}
			computers += e instanceof ComputerSystem ? 1 : 0;
			accounts += e instanceof Account ? 1 : 0;
		}
		assertNotNull(phone, "no mobile device with IMEI 356938035643809");
		assertEquals("MSN-0001", phone.getCustomAttribute("customAssetSerialNumber"));
		// Mobile devices are counted as ComputerSystem too, so 3 computers plus 3 mobiles give 6.
		assertEquals(6, computers, "3 computers and 3 mobile devices");
		assertEquals(3, accounts);
		assertEquals("alice.meyer@example.test", element(r, "customprobe.useraccount.ameyer.CORP.alice.meyer@example.test").getCustomAttribute("customEmail"));
	}

	@Test
	void rejectedRowsAreLeftOutWithTheirReason() throws Exception {
		// Without VALID every row is read; the status stays OK while rejected rows are left out
		// and their reasons logged.
		ProbeResult r = run(cred("D1sc0very!Pw", COMPUTERS, MOBILES, ACCOUNTS), true);
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		String log = String.join("\n", r.getLogLines().stream().map(ProbeLogLine::toString).toList());
		assertTrue(log.contains("Column 'Name' contains no value, this is required"), log);
		assertTrue(log.contains("The combination of value(s) pc-echo and corp.example in the column(s) Name and Domain already exist"), log);
		assertTrue(log.contains("The combination of value(s) 35693803 in the column(s) IMEI are not long enough"), log);
		assertNotNull(element(r, "customprobe.computer.pc-charlie.lab.example.SN-C3003"));
		for (ManagedElement e : r.getData().getElements()) {
			// No element may carry the name pc-echo, so every row of the duplicated combination is
			// dropped, not just the later one.
			assertTrue(!"pc-echo".equals(e.getProperty("Name")) && !"phone-dora".equals(e.getProperty("Name")), e.toString());
		}
	}

	@Test
	void nonSelectQueryIsRefused() throws Exception {
		// A non-SELECT query makes the credential unusable, which gives NO_VALID_CREDENTIALS and a
		// message naming the SELECT rule.
		ProbeResult r = run(cred("D1sc0very!Pw", "DELETE FROM computers", "", ""), true);
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, r.getStatus(), r.getMessage());
		assertTrue(r.getMessage().contains("only allowed to make SELECT query"), r.getMessage());
	}

	@Test
	void credentialTestIsOkAndWrongPasswordIsAnError() throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
			// The same credential passes the test with the right password and gives ERROR with the
			// server's Access denied text with a wrong one.
			CredentialTestResult ok = node.testCredential(platform, LOCAL, cred("D1sc0very!Pw", COMPUTERS + VALID, "", ""), Set.of());
			assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
			CredentialTestResult bad = node.testCredential(platform, LOCAL, cred("wrong-password", COMPUTERS + VALID, "", ""), Set.of());
			assertEquals(CredentialTestResult.Result.ERROR, bad.getResult(), bad.getMessage());
			assertTrue(bad.getMessage().contains("Access denied"), bad.getMessage());
		}
	}

	@Test
	void runAndCredentialTestCloseTheirConnections() throws Exception {
		Credential cred = cred("D1sc0very!Pw", COMPUTERS + VALID, "", "");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "discovery", "D1sc0very!Pw");
				Statement s = c.createStatement()) {
			// The counting connection has no default database, so the filter on DB = 'assets'
			// leaves it out; equal counts before and after show the run and the credential test
			// both closed their connections.
			long before = connectionsToAssets(s);
			assertEquals(ProbeResult.Status.OK, run(cred, true).getStatus());
			try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
				String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
				assertEquals(CredentialTestResult.Result.OK, node.testCredential(platform, LOCAL, cred, Set.of()).getResult());
			}
			assertEquals(before, connectionsToAssets(s));
		}
	}

	static long connectionsToAssets(Statement s) throws Exception {
		try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'discovery' AND DB = 'assets'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	static ManagedElement element(ProbeResult r, String instanceId) {
		for (ManagedElement e : r.getData().getElements()) {
			if (instanceId.equals(e.getInstanceID())) {
				return e;
			}
		}
		// With a non-null ID this assertion always fails, reporting the missing ID together with
		// the elements that were found.
		assertNull(instanceId, "no element " + instanceId + " in " + r.getData().getElements());
		return null;
	}
}
