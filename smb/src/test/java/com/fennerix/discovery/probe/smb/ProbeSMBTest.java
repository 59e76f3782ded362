/*
 * Runs the SMB probe through a NodeRunner with no credentials against a local SMB server. The
 * first test skips itself when nothing accepts on port 445. It then checks the ComputerSystem and
 * OperatingSystem ids, the OS type derived from the server's answer, and the InstalledOS
 * association between the two. The second test expects NO_RESPONSE from a loopback address where
 * nothing answers SMB.
 */
package com.fennerix.discovery.probe.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennerix.cim.system.operatingsystem.InstalledOS;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.start.NodeRunner;

import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMB job through the node against Samba's smbd of .ci/servers/samba.sh on 127.0.0.1:445
 * (SMB1 allowed).
 */
class ProbeSMBTest {
	@TempDir
	Path tempDir;

	@Test
	void inventoryNamesTheOperatingSystemSambaAnswers() throws Exception {
		boolean up;
		// Any accepted connection counts as up; unlike the SSH test, no banner is read.
		try (Socket s = new Socket("127.0.0.1", 445)) {
			up = true;
		} catch (Exception e) {
			up = false;
		}
		// The assumption sits inside this test, so only this test is skipped and
		// hostWithoutSmbIsNoResponse still runs without the server.
		assumeTrue(up, "smbd of .ci/servers/samba.sh is not running on 127.0.0.1:445");

		ProbeResult r = inventory("127.0.0.1");
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		ComputerSystem cs = (ComputerSystem) element(r, ComputerSystem.class);
		assertEquals("ComputerSystem.127.0.0.1", cs.getInstanceID());
		OperatingSystem os = (OperatingSystem) element(r, OperatingSystem.class);
		assertEquals("smb.os.127.0.0.1", os.getInstanceID());
		// Samba with NT1 answers NativeOS "Windows 6.1"
		assertEquals(OperatingSystem.OSType_Enum.MICROSOFT_WINDOWS_7.getValue(), os.getProperty("OSType"));
		// The comparison uses identity: the association's other end must be the very
		// ComputerSystem object in this result.
		assertTrue(os.getAssociations(InstalledOS.class).stream().anyMatch(a -> a.getOtherEnd(os) == cs), "OS installed on the computer");
	}

	@Test
	void hostWithoutSmbIsNoResponse() throws Exception {
		// smbd listens on 127.0.0.1 only
		ProbeResult r = inventory("127.0.0.2");
		assertEquals(ProbeResult.Status.NO_RESPONSE, r.getStatus(), r.getMessage());
	}

	/**
	 * Runs one job with an empty credential list and no options, cache mode or schedule, prints
	 * the result and closes the node before returning.
	 */
	private ProbeResult inventory(String address) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, new Target(address), List.of(), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			return r;
		}
	}

	private static Object element(ProbeResult r, Class<?> type) {
		// Returns the first element of the type; orElseThrow fails the test when none exists.
		return r.getData().getElements().stream().filter(type::isInstance).findFirst().orElseThrow();
	}
}
