/*
 * Runs the Desktop Central probe end to end through a NodeRunner against two local
 * DesktopCentralServer instances, one on HTTPS and one on plain HTTP, both fed the same
 * multi-customer data file. The servers, the node and the registered probe are built once in start
 * and shared by every test, so no test may alter them. Each test builds credentials and options
 * with the helpers at the bottom, then runs a probe job or a credential test and inspects the
 * result. elements indexes the returned elements by instance ID, related follows one element's
 * associations, and names turns elements into sorted, distinct names so the asserts don't depend
 * on order.
 */
package com.fennerix.discovery.probe.desktop.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.org.Organization;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;

import stubs.saas.desktopcentral.DesktopCentralServer;

/** The Desktop Central probe's jobs through the node, against the Desktop Central API stand-in. */
class DesktopCentralProbeTest {
	/**
	 * testCredential takes this name to pick which platform's credential test runs.
	 */
	private static final String PLATFORM = "Desktop Central";
	/**
	 * The credential test returns this exact message for an account that needs a second factor. It
	 * is compared word for word, so any change to the probe's wording breaks the test.
	 */
	private static final String TWO_FACTOR = "Two factor authentication seems to be enabled, try with http header credential instead";

	/**
	 * Because the field is static, JUnit creates this directory once for the whole class. The node
	 * uses it as its project folder.
	 */
	@TempDir
	static File project;
	/**
	 * The HTTPS server is built with true and the HTTP server with false, matching the useHTTPS
	 * value each test passes with it. Both are built with 0 as their first argument and report
	 * their actual port through port(), which options hands to the probe.
	 */
	private static DesktopCentralServer https;
	private static DesktopCentralServer http;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
		// two MDM entries a page, so the device and group lists of the first customer take two pages
		https = new DesktopCentralServer(0, data("/dc-msp.json"), true, 2);
		// Uses the same data and the same two-entry page size as the HTTPS server, so only the
		// transport differs.
		http = new DesktopCentralServer(0, data("/dc-msp.json"), false, 2);
		node = new NodeRunner(null, project, System.out);
		// The descriptor is registered once from system properties, and every runProbe call reuses
		// it.
		probe = node.registerFromSystemProperties();
	}

	@AfterAll
	static void stop() throws Exception {
		node.close();
		https.close();
		http.close();
	}

	/**
	 * Runs a full inventory over HTTPS with a user credential and mobile collection turned on, and
	 * checks computers, mobile devices, their parts and the customers. It then reruns the probe
	 * over HTTP with an API key and the default options.
	 */
	@Test
	void inventoryWithUserAndHeaderCredentials() throws Exception {
		// Both mobile options are set to false, so devices and their installed apps are collected,
		// not skipped.
		ProbeResult r = node.runProbe(probe, new Target("localhost"), List.of(user("admin", "Adm1n-pass")),
				options(https, true, "ignoreMobileDevices=false", "ignoreMobileDevicesInstalledApplications=false"), null, null);
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		Map<String, ComputerSystem> systems = elements(r, ComputerSystem.class);
		// The expected IDs are three computers keyed by resourceID and four mobile devices. With
		// two entries a page, the first customer's device list spans two pages, so an ID missing
		// from the second page shows that paging stopped early.
		assertEquals(Set.of("DesktopCentral.resourceID.301", "DesktopCentral.resourceID.302", "DesktopCentral.resourceID.401",
				"DesktopCentralMobileDevice.F2LXK0QJ0D4Y.U-9001", "DesktopCentralMobileDevice.R58N30ABCDE.U-9002",
				"DesktopCentralMobileDevice.DMPXK1ABCD12.U-9003", "DesktopCentralMobileDevice.R52T40XYZ99.U-9101"), systems.keySet(),
				"the Mac is left out; the second page of devices is read");

		ComputerSystem ws = systems.get("DesktopCentral.resourceID.301");
		assertEquals("NW-WS01.northwind.local", ws.getName());
		assertEquals("NORTHWIND", ws.getCustomAttribute("domain"));
		Set<String> addresses = new TreeSet<>();
		// Each LAN endpoint carries either a MAC address or, through an associated IP endpoint, an
		// IPv4 address, and both kinds go into one sorted set. An endpoint with neither makes
		// get(0) throw IndexOutOfBoundsException.
		for (LANEndpoint lan : related(ws, LANEndpoint.class)) {
			addresses.add(lan.getMACAddress() != null ? lan.getMACAddress() : related(lan, IPProtocolEndpoint.class).get(0).getIPv4Address());
		}
		assertEquals(Set.of("00:1A:2B:3C:4D:01", "192.0.2.11"), addresses);
		assertEquals("Dell Inc.", related(ws, Chassis.class).get(0).getProperty("Manufacturer"));
		assertEquals(16384L, related(ws, Memory.class).get(0).getProperty("NumberOfBlocks"));
		// names sorts the list, so the expected list doesn't depend on the order of the
		// associations.
		assertEquals(List.of("Intel Core i7-13700"), names(related(ws, Processor.class)));
		OperatingSystem os = related(ws, OperatingSystem.class).get(0);
		assertEquals("Windows 11 Pro", os.getName());
		// The license number is read from the SoftwareFeature attached to the operating system,
		// not from the computer itself.
		assertEquals("XXXXX-3V66T", related(os, SoftwareFeature.class).get(0).getProperty("IdentifyingNumber"));
		assertEquals(List.of("KB5037771", "Mozilla Firefox"), names(related(ws, InstalledProduct.class)));
		// The computer links to one distinct org unit name, the remote office it is assigned to.
		assertEquals(List.of("Local Office"), names(related(ws, OrgUnit.class)));
		assertEquals(List.of("Windows 10 Pro"), names(related(systems.get("DesktopCentral.resourceID.302"), OperatingSystem.class)));

		ComputerSystem phone = systems.get("DesktopCentralMobileDevice.F2LXK0QJ0D4Y.U-9001");
		// Mobile devices are the same ComputerSystem class as computers, so they are told apart by
		// element name and by the prefix of their instance ID.
		assertEquals("MobileDevice", phone.getElementName());
		assertEquals("+1 555 0101", phone.getCustomAttribute("desktopCentralphoneNumber"));
		// The device belongs to two groups. Because the group list takes two pages, finding both
		// shows that every group page was read.
		assertEquals(List.of("Field Staff", "Managers"), names(related(phone, Group.class)));
		assertEquals(List.of("Authenticator", "Microsoft Teams"), names(related(phone, InstalledProduct.class)));
		assertEquals(List.of("Clinic Tablets"), names(related(systems.get("DesktopCentralMobileDevice.R52T40XYZ99.U-9101"), Group.class)));

		Map<String, Organization> customers = elements(r, Organization.class);
		// Customers become Organization elements whose IDs are "Customer." followed by the
		// customer's ID.
		assertEquals(Set.of("Customer.11", "Customer.12"), customers.keySet());
		assertEquals("Northwind", customers.get("Customer.11").getName());
		// The customer links to both of its remote offices, while a single computer links only to
		// its own.
		assertEquals(List.of("Harbour Depot", "Local Office"), names(related(customers.get("Customer.11"), OrgUnit.class)));

		// an API key in the Authorization header, over plain HTTP
		Credential key = NodeRunner.credential("HttpHeaderCredential", Map.of("authorizationHeader", "API-KEY-1"));
		ProbeResult byKey = node.runProbe(probe, new Target("127.0.0.1"), List.of(key), options(http, false), null, null);
		assertEquals(ProbeResult.Status.OK, byKey.getStatus(), byKey.getMessage());
		assertEquals(Set.of("DesktopCentral.resourceID.301", "DesktopCentral.resourceID.302", "DesktopCentral.resourceID.401"),
				elements(byKey, ComputerSystem.class).keySet(), "mobile devices are ignored by default");
	}

	/**
	 * Covers a valid login, a wrong password, an account that needs a second factor, and a good
	 * and a bad API key. Every error message is compared in full.
	 */
	@Test
	void credentialTest() throws Exception {
		Set<Option<?>> options = options(https, true);
		CredentialTestResult ok = node.testCredential(PLATFORM, new Target("localhost"), user("admin", "Adm1n-pass"), options);
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());

		CredentialTestResult wrong = node.testCredential(PLATFORM, new Target("localhost"), user("admin", "wrong"), options);
		assertEquals(CredentialTestResult.Result.ERROR, wrong.getResult());
		// An ERROR result carries the server's error code and reason inside the probe's fixed
		// message format.
		assertEquals("Desktop Central Access: FAILED | Error code: 10001 Reason: Invalid username or password", wrong.getMessage());

		CredentialTestResult otp = node.testCredential(PLATFORM, new Target("localhost"), user("otp-user", "Otp-pass1"), options);
		// A second-factor prompt is reported as FAILED rather than ERROR, and the message suggests
		// switching credential type.
		assertEquals(CredentialTestResult.Result.FAILED, otp.getResult());
		assertEquals(TWO_FACTOR, otp.getMessage());

		Credential key = NodeRunner.credential("HttpHeaderCredential", Map.of("authorizationHeader", "API-KEY-1"));
		assertEquals(CredentialTestResult.Result.OK, node.testCredential(PLATFORM, new Target("127.0.0.1"), key, options(http, false)).getResult());
		Credential badKey = NodeRunner.credential("HttpHeaderCredential", Map.of("authorizationHeader", "API-KEY-2"));
		// A refused API key is an ERROR whose code is the HTTP status 401, not an application
		// error code.
		CredentialTestResult refused = node.testCredential(PLATFORM, new Target("127.0.0.1"), badKey, options(http, false));
		assertEquals(CredentialTestResult.Result.ERROR, refused.getResult());
		assertEquals("Desktop Central Access: FAILED | Error code: 401 Reason: Authentication failed. Verify the credentials being used for the request.",
				refused.getMessage());
	}

	@Test
	void singleTenantServerInventoriesItsComputers() throws Exception {
		// This server gets the single-tenant data file and 50 entries a page, so every list fits
		// on one page. try-with-resources closes it even when an assert fails.
		try (DesktopCentralServer standard = new DesktopCentralServer(0, data("/dc-standard.json"), true, 50)) {
			ProbeResult r = node.runProbe(probe, new Target("localhost"), List.of(user("admin", "Adm1n-pass")), options(standard, true), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			Map<String, ComputerSystem> systems = elements(r, ComputerSystem.class);
			assertEquals(Set.of("DesktopCentral.resourceID.5", "DesktopCentral.resourceID.6"), systems.keySet());
			assertEquals(4096L, related(systems.get("DesktopCentral.resourceID.5"), Memory.class).get(0).getProperty("NumberOfBlocks"));
			assertEquals(List.of("LibreOffice"), names(related(systems.get("DesktopCentral.resourceID.5"), InstalledProduct.class)));
			assertEquals(List.of("Windows 10 Pro"), names(related(systems.get("DesktopCentral.resourceID.6"), OperatingSystem.class)));
			assertTrue(elements(r, Organization.class).isEmpty(), "no customer, no organization");
		}
	}

	/**
	 * Turns a classpath resource into a file path. getResource returns null for a missing
	 * resource, so a wrong name fails with NullPointerException.
	 */
	private static Path data(String resource) throws Exception {
		return Path.of(DesktopCentralProbeTest.class.getResource(resource).toURI());
	}

	/**
	 * Builds a UserCredential through the node's generic factory, which maps field IDs to values.
	 */
	private static Credential user(String name, String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", name, "password", password));
	}

	/**
	 * Always sets port and useHTTPS. Each extra string is split at its first '=' into a name and a
	 * value: "ignoreMobileDevices=false" gives the option ignoreMobileDevices with the value
	 * "false". A string with no '=' makes substring throw StringIndexOutOfBoundsException.
	 */
	private static Set<Option<?>> options(DesktopCentralServer server, boolean useHttps, String... more) {
		Set<Option<?>> options = new HashSet<>();
		options.add(NodeRunner.option("port", String.valueOf(server.port())));
		options.add(NodeRunner.option("useHTTPS", String.valueOf(useHttps)));
		for (String option : more) {
			options.add(NodeRunner.option(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1)));
		}
		return options;
	}

	/**
	 * Keeps the elements of the requested type and keys them by instance ID in a TreeMap. If two
	 * elements share an ID, the later one wins.
	 */
	private static <T extends ManagedElement> Map<String, T> elements(ProbeResult r, Class<T> type) {
		Map<String, T> map = new TreeMap<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				map.put(e.getInstanceID(), type.cast(e));
			}
		}
		return map;
	}

	/**
	 * Walks the element's associations and keeps the far end of each one when it is of the
	 * requested type. The list follows association order and may hold duplicates.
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
		// The TreeSet sorts the names and drops duplicates, so names B, A, B give [A, B]. A null
		// name makes the TreeSet throw NullPointerException.
		return new ArrayList<>(new TreeSet<String>(elements.stream().map(ManagedElement::getName).toList()));
	}
}
