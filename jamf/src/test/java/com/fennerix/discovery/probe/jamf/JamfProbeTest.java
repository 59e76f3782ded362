/*
 * Starts one Jamf server on a free port with a fixed user, password and JSON data, plus a node in
 * a temporary project directory, and registers the probe once for the whole class. Each test runs
 * the probe or a credential test through the node, using credentials built by onHost or byDomain
 * that read the server's port. The systems, related and names helpers turn the returned elements
 * and their associations into maps and sorted lists that the assertions compare. The server, node
 * and probe are static and shared by all tests, and are closed only after the last test.
 */
package com.fennerix.discovery.probe.jamf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;

import stubs.saas.jamf.JamfServer;

/** The Jamf probe's jobs through the node, against the Jamf Classic API stand-in. */
class JamfProbeTest {
	private static final String USER = "jamf-api";
	private static final String PASSWORD = "s3cret";
	/**
	 * Exact instance IDs expected for the two computers and the mobile device; they are compared
	 * as whole strings.
	 */
	private static final String MAC_ONE = "JamfID.SER001.AC:DE:48:00:11:01.UDID-1";
	private static final String MAC_TWO = "JamfID.SER002.AC:DE:48:00:22:01.UDID-2";
	private static final String IPHONE = "JamfMobileID.MOB011.F0:99:B6:00:44:01.UDID-11";

