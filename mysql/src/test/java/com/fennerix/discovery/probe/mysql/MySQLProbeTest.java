/*
 * Tests the MySQL probe end to end by running it through a NodeRunner against a live local server.
 * A single socket check before any test decides whether the whole class runs at all. Each test
 * opens its own node in a fresh temp directory, registers the probe from system properties and
 * closes the node through try-with-resources. The helper `one` pulls the single element of a given
 * type out of a result, so the asserts can read its attributes.
 */
package com.fennerix.discovery.probe.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;

import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL jobs through the node against the MariaDB of .ci/servers/mariadb.sh on 127.0.0.1:3306
 * (user discovery; databases shop with 2 tables and warehouse with 3) and its replica of
 * .ci/servers/mariadb-replica.sh on 127.0.0.1:3307.
 */
class MySQLProbeTest {
	/**
	 * Holds only the address; the port comes from the probe's default or from a target option.
	 */
	static final Target LOCAL = new Target("127.0.0.1");

	@TempDir
	Path tempDir;

	@BeforeAll
	static void server() {
		boolean up;
		// A plain TCP connect only shows that something listens on the port; no login is tried.
		try (Socket s = new Socket("127.0.0.1", 3306)) {
			up = true;
		} catch (Exception e) {
			up = false;
		}
		// A false assumption aborts every test in the class as skipped rather than failed.
		assumeTrue(up, "MariaDB of .ci/servers/mariadb.sh is not running on 127.0.0.1:3306");
	}

	/**
	 * Every test uses the fixed user "discovery"; only the password varies, which is how the
	 * access-denied case is built.
	 */
	static Credential cred(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", "discovery", "password", password));
	}

	@Test
	void inventoryGivesSystemDatabasesWithTableCountsAndService() throws Exception {
		ProbeResult r;
		// The result is kept outside the try, so the asserts run after the node is closed.
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			r = node.runProbe(pd, LOCAL, List.of(cred("D1sc0very!Pw")), Set.of(), null, null);
			NodeRunner.print(r, System.out);
		}
		// The probe's message is passed in, so a failed status shows why.
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		ComputerSystem cs = one(r, ComputerSystem.class);
		DatabaseSystem db = one(r, DatabaseSystem.class);
		assertTrue(String.valueOf(db.getCustomAttribute("version_number")).contains("MariaDB"), db.getCustomAttributes().toString());
		// MariaDB reports expire_logs_days as a decimal such as 0.000000
		assertTrue(db.getCustomAttribute("logs_expire_days") instanceof Long, db.getCustomAttributes().toString());
		// The database system ID is the computer system ID plus ":3306"; for example "h1" gives
		// "h1:3306".
		assertEquals(cs.getInstanceID() + ":3306", db.getInstanceID());
		// Collects every CommonDatabase name with its table count; a repeated name keeps the last
		// value, and databases other than shop and warehouse are ignored.
		Map<String, Object> tables = new java.util.HashMap<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (e instanceof CommonDatabase) {
				tables.put(((CommonDatabase) e).getName(), e.getCustomAttribute("number_of_tables"));
			}
		}
		// The expected 2 is boxed to Integer, and Integer.equals fails for a Long, so the count
		// must be stored as an Integer.
		assertEquals(2, tables.get("shop"), tables.toString());
		assertEquals(3, tables.get("warehouse"), tables.toString());
		// The port attribute is compared as the String "3306", not as a number.
		assertEquals("3306", one(r, DatabaseService.class).getCustomAttribute("port"));
	}

	@Test
	void specifiedTargetWithoutPortUsesTheDefaultPort() throws Exception {
		Credential cred = cred("D1sc0very!Pw");
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// No port option is given, so the expected "3306" proves the default port is used.
			ProbeResult r = node.runProbe(pd, new SpecifiedTarget(LOCAL, pd.getPlatform().getPlatformName(), false, cred), List.of(cred),
					Set.of(), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			assertEquals("3306", one(r, DatabaseService.class).getCustomAttribute("port"));
		}
	}

	@Test
	void replicaGivesItsMaster() throws Exception {
		Credential cred = cred("D1sc0very!Pw");
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// The port option sends the probe to the replica on 3307.
			ProbeResult r = node.runProbe(pd, new SpecifiedTarget(LOCAL, pd.getPlatform().getPlatformName(), false, cred, NodeRunner.option("port", "3307")),
					List.of(cred), Set.of(), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			DatabaseSystem db = one(r, DatabaseSystem.class);
			assertEquals("127.0.0.1", db.getCustomAttribute("master_host"), db.getCustomAttributes().toString());
			assertEquals("repl", db.getCustomAttribute("master_user"));
			assertEquals("3306", db.getCustomAttribute("master_port"));
		}
	}

	@Test
	void credentialTestIsOkAndWrongPasswordIsAccessDenied() throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
			CredentialTestResult ok = node.testCredential(platform, LOCAL, cred("D1sc0very!Pw"), Set.of());
			assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
			CredentialTestResult denied = node.testCredential(platform, LOCAL, cred("wrong-password"), Set.of());
			// A wrong password must give ACCESS_DENIED specifically, not just any non-OK result.
			assertEquals(CredentialTestResult.Result.ACCESS_DENIED, denied.getResult(), denied.getMessage());
		}
	}

	static <T extends ManagedElement> T one(ProbeResult r, Class<T> type) {
		T found = null;
		for (ManagedElement e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				// A second match fails here because found is already set.
				assertEquals(null, found, "more than one " + type.getSimpleName());
				found = type.cast(e);
			}
		}
		// Fails when no element of the type is present.
		assertNotNull(found, "no " + type.getSimpleName());
		return found;
	}
}
