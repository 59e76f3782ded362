/*
 * Runs the LDAP probe end to end through a NodeRunner and checks the model it returns. Elements
 * are found either by instance ID (byId) or by simple class name plus Name (named), and
 * assertLinked looks through the first element's associations for the second. Each test first uses
 * assumeListening on its server port, so with no server the test is skipped rather than failed.
 * The ad helper builds credentials as field maps, and slapd adds StartTLS and the LDAP service
 * type to them. Each test opens its own node in the JUnit temp directory and closes it when the
 * test ends.
 */
package com.fennerix.discovery.probe.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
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

/**
 * The LDAP probe's jobs through the node against the Samba AD DC of .ci/servers/samba-ad.sh
 * (ACME.TEST on 127.0.0.1:389/636) and the slapd of .ci/servers/slapd.sh (dc=example,dc=test on
 * 127.0.0.1:3389/3636).
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class ProbeLDAPTest {
	/**
	 * Upper-case base as the expected instance IDs of the Active Directory run spell it; these IDs
	 * are compared exactly.
	 */
	private static final String AD_BASE = "DC=acme,DC=test";
	/**
	 * Lower-case base used to build the expected IDs of the slapd run.
	 */
	private static final String LDAP_BASE = "dc=example,dc=test";

	/**
	 * JUnit injects a fresh directory for each test. It is passed to every NodeRunner, so no state
	 * carries over between tests.
	 */
	@TempDir
	File dir;

	/**
	 * The extra arguments are key/value pairs, and an odd count throws at more[i + 1]. The map is
	 * copied into a HashMap because Map.of is immutable, and a pair may replace username or
	 * password.
	 */
	private static Credential ad(String username, String password, String... more) throws Exception {
		Map<String, String> fields = new HashMap<>(Map.of("username", username, "password", password));
		for (int i = 0; i < more.length; i += 2) {
			fields.put(more[i], more[i + 1]);
		}
		return NodeRunner.credential("DirectoryServiceCredential", fields);
	}

	private static Credential slapd(String password) throws Exception {
		// The user DN is the username here, unlike the UPN and down-level forms used on AD. The
		// port is not set here; each slapd test passes it as the "port" option.
		return ad("uid=jdoe,ou=People," + LDAP_BASE, password, "connectionType", "StartTLS", "serviceType", "LDAP");
	}

	private static void assumeListening(int port) {
		// Makes a 2-second TCP connect and closes the socket at once. Any failure, whether refused
		// or timed out, aborts the test through Assumptions so it is reported as skipped.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		} catch (Exception e) {
			Assumptions.abort("no server on 127.0.0.1:" + port + " (see .ci/servers)");
		}
	}

	private static Map<String, ManagedElement> byId(ProbeResult r) {
		// If two elements share an instance ID, the later one replaces the earlier in the map.
		Map<String, ManagedElement> e = new HashMap<>();
		for (ManagedElement m : r.getData().getElements()) {
			e.put(m.getInstanceID(), m);
		}
		return e;
	}

	/**
	 * Returns the first match, so a class and name found twice gives whichever the model lists
	 * first. Throwing AssertionError gives a named failure where a null would give a bare
	 * NullPointerException later.
	 */
	private static ManagedElement named(ProbeResult r, String simpleClassName, String name) {
		for (ManagedElement m : r.getData().getElements()) {
			if (m.getClass().getSimpleName().equals(simpleClassName) && name.equals(m.getProperty("Name"))) {
				return m;
			}
		}
		throw new AssertionError("no " + simpleClassName + " named " + name);
	}

	@Test
	void activeDirectoryInventory() throws Exception {
		assumeListening(636);
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// No options are given, so the service element below is expected on port 636. Exactly
			// one credential is passed, and it is looked up under key 1L.
			ProbeResult r = node.runProbe(pd, new Target("127.0.0.1"), List.of(ad("Administrator@acme.test", "Adm1n!Passw0rd")),
					Set.of(), null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			assertEquals(CredentialResult.Status.OK, r.getCredentialResults().get(1L).getStatus());
			Map<String, ManagedElement> e = byId(r);

			ManagedElement service = named(r, "AccountManagementService", "127.0.0.1:636");
			assertEquals("dc01.acme.test", service.getCustomAttribute("dnshostname"));
			assertLinked(service, named(r, "ComputerSystem", "dc01.acme.test"));
			ManagedElement domain = named(r, "Organization", "acme");
			// The domain ID joins the base DN and the domain SID, which toSid writes as
			// "S-1-5-21-…".
			assertTrue(domain.getInstanceID().startsWith("domain." + AD_BASE + ".S-1-5-21-"), domain.getInstanceID());
			assertLinked(domain, e.get("AD.ou.OU=Sales," + AD_BASE));
			assertLinked(e.get("AD.ou.OU=Engineering," + AD_BASE), e.get("AD.ou.OU=Lab,OU=Engineering," + AD_BASE));
			assertNotNull(e.get("AD.container.CN=Users," + AD_BASE));

			ManagedElement ws01 = named(r, "ComputerSystem", "ws01");
			assertEquals("ws01.acme.test", ws01.getCustomAttribute("dnshostname"));
			// The operating system element is keyed by "os." plus the computer's own instance ID.
			assertEquals("Windows 10 Pro", e.get("os." + ws01.getInstanceID()).getProperty("Name"));
			assertLinked(ws01, e.get("os." + ws01.getInstanceID()));
			assertLinked(e.get("AD.ou.OU=Workstations," + AD_BASE), ws01);
			assertEquals("Windows Server 2019 Standard", e.get("os." + named(r, "ComputerSystem", "srv01").getInstanceID()).getProperty("Name"));

			ManagedElement jdoe = named(r, "Account", "jdoe");
			// User IDs are "AD.usr." plus a lower-case 8-4-4-4-12 GUID, the form toGuid writes.
			assertTrue(jdoe.getInstanceID().matches("AD\\.usr\\.[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}"), jdoe.getInstanceID());
			assertTrue(((String) jdoe.getProperty("UserID")).startsWith("S-1-5-21-"));
			assertEquals("acme.test", jdoe.getCustomAttribute("domain"));
			ManagedElement asmith = named(r, "Account", "asmith");
			assertLinked(jdoe, asmith); // manager
			assertLinked(ws01, jdoe); // managedBy
			ManagedElement sales = named(r, "Group", "SalesTeam");
			assertLinked(sales, jdoe);
			assertLinked(sales, asmith);
			assertLinked(named(r, "Group", "AllStaff"), sales);
			assertLinked(named(r, "Group", "LabComputers"), named(r, "ComputerSystem", "lab01"));
			// bwong reaches Domain Users only through its primary group.
			assertLinked(named(r, "Group", "Domain Users"), named(r, "Account", "bwong")); // primary group

			// GPO IDs keep the whole DN, braces included.
			ManagedElement gpo = e.get("AD.gpo.CN={5C3F7E2A-9B1D-4E61-8A0F-3D2B1C4E5F60},CN=Policies,CN=System," + AD_BASE);
			assertEquals("Workstation Policy", gpo.getProperty("PolicyGroupName"));
			assertLinked(gpo, e.get("AD.ou.OU=Workstations," + AD_BASE));
			ManagedElement pso = e.get("AD.pso.CN=StrictPSO,CN=Password Settings Container,CN=System," + AD_BASE);
			// The value must be a Long: assertEquals on objects uses equals, so an Integer 12
			// would fail.
			assertEquals(12L, pso.getCustomAttribute("msds-minimumpasswordlength"));
			assertLinked(pso, sales);

			Set<String> found = new TreeSet<>();
			r.getFoundTargets().forEach(t -> found.add(t.getAddress()));
			// Only computer DNS host names are reported as found targets. The TreeSet is compared
			// by contents, so order does not matter.
			assertEquals(Set.of("dc01.acme.test", "lab01.acme.test", "srv01.acme.test", "ws01.acme.test", "ws02.acme.test"), found);
		}
	}

	@Test
	void openLdapInventory() throws Exception {
		assumeListening(3389);
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, new Target("127.0.0.1"), List.of(slapd("Jd0e!Passw0rd")),
					Set.of(NodeRunner.option("port", "3389")), null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			Map<String, ManagedElement> e = byId(r);

			// Here the IDs carry the entry DN itself, with an "LDAP." prefix, and users are keyed
			// by DN too.
			ManagedElement domain = e.get("domain." + LDAP_BASE);
			ManagedElement people = e.get("LDAP.ou.ou=People," + LDAP_BASE);
			assertLinked(domain, people);
			assertLinked(domain, e.get("LDAP.ou.ou=Groups," + LDAP_BASE));
			assertLinked(people, e.get("LDAP.ou.ou=Engineering,ou=People," + LDAP_BASE));

			ManagedElement jdoe = e.get("LDAP.usr.uid=jdoe,ou=People," + LDAP_BASE);
			ManagedElement asmith = e.get("LDAP.usr.uid=asmith,ou=People," + LDAP_BASE);
			ManagedElement bwong = e.get("LDAP.usr.uid=bwong,ou=Engineering,ou=People," + LDAP_BASE);
			assertEquals("jdoe", jdoe.getProperty("Name"));
			assertEquals("example.test", jdoe.getCustomAttribute("domain"));
			assertLinked(jdoe, asmith); // manager
			assertLinked(people, jdoe);

			ManagedElement sales = e.get("LDAP.grp.cn=sales,ou=Groups," + LDAP_BASE);
			assertLinked(sales, jdoe);
			assertLinked(sales, asmith);
			ManagedElement staff = e.get("LDAP.grp.cn=staff,ou=Groups," + LDAP_BASE);
			assertLinked(staff, sales);
			assertLinked(staff, bwong);
			// The uids listed in memberUid have to resolve to the DN-keyed accounts of bwong and
			// jdoe.
			ManagedElement developers = e.get("LDAP.grp.cn=developers,ou=Groups," + LDAP_BASE); // memberUid
			assertLinked(developers, bwong);
			assertLinked(developers, jdoe);
			// A run with no found targets may report either null or an empty collection.
			assertTrue(r.getFoundTargets() == null || r.getFoundTargets().isEmpty());
		}
	}

	@Test
	void credentialTest() throws Exception {
		assumeListening(636);
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
			Target target = new Target("127.0.0.1");
			// The down-level "ACME\jdoe" form must bind. The message gives the base DN found,
			// quoted on the line after "Auto-resolved:", and the host's DNS name.
			CredentialTestResult ok = node.testCredential(platform, target, ad("ACME\\jdoe", "Jd0e!Passw0rd"), Set.of());
			assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
			assertTrue(ok.getMessage().contains("Auto-resolved:\n\"" + AD_BASE + "\""), ok.getMessage());
			assertTrue(ok.getMessage().contains("DNS Host Name: dc01.acme.test"), ok.getMessage());

			CredentialTestResult denied = node.testCredential(platform, target, ad("jdoe@acme.test", "wrong"), Set.of());
			assertEquals(CredentialTestResult.Result.ACCESS_DENIED, denied.getResult());
			// ACCESS_DENIED must keep the server's diagnostic text inside the message.
			assertTrue(denied.getMessage().startsWith("Invalid credentials (") && denied.getMessage().contains("data 52e"),
					denied.getMessage());

			// a simple bind without TLS is refused by the DC: not a credential fault
			CredentialTestResult plain = node.testCredential(platform, target, ad("jdoe@acme.test", "Jd0e!Passw0rd", "connectionType", "Plain"),
					Set.of());
			assertEquals(CredentialTestResult.Result.ERROR, plain.getResult());
			// The refusal counts as ERROR, not ACCESS_DENIED, and the message starts with the LDAP
			// result code name.
			assertTrue(plain.getMessage().startsWith("STRONG_AUTH_REQUIRED"), plain.getMessage());
		}
	}

	@Test
	void wrongPasswordAloneGivesNoValidCredentials() throws Exception {
		assumeListening(3389);
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			// The only credential is wrong, so the run ends as NO_VALID_CREDENTIALS rather than as
			// an error.
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), new Target("127.0.0.1"), List.of(slapd("wrong")),
					Set.of(NodeRunner.option("port", "3389")), null, null);
			assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, r.getStatus(), r.getMessage());
			assertTrue(r.getMessage().contains("INVALID_CREDENTIALS"), r.getMessage());
			assertEquals(CredentialResult.Status.FAILED, r.getCredentialResults().get(1L).getStatus());
		}
	}

	@Test
	void relativeSearchBaseLimitsAccountsToThatSubtree() throws Exception {
		assumeListening(636);
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), new Target("127.0.0.1"),
					List.of(ad("Administrator@acme.test", "Adm1n!Passw0rd", "baseDn", AD_BASE)),
					Set.of(NodeRunner.option("searchBaseDns", "OU=Sales; OU=Workstations")), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			Set<String> accounts = new TreeSet<>();
			Set<String> computers = new TreeSet<>();
			for (ManagedElement m : r.getData().getElements()) {
				if (m.getClass().getSimpleName().equals("Account")) {
					accounts.add((String) m.getProperty("Name"));
				} else if (m.getClass().getSimpleName().equals("ComputerSystem") && m.getCustomAttribute("distinguishedname") != null) {
					computers.add((String) m.getProperty("Name"));
				}
			}
			assertEquals(Set.of("asmith", "jdoe"), accounts);
			assertEquals(Set.of("ws01", "ws02"), computers);
		}
	}

	/**
	 * Compares with ==, so b must be the very instance in the model. Both casts assume that model
	 * elements are ElementClass instances.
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
