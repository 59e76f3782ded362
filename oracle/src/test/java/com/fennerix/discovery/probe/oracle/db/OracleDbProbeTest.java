/*
 * Runs the Oracle probe through a NodeRunner against the database that OracleStandIn starts for
 * each test, reached through a system property. The inventory test indexes every returned element
 * by instance ID. It then checks the IDs, properties and associations that follow from the loaded
 * script. The other two tests check how a wrong password is reported by the credential test and by
 * a full run. The class-level timeout fails any test that is still running after two minutes.
 */
package com.fennerix.discovery.probe.oracle.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ElementClass;

import stubs.oracle.OracleStandIn;

/**
 * The Oracle probe's jobs through the node against the Oracle stand-in (stubs.oracle: H2 in Oracle
 * mode with the views of a 19c container database ORCL), reached through the setting
 * DISCOVERY_PROBE_ORACLE_JDBC_URL.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class OracleDbProbeTest {
	private static final String URL_SETTING = "DISCOVERY_PROBE_ORACLE_JDBC_URL";

	@TempDir
	File dir;

	private OracleStandIn db;

	@BeforeEach
	void startStandIn() throws Exception {
		db = OracleStandIn.start(OracleStandIn.SCRIPT, 0, "system", "Manager1");
		System.setProperty(URL_SETTING, db.url());
	}

	@AfterEach
	void stopStandIn() {
		// @AfterEach runs even after a failed test, so the property never carries a closed
		// database's URL into the next test.
		System.clearProperty(URL_SETTING);
		db.close();
	}

	private static Credential account(String password) throws Exception {
		// The descriptor type ServiceName makes connectDescriptor a service name rather than
		// another kind of descriptor.
		return NodeRunner.credential("DatabaseCredential", Map.of("username", "system", "password", password,
				"connectDescriptorType", "ServiceName", "connectDescriptor", "ORCL"));
	}

	@Test
	void inventory() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, new Target("127.0.0.1"), List.of(account("Manager1")), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			// The credential results are keyed by Long, and 1L addresses the one credential
			// passed; an int key 1 would not match.
			assertEquals(CredentialResult.Status.OK, r.getCredentialResults().get(1L).getStatus());

			Map<String, ManagedElement> e = new HashMap<>();
			String database = null;
			// Elements are indexed by instance ID, a duplicate ID keeping the last element, and
			// the database ID is taken from the element named OracleDatabase.
			for (ManagedElement m : r.getData().getElements()) {
				e.put(m.getInstanceID(), m);
				if ("OracleDatabase".equals(m.getElementName())) {
					database = m.getInstanceID();
				}
			}
			// the host comes from SYS_CONTEXT('USERENV','SERVER_HOST')
			ManagedElement host = e.get("oracleHost.ORADB01");
			String instance = "oracleInstance.oradb01.1:orcl";
			assertEquals(true, e.get(instance).getProperty("Started"));
			assertLinked(e.get(instance), host);
			// Child IDs are built by appending suffixes to the instance or database ID, e.g. the
			// instance ID plus ".oracleDbSystem".
			ManagedElement system = e.get(instance + ".oracleDbSystem");
			assertEquals("Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production", system.getProperty("Description"));
			assertEquals("19.0.0.0.0", system.getCustomAttribute("version_number"));
			assertLinked(system, host);

			// database, its containers, tablespaces and files
			assertNotNull(database);
			assertLinked(e.get(database + ".pdb.3.ORCLPDB1"), e.get(database));
			ManagedElement appdata = e.get(database + ".tablespace.con3.APPDATA");
			assertLinked(appdata, e.get(database + ".pdb.3.ORCLPDB1"));
			ManagedElement file = e.get(database + ".datafile./u02/oradata/ORCL/ORCLPDB1/appdata01.dbf.3");
			// The long literal makes the comparison pass only when the property is a Long.
			assertEquals(1073741824L, file.getProperty("FileSize"));
			assertLinked(file, appdata);
			assertLinked(file, e.get(database + ".fs./u02/"));
			assertEquals(18776064L, e.get(database + ".controlfile./u02/oradata/ORCL/control01.ctl").getProperty("FileSize"));
			assertNotNull(e.get(database + ".tempdatafile./u02/oradata/ORCL/temp01.dbf.1"));
			assertLinked(e.get(database + ".segment.TABLE.13.1154.3"), e.get(database + ".table.APP.ORDERS.3"));

			assertLinked(e.get(database + ".schema.APP.3"), e.get(database + ".user.APP.3"));

			// licence-related elements: licence counters, parameters, feature usage, high-water marks
			ManagedElement licence = e.get(instance + ".licenseinfo.1");
			assertEquals(2L, licence.getCustomAttribute("cpuCoreCountCurrent"));
			assertEquals(23L, licence.getCustomAttribute("sessionsHighwater"));
			ManagedElement parameters = e.get(instance + ".parameters");
			// The parameters are two parallel lists: a value sits at the index of its key. A
			// missing key makes indexOf return -1, and get then throws, failing the test.
			List<?> keys = (List<?>) parameters.getCustomAttribute("propertyKeys");
			List<?> values = (List<?>) parameters.getCustomAttribute("propertyValues");
			assertEquals("DIAGNOSTIC+TUNING", values.get(keys.indexOf("controlManagementPackAccess")));
			assertEquals(false, values.get(keys.indexOf("clusterDatabase")));
			assertEquals(4L, values.get(keys.indexOf("cpuCount")));
			assertEquals(true, e.get(database + ".feature.Transparent Data Encryption.ver.19.0.0.0.0").getCustomAttribute("currentlyUsed"));
			assertEquals(false, e.get(database + ".feature.Partitioning (user).ver.19.0.0.0.0").getCustomAttribute("currentlyUsed"));
			assertEquals(23L, e.get(database + ".watermark.SESSIONS.ver.19.0.0.0.0").getCustomAttribute("highwater"));

			// alert log lines of the last 60 days (ORA-) and 360 days (instance starts and stops)
			long entries = r.getData().getElements().stream().filter(m -> m.getInstanceID().startsWith(instance + ".alertlog.")).count();
			assertEquals(4, entries);
		}
	}

	@Test
	void credentialTest() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
			CredentialTestResult ok = node.testCredential(platform, new Target("127.0.0.1"), account("Manager1"), Set.of());
			assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
			CredentialTestResult wrong = node.testCredential(platform, new Target("127.0.0.1"), account("wrong"), Set.of());
			// Here a wrong password gives FAILED from the credential test, with the reason carried
			// in the message.
			assertEquals(CredentialTestResult.Result.FAILED, wrong.getResult());
			assertTrue(wrong.getMessage().contains("Wrong user name or password"), wrong.getMessage());
		}
	}

	@Test
	void onlyWrongPasswordGivesNoValidCredentials() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), new Target("127.0.0.1"), List.of(account("wrong")), Set.of(), null, null);
			assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, r.getStatus());
			assertEquals(CredentialResult.Status.FAILED, r.getCredentialResults().get(1L).getStatus());
			// The run's message starts with the user name in the form "User: 'system': " followed
			// by the reason.
			assertTrue(r.getMessage().startsWith("User: 'system': Wrong user name or password"), r.getMessage());
		}
	}

	/**
	 * Passes as soon as any association of a leads to the very object b (compared by identity).
	 * Null arguments fail first with a clear assertion instead of a NullPointerException.
	 */
	private static void assertLinked(ManagedElement a, ManagedElement b) {
		assertNotNull(a);
		assertNotNull(b);
		for (AssociationClass assoc : ((ElementClass) a).getAssociations()) {
			if (assoc.getOtherEnd((ElementClass) a) == b) {
				return;
			}
		}
		throw new AssertionError(a + " is not associated with " + b);
	}
}
