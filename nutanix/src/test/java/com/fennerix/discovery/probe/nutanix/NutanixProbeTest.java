/*
 * Runs the Nutanix probe through one shared NodeRunner against a local PrismServer that serves a
 * JSON resource, and checks the inventoried model and the credential outcomes. The server, node
 * and descriptor are static: they are built once in @BeforeAll and closed in @AfterAll, node
 * before server. Because of that, the tests must not leave state behind in the shared node.
 * Helpers pick elements out of results: byName keys them by name, single demands exactly one,
 * related follows an element's associations, and names sorts and removes duplicates.
 */
package com.fennerix.discovery.probe.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;

import stubs.saas.nutanix.PrismServer;

/** The Nutanix probe's jobs through the node, against the Prism API stand-in (which pages after two entities). */
class NutanixProbeTest {
	private static final String USER = "admin";
	private static final String PASSWORD = "Nutanix/4u";
	private static final String PLATFORM = "Nutanix Central";

	/**
	 * Static, so that the shared node's project folder lasts for the whole class.
	 */
	@TempDir
	static File project;
	private static PrismServer prism;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server choose a free port, which prism.port() reads back for each option
		// set. The last argument, 2, means that the three VMs span two pages, and the VM set check
		// covers this.
		prism = new PrismServer(0, USER, PASSWORD, Path.of(NutanixProbeTest.class.getResource("/nutanix-data.json").toURI()), 2);
		node = new NodeRunner(null, project, System.out);
		probe = node.registerFromSystemProperties();
	}

	@AfterAll
	static void stop() throws Exception {
		node.close();
		prism.close();
	}

	@Test
	void inventory() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is swapped for the run and restored in finally even when runProbe
		// throws, so that later tests see the original. The whencreated assertion then shows that
		// the stored time does not depend on the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		ProbeResult r;
		try {
			r = node.runProbe(probe, new Target("127.0.0.1"), List.of(cred(PASSWORD)),
					Set.of(port(prism.port()), NodeRunner.option("nutanixCreateServerSmartTargets", "true")), null, null);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());

		Map<String, VirtualComputerSystem> vms = byName(r, VirtualComputerSystem.class);
		assertEquals(Set.of("web01", "db01", "desk01"), vms.keySet(), "both pages of VMs");
		VirtualComputerSystem web = vms.get("web01");
		assertEquals("gold", web.getCustomAttribute("protectionPolicyName"));
		assertEquals(1678786013000L, web.getCustomAttribute("whencreated"), "2023-03-14T09:26:53Z whatever the host's zone");
		assertEquals("Windows Server 2016 64-bit", related(web, OperatingSystem.class).get(0).getCaption());
		assertEquals(List.of("scsi.0"), names(related(web, LogicalDisk.class)));
		assertEquals(List.of(new Target("192.0.2.101")), List.copyOf(r.getFoundTargets()), "only the server OS is a smart target");

		ConcreteCollection cluster = single(r, ConcreteCollection.class);
		assertEquals("prism-cl01", cluster.getCaption());
		Map<String, ComputerSystem> hosts = byName(r, ComputerSystem.class);
		// Asking byName for ComputerSystem also returns the VMs, so their names are removed to
		// leave only the hosts.
		hosts.keySet().removeAll(vms.keySet());
		assertEquals(Set.of("ahv-node-a", "ahv-node-b"), hosts.keySet());
		ComputerSystem a = hosts.get("ahv-node-a");
		// names sorts, so the expected order is alphabetical whatever the order of the
		// associations.
		assertEquals(List.of("db01", "web01"), names(related(a, VirtualComputerSystem.class)));
		assertEquals(List.of(cluster), related(a, ConcreteCollection.class));
		// Comparing the class checks only that the creation time is a Long, not its value.
		assertEquals(Long.class, a.getCustomAttribute("whencreated").getClass(), "creation time in milliseconds, as for VMs and clusters");
		Processor cpu = related(a, Processor.class).get(0);
		assertEquals(52800000000L, cpu.getMaxClockSpeed());
		assertEquals(4, related(cpu, ProcessorCore.class).size());
		assertEquals("BLK-7001", related(a, Chassis.class).get(0).getProperty("SerialNumber"));
		assertEquals(List.of("S4EVNX0N001"), names(related(a, DiskDrive.class)));
		assertEquals(7996282060800L, single(r, StoragePool.class).getProperty("TotalManagedSpace"));
	}

	@Test
	void credentialTest() throws Exception {
		Target local = new Target("127.0.0.1");
		Set<Option<?>> options = Set.of(port(prism.port()));
		CredentialTestResult ok = node.testCredential(PLATFORM, local, cred(PASSWORD), options);
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
		// The same wrong password gives ACCESS_DENIED from the credential test and
		// NO_VALID_CREDENTIALS from a full run.
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, node.testCredential(PLATFORM, local, cred("wrong"), options).getResult());
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS,
				node.runProbe(probe, local, List.of(cred("wrong")), options, null, null).getStatus());

		int closed;
		// Binding port 0 and closing the socket at once yields a port where nothing listens, so
		// the credential test must report UNREACHABLE.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(CredentialTestResult.Result.UNREACHABLE, node.testCredential(PLATFORM, local, cred(PASSWORD), Set.of(port(closed))).getResult());
	}

	private static Credential cred(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}

	private static Option<?> port(int port) {
		return NodeRunner.option("nutanixPort", String.valueOf(port));
	}

	private static <T extends ManagedElement> Map<String, T> byName(ProbeResult r, Class<T> type) {
		Map<String, T> map = new TreeMap<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				// Elements with the same name overwrite each other; the last one wins.
				map.put(e.getName(), type.cast(e));
			}
		}
		return map;
	}

	private static <T extends ManagedElement> T single(ProbeResult r, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (ManagedElement e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				list.add(type.cast(e));
			}
		}
		// The type name is the failure message, so a count other than 1 names the type.
		assertEquals(1, list.size(), type.getSimpleName());
		return list.get(0);
	}

	private static <T extends ManagedElement> List<T> related(ManagedElement element, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (AssociationClass a : element.getAssociations()) {
			// getOtherEnd gives the partner of this element, whichever end of the association the
			// element is on; only partners of the asked type are kept.
			ManagedElement other = a.getOtherEnd(element);
			if (type.isInstance(other)) {
				list.add(type.cast(other));
			}
		}
		return list;
	}

	private static List<String> names(List<? extends ManagedElement> elements) {
		// The TreeSet removes duplicate names and sorts them; copying into an ArrayList makes the
		// result comparable with List.of.
		return new ArrayList<>(new TreeSet<String>(elements.stream().map(ManagedElement::getName).toList()));
	}
}
