package com.fennerix.discovery.probe.gsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;

import stubs.saas.gsuite.DirectoryServer;

/** The G Suite probe's jobs through the node, against the token endpoint and Directory API stand-in. */
class GSuiteProbeTest {
	private static final String PLATFORM = "G Suite";

	@TempDir
	static File project;
	private static KeyPair serviceAccount;
	private static DirectoryServer google;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
		serviceAccount = rsa();
		// a page limit of 2 spreads the three users (and the Sales group's three members) over two pages
		google = new DirectoryServer(0, serviceAccount.getPublic(), Path.of(GSuiteProbeTest.class.getResource("/gsuite-data.json").toURI()), 2);
		// the surefire configuration names this trust store for the JVM
		google.writeTrustStore(Path.of(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"));
		System.setProperty("DISCOVERY_PROBE_GSUITE_TOKEN_SERVER_URI", "https://localhost:" + google.port() + "/token");
		System.setProperty("DISCOVERY_PROBE_GSUITE_ROOT_URL", "https://localhost:" + google.port() + "/");
		node = new NodeRunner(null, project, System.out);
		probe = node.registerFromSystemProperties();
	}

	@AfterAll
	static void stop() throws Exception {
		node.close();
		google.close();
	}

	@Test
	void inventoryWithoutTarget() throws Exception {
		ProbeResult r = run();
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());

		Map<String, Account> accounts = elements(r, Account.class);
		assertEquals(Set.of("100001", "100002", "100003", "200001"), accounts.keySet());
		assertEquals("Anna Admin", accounts.get("100001").getCustomAttribute("gsuiteName"));
		assertEquals(true, accounts.get("100001").getCustomAttribute("gsuiteIsAdmin"));
		assertEquals("Guest", accounts.get("200001").getCustomAttribute("userType"));
		assertEquals("partner.example", accounts.get("200001").getCustomAttribute("gsuiteDomain"));

		Map<String, Group> groups = elements(r, Group.class);
		assertEquals(Set.of("g-sales", "g-all"), groups.keySet());
		assertEquals(3L, groups.get("g-sales").getCustomAttribute("gsuiteMembersCount"));
		assertEquals(Set.of("100001", "100003", "200001"), ids(related(groups.get("g-sales"), Account.class)));
		// the CUSTOMER member makes every user of the domain a member; the GROUP member nests Sales
		assertEquals(Set.of("100001", "100002", "100003"), ids(related(groups.get("g-all"), Account.class)));
		assertEquals(Set.of("g-sales"), ids(related(groups.get("g-all"), Group.class)));

		Map<String, ComputerSystem> systems = elements(r, ComputerSystem.class);
		assertEquals(Set.of("GSuiteChromeDeviceID.cros-1", "GSuiteChromeDeviceID.cros-2", "GSuiteMobileDevice.android-1"), systems.keySet());
		ComputerSystem chromebook = systems.get("GSuiteChromeDeviceID.cros-1");
		assertEquals("a1:b2:c3:d4:e5:f6", chromebook.getCustomAttribute("gsuiteChromeDeviceMAC"));
		assertEquals(Set.of("Chrome OS"), names(related(chromebook, OperatingSystem.class)));
		List<Role> roles = related(chromebook, Role.class);
		assertEquals(1, roles.size());
		assertEquals(Set.of("100001"), ids(related(roles.get(0), Account.class)));
		ComputerSystem phone = systems.get("GSuiteMobileDevice.android-1");
		assertEquals("14.0", related(phone, OperatingSystem.class).get(0).getProperty("Version"));
		assertEquals("f0:99:b6:00:44:01", related(phone, LANEndpoint.class).get(0).getMACAddress());

		Map<String, OrgUnit> units = elements(r, OrgUnit.class);
		assertEquals(Set.of("GSuiteOrgUnitID.id:03ph0sales", "GSuiteOrgUnitID.id:03ph0emea", "gsuiteParentOrgUnitID.id:03ph0root"), units.keySet());
		OrgUnit sales = units.get("GSuiteOrgUnitID.id:03ph0sales");
		assertEquals("Example Org/Sales", sales.getCustomAttribute("gsuiteOrgUnitDistinguishedName"));
		assertEquals(Set.of("gsuiteParentOrgUnitID.id:03ph0root", "GSuiteOrgUnitID.id:03ph0emea"), ids(related(sales, OrgUnit.class)));
		assertEquals(Set.of("100001"), ids(related(sales, Account.class)));
		assertEquals(Set.of("100002"), ids(related(units.get("gsuiteParentOrgUnitID.id:03ph0root"), Account.class)));
	}

	@Test
	void disabledOptionsLeaveDevicesOut() throws Exception {
		ProbeResult r = run(NodeRunner.option("gsuiteInventoryDeprovisonedChromebooks", "false"),
				NodeRunner.option("gsuiteInventoryMobileDevices", "false"));
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		assertEquals(Set.of("GSuiteChromeDeviceID.cros-1"), elements(r, ComputerSystem.class).keySet());
	}

	@Test
	void credentialTest() throws Exception {
		CredentialTestResult ok = node.testCredential(PLATFORM, NoTarget.INSTANCE, credential(serviceAccount), Set.of());
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
		assertEquals("G Suite Access OK", ok.getMessage());

		CredentialTestResult unknownKey = node.testCredential(PLATFORM, NoTarget.INSTANCE, credential(rsa()), Set.of());
		assertEquals(CredentialTestResult.Result.ERROR, unknownKey.getResult());
		assertTrue(unknownKey.getMessage().startsWith("G Suite Access Failed Reason: Error getting access token for service account: 400 Bad Request"),
				unknownKey.getMessage());
		assertTrue(unknownKey.getMessage().contains("Invalid JWT Signature."), unknownKey.getMessage());
		assertTrue(unknownKey.getMessage().endsWith(". Verify the credentials and the permissions to the required scopes for the service account."));
	}

	private static ProbeResult run(Option<?>... options) throws Exception {
		Credential credential = credential(serviceAccount);
		return node.runProbe(probe, new SpecifiedTarget(NoTarget.INSTANCE, PLATFORM, false, credential, options), List.of(credential),
				Set.of(options), null, null);
	}

	private static Credential credential(KeyPair key) throws Exception {
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		return NodeRunner.credential("GSuiteServiceAccountCredential", Map.of("domain", "example.org",
				"clientEmail", "inventory@example-project.iam.gserviceaccount.com", "serviceAccountUser", "anna@example.org", "privateKey", pem));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static <T extends ManagedElement> Map<String, T> elements(ProbeResult r, Class<T> type) {
		Map<String, T> map = new TreeMap<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				map.put(e.getInstanceID(), type.cast(e));
			}
		}
		return map;
	}

	private static <T extends ManagedElement> List<T> related(ManagedElement element, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (AssociationClass a : element.getAssociations()) {
			ManagedElement other = a.getOtherEnd(element);
			if (type.isInstance(other)) {
				list.add(type.cast(other));
			}
		}
		return list;
	}

	private static Set<String> ids(List<? extends ManagedElement> elements) {
		return new TreeSet<>(elements.stream().map(ManagedElement::getInstanceID).toList());
	}

	private static Set<String> names(List<? extends ManagedElement> elements) {
		return new TreeSet<>(elements.stream().map(ManagedElement::getName).toList());
	}
}
