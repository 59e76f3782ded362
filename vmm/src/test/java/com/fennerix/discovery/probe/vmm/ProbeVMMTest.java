/*
 * Exercises the VMM probe through a NodeRunner. One inventory run tries a wrong and then a right
 * account, and checks the resulting hosts, VMs, disks, checkpoints, networks, groups, clusters and
 * found targets by instance id and association. A credential test checks both accounts, and a run
 * with only the wrong account must report no valid credentials. Each test gets its own temp
 * directory and, through the class-level timeout, three minutes.
 */
package com.fennerix.discovery.probe.vmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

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
 * The VMM probe's jobs through the node against the powershell.exe stand-in (stubs/vmm), which the
 * pom puts first on the PATH and feeds stubs/vmm/vmm-server.json. The stand-in reports an IBM850
 * console, so every run goes through the console-encoding switch.
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class ProbeVMMTest {
	/**
	 * Host id from which the host's instance id and the ids of its switches and disks are built.
	 */
	private static final String H1 = "3f2a6c10-8b1e-4c55-9a01-1a2b3c4d0101";
	/**
	 * Instance id of the VM named web01, also the prefix of its memory setting id.
	 */
	private static final String WEB01 = "hv.vm.7d0e9b52-41c6-4f0a-8e3b-000000000101";

	@TempDir
	File dir;

	private static Credential account(String password) throws Exception {
		// The Java literal holds one backslash, so the user name is domain-qualified.
		return NodeRunner.credential("UserCredential", Map.of("username", "LAB\\vmmadmin", "password", password));
	}

	@Test
	void inventoryWithWrongThenRightAccount() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, new Target("127.0.0.1"), List.of(account("wrong"), account("Vmm-Adm1n!")), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			// Credential results are keyed by position from 1: the wrong account first, the right
			// one second.
			assertEquals(CredentialResult.Status.ACCESS_DENIED, r.getCredentialResults().get(1L).getStatus());
			assertEquals(CredentialResult.Status.OK, r.getCredentialResults().get(2L).getStatus());

			Map<String, ManagedElement> e = new HashMap<>();
			// Indexes all elements by instance id; a repeated id keeps the last element.
			for (ManagedElement m : r.getData().getElements()) {
				e.put(m.getInstanceID(), m);
			}
			String host = "hv." + H1;
			assertEquals("hv01", e.get(host).getProperty("Name"));
			assertEquals("4c4c4544-0042-3510-8052-b4c04f4b4e31", e.get(host).getCustomAttribute("systemSerialNumber"));
			// 274877906944 is 256 × 1024³.
			assertEquals(274877906944L, e.get(host + ".memory").getProperty("NumberOfBlocks"));
			// Child ids extend the host id with dotted suffixes such as ".memory", ".os" and
			// ".processor1.core11".
			assertNotNull(e.get(host + ".processor1.core11"));
			assertEquals("Windows Server 2019 Datacenter", e.get(host + ".os").getProperty("Name"));
			assertEquals("CSVFS_NTFS", e.get("hv.fs.2b7c11d0-63a4-4b8e-b7f6-000000000021").getProperty("FileSystemType"));
			assertLinked(e.get("hv.storagedisk.7d0e9b52-41c6-4f0a-8e3b-000000000011"), e.get("hv.partition.2b7c11d0-63a4-4b8e-b7f6-000000000021"));
			assertLinked(e.get("hv.vmnetwork.7d0e9b52-41c6-4f0a-8e3b-000000000031"), e.get("hv.vmnic.7d0e9b52-41c6-4f0a-8e3b-000000000201"));
			// A switch id combines the host id with the switch's own id.
			assertLinked(e.get("hv.switch." + H1 + ".7d0e9b52-41c6-4f0a-8e3b-000000000041"), e.get(host));

			assertEquals("web01", e.get(WEB01).getProperty("Name"));
			// In CIM's EnabledState, 2 is Enabled and 3 is Disabled.
			assertEquals(2, e.get(WEB01).getProperty("EnabledState"));
			assertEquals(3, e.get("hv.vm.7d0e9b52-41c6-4f0a-8e3b-000000000102").getProperty("EnabledState"));
			assertEquals(8192L, e.get(WEB01 + ".vssd.memory").getProperty("VirtualQuantity"));
			assertEquals("00:15:5D:0A:0B:01", e.get("hv.vmnic.7d0e9b52-41c6-4f0a-8e3b-000000000201").getProperty("MACAddress"));
			// the differencing disk stays, its parent is dropped; the checkpoint holds the parent's file
			ManagedElement disk = e.get("hv.disk." + H1 + "|7d0e9b52-41c6-4f0a-8e3b-000000000311");
			assertLinked(disk, e.get(WEB01));
			// Disk ids join the host id and the disk's own id with "|".
			assertNull(e.get("hv.disk." + H1 + "|7d0e9b52-41c6-4f0a-8e3b-000000000301"));
			ManagedElement checkpoint = e.get("Microsoft:5e1f3a7c-2d4b-4c6e-9f80-000000000401");
			assertLinked(checkpoint, e.get(WEB01));
			// getOtherEnd takes an ElementClass, hence the cast of the checkpoint.
			assertTrue(checkpoint.getAssociations().stream().anyMatch(a -> "C:\\ClusterStorage\\Volume1\\VMs\\web01\\web01.vhdx"
					.equals(a.getOtherEnd((ElementClass) checkpoint).getProperty("Name"))));
			// a checkpoint's disk that no current drive uses is known from the -All pass only
			ManagedElement appCheckpoint = e.get("Microsoft:5e1f3a7c-2d4b-4c6e-9f80-000000000402");
			assertTrue(appCheckpoint.getAssociations().stream().anyMatch(a -> "D:\\VMs\\app01\\app01-data.vhdx"
					.equals(a.getOtherEnd((ElementClass) appCheckpoint).getProperty("Name"))));

			// The ü survives only if the console output is decoded in the reported encoding.
			assertEquals("Lab Zürich", e.get("hv.hostGroup.7d0e9b52-41c6-4f0a-8e3b-000000000600").getProperty("Description"));
			assertLinked(e.get("hv.hostCluster.7d0e9b52-41c6-4f0a-8e3b-000000000700"), e.get(host));
			Set<String> found = new TreeSet<>();
			// A TreeSet collects the addresses; comparing with Set.of ignores order.
			r.getFoundTargets().forEach(t -> found.add(t.getAddress()));
			assertEquals(Set.of("192.0.2.101", "192.0.2.102", "192.0.2.103"), found);
		}
	}

	@Test
	void credentialTest() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			String platform = node.registerFromSystemProperties().getPlatform().getPlatformName();
			// A single node serves both checks; the platform name selects the probe to test
			// against.
			CredentialTestResult ok = node.testCredential(platform, new Target("127.0.0.1"), account("Vmm-Adm1n!"), Set.of());
			assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
			CredentialTestResult denied = node.testCredential(platform, new Target("127.0.0.1"), account("wrong"), Set.of());
			// Denied access is reported as ERROR, with the denial text in the message.
			assertEquals(CredentialTestResult.Result.ERROR, denied.getResult());
			assertTrue(denied.getMessage().contains("Access is denied"), denied.getMessage());
		}
	}

	@Test
	void onlyWrongAccountsGiveNoValidCredentials() throws Exception {
		try (NodeRunner node = new NodeRunner(null, dir, System.out)) {
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), new Target("127.0.0.1"), List.of(account("wrong")), Set.of(), null, null);
			// With every account denied, the run fails as a whole, and the denial text reaches its
			// message.
			assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, r.getStatus());
			assertTrue(r.getMessage().contains("Access is denied"), r.getMessage());
		}
	}

	private static void assertLinked(ManagedElement a, ManagedElement b) {
		// Null checks come first, so a missing element fails as an assertion and not with a
		// NullPointerException.
		assertNotNull(a);
		assertNotNull(b);
		for (AssociationClass assoc : ((ElementClass) a).getAssociations()) {
			// Compared by identity, not equals, and only a's associations are searched.
			if (assoc.getOtherEnd((ElementClass) a) == b) {
				return;
			}
		}
		throw new AssertionError(a + " is not associated with " + b);
	}
}