	/**
	 * Static, so JUnit makes one directory for the class, which the node uses as its project
	 * directory.
	 */
	@TempDir
	static File project;
	private static JamfServer jamf;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server pick a free port, so credentials must be built after this line,
		// through jamf.port().
		jamf = new JamfServer(0, USER, PASSWORD, Path.of(JamfProbeTest.class.getResource("/jamf-data.json").toURI()));
		node = new NodeRunner(null, project, System.out);
		probe = node.registerFromSystemProperties();
	}

	@AfterAll
	static void stop() throws Exception {
		// The node is closed before the server it talks to.
		node.close();
		jamf.close();
	}

	@Test
	void inventoryOnHostAndWithoutTarget() throws Exception {
		// A host target with a target credential and no options, so the probe's default behaviour
		// is what is checked here.
		ProbeResult onHost = node.runProbe(probe, new Target("127.0.0.1"), List.of(onHost(PASSWORD)), Set.of(), null, null);
		assertEquals(ProbeResult.Status.OK, onHost.getStatus());
		Map<String, ComputerSystem> systems = systems(onHost);
		assertEquals(Set.of(MAC_ONE, MAC_TWO), systems.keySet(), "mobile devices are ignored by default; the record without hardware (id 0, met first) is skipped alone");
		assertEquals(Set.of("JamfUserID.4.anna", "JamfUserID.7.bo"), onHost.getData().getElements().stream()
				.filter(e -> "JamfUser".equals(e.getElementName())).map(ManagedElement::getInstanceID).collect(Collectors.toSet()));

		ComputerSystem one = systems.get(MAC_ONE);
		assertEquals("MAC-ONE", one.getName());
		assertTrue(one.getAssociations().stream().anyMatch(a -> "JamfUserID.4.anna".equals(a.getOtherEnd(one).getInstanceID())),
				"a user is linked to the computer its record lists");
		assertEquals("anna@example.org", one.getCustomAttribute("jamfEmailAddress"));
		assertEquals(List.of("macOS"), names(related(one, OperatingSystem.class)));
		// The expected value is computed in place: 16384 * 1024 = 16,777,216.
		assertEquals(16384L * 1024, related(one, OperatingSystem.class).get(0).getProperty("TotalVisibleMemorySize"));
		assertEquals(1, related(one, Chassis.class).size());
		// 500 * 1024 * 1024 = 524,288,000 is expected as the stored disk capacity.
		assertEquals(500L * 1024 * 1024, related(one, DiskDrive.class).get(0).getCustomAttribute("jamfDiskCapacity"));
		assertEquals(List.of("Safari.app", "Slack.app"), names(related(one, InstalledProduct.class)));
		assertEquals("anna", related(one, Account.class).get(0).getCustomAttribute("jamfLocalAccountName"));
		// LAN endpoints for both MACs, and the current and last reported IPs each on an endpoint keyed by that IP
		Map<String, String> endpoints = new TreeMap<>();
		// Each LAN endpoint maps to the IPv4 address of its first IP endpoint, or to its own MAC
		// when it has none, giving four entries for the first computer.
		for (LANEndpoint lan : related(one, LANEndpoint.class)) {
			List<IPProtocolEndpoint> ips = related(lan, IPProtocolEndpoint.class);
			endpoints.put(lan.getInstanceID(), ips.isEmpty() ? lan.getMACAddress() : ips.get(0).getIPv4Address());
		}
		assertEquals(Map.of("Endpoint.SER001.AC:DE:48:00:11:01.UDID-1.AC:DE:48:00:11:01", "AC:DE:48:00:11:01",
				"Endpoint.SER001.AC:DE:48:00:11:01.UDID-1.AC:DE:48:00:11:02", "AC:DE:48:00:11:02",
				"LANEndpoint.AC:DE:48:00:11:01.192.0.2.1", "192.0.2.1",
				"LANEndpoint.AC:DE:48:00:11:02.198.51.100.1", "198.51.100.1"), endpoints);
		assertTrue(related(systems.get(MAC_TWO), LANEndpoint.class).stream().allMatch(l -> l.getInstanceID().contains("AC:DE:48:00:22:01")),
				"without an alternate MAC the last reported IP's endpoint is keyed with the MAC");

		Credential byDomain = byDomain(PASSWORD);
		// Without a target, the domain credential supplies the server address, and
		// ignoreMobileDevices=false brings the mobile device into the result.
		ProbeResult noTarget = node.runProbe(probe, new SpecifiedTarget(NoTarget.INSTANCE, "Jamf", false, byDomain),
				List.of(byDomain), Set.of(NodeRunner.option("ignoreMobileDevices", "false")), null, null);
		assertEquals(ProbeResult.Status.OK, noTarget.getStatus());
		systems = systems(noTarget);
		assertEquals(Set.of(MAC_ONE, MAC_TWO, IPHONE), systems.keySet());
		assertEquals("MobileDevice", systems.get(IPHONE).getElementName());
		assertEquals("352099001761481", systems.get(IPHONE).getCustomAttribute("jamfIMEI"));
		assertEquals(List.of("iOS"), names(related(systems.get(IPHONE), OperatingSystem.class)));
		assertEquals(List.of("Safari.app"), names(related(systems.get(MAC_TWO), InstalledProduct.class)));
	}

	@Test
	void ignoredApplicationsAndLocalAccountsAreLeftOut() throws Exception {
		// Both options are set in one run, so a single result is checked for the absence of
		// installed products and local accounts.
		ProbeResult r = node.runProbe(probe, new Target("127.0.0.1"), List.of(onHost(PASSWORD)),
				Set.of(NodeRunner.option("ignoreInstalledApplication", "true"), NodeRunner.option("ignoreLocalUserAccounts", "true")),
				null, null);
		assertEquals(ProbeResult.Status.OK, r.getStatus());
		assertEquals(Set.of(MAC_ONE, MAC_TWO), systems(r).keySet());
		for (ManagedElement e : r.getData().getElements()) {
			// The instance ID is the failure message, so a failing run names the element that
			// slipped through.
			assertTrue(!(e instanceof InstalledProduct) && !"JamfLocalAccount".equals(e.getElementName()), e.getInstanceID());
		}
	}

	@Test
	void inventoryWithWrongPasswordFails() throws Exception {
		// Only the password differs from the passing run, so the EXCEPTION status and message come
		// from the failed login.
		ProbeResult r = node.runProbe(probe, new Target("127.0.0.1"), List.of(onHost("wrong")), Set.of(), null, null);
		assertEquals(ProbeResult.Status.EXCEPTION, r.getStatus());
		assertEquals("Could not get the list of computers from Jamf", r.getMessage());
	}

	@Test
	void credentialTest() throws Exception {
		// The message is passed as the assertion text, so a failure shows why the test did not
		// return OK.
		CredentialTestResult ok = node.testCredential("Jamf", new Target("127.0.0.1"), onHost(PASSWORD), Set.of());
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
		assertEquals(CredentialTestResult.Result.OK, node.testCredential("Jamf", NoTarget.INSTANCE, byDomain(PASSWORD), Set.of()).getResult());

		CredentialTestResult wrong = node.testCredential("Jamf", NoTarget.INSTANCE, byDomain("wrong"), Set.of());
		assertEquals(CredentialTestResult.Result.ERROR, wrong.getResult());
		// The message is compared word for word, including the status code and reason text.
		assertEquals("Jamf Access Failed. Status: 401 Reason: Verify the credentials being used for the request.", wrong.getMessage());
	}

	private static Credential onHost(String password) throws Exception {
		// The port is passed as a string, since the credential map holds only strings.
		return NodeRunner.credential("JamfTargetCredential",
				Map.of("username", USER, "password", password, "portNumber", String.valueOf(jamf.port())));
	}

	private static Credential byDomain(String password) throws Exception {
		// The domain is "localhost:" followed by the server's port.
		return NodeRunner.credential("JamfCredential", Map.of("domain", "localhost:" + jamf.port(), "username", USER, "password", password));
	}

	private static Map<String, ComputerSystem> systems(ProbeResult r) {
		// A TreeMap keyed by instance ID, so keySet() compares against Set.of regardless of order,
		// and a repeated ID keeps the last element.
		Map<String, ComputerSystem> systems = new TreeMap<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (e instanceof ComputerSystem) {
				systems.put(e.getInstanceID(), (ComputerSystem) e);
			}
		}
		return systems;
	}

	/**
	 * Each association of the element yields its other end, and only ends of the given type are
	 * kept, in association order.
	 */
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

	private static List<String> names(List<? extends ManagedElement> elements) {
		// The TreeSet sorts and removes duplicates, so a product listed twice yields one name and
		// the order of associations does not matter.
		return new ArrayList<>(new TreeSet<String>(elements.stream().map(ManagedElement::getName).toList()));
	}
}
