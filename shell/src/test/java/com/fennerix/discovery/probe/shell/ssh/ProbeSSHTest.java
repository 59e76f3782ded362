/*
 * Runs the SSH probe through NodeRunner against a local OpenSSH server and checks the inventory
 * for a password user and a key user, recovery after wrong passwords make the server disconnect,
 * the credential-test results, and raw command execution through SSHShellSSHJ. A check before all
 * tests skips the whole class when the server or key file is unavailable. The inventory and test
 * helpers each open a NodeRunner over the temp directory, and assertInventory inspects the result
 * by element type through elements().
 */
package com.fennerix.discovery.probe.shell.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeLogLine;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.discovery.start.NodeRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH jobs through the node against the OpenSSH server of .ci/servers/openssh.sh on
 * 127.0.0.1:22 (password user discopw, who may sudo; key user discokey).
 */
class ProbeSSHTest {
	static final String PW_USER = "discopw";
	static final String PW = "discopw-Secret1";
	static final String KEY_USER = "discokey";
	/**
	 * Besides the open port, server() also requires this file to be readable before running any
	 * test.
	 */
	static final Path KEY = Path.of("/var/tmp/discovery-ssh/id_rsa");
	static final Target LOCAL = new Target("127.0.0.1");

	@TempDir
	Path tempDir;

	@BeforeAll
	static void server() {
		boolean up;
		// A refused connection throws and sets up to false; readNBytes returns fewer than 7 bytes
		// at end of stream, which then fails the comparison.
		try (Socket s = new Socket("127.0.0.1", 22)) {
			// "SSH-2.0" is the start of the identification line an SSH-2 server sends first, so
			// this tells an SSH server from any other listener on port 22.
			up = new String(s.getInputStream().readNBytes(7)).equals("SSH-2.0") && Files.isReadable(KEY);
		} catch (Exception e) {
			up = false;
		}
		// assumeTrue marks every test in the class as skipped, not failed, when the server is
		// absent.
		assumeTrue(up, "OpenSSH of .ci/servers/openssh.sh is not running on 127.0.0.1:22");
	}

	@Test
	void inventoryWithPasswordUser() throws Exception {
		assertInventory(inventory(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", PW))), PW_USER);
	}

	@Test
	void inventoryWithKeyUser() throws Exception {
		Credential key = NodeRunner.credential("UserPrivateKeyCredential",
				Map.of("username", KEY_USER, "keyPair", Files.readString(KEY), "passphrase", ""));
		assertInventory(inventory(key), KEY_USER);
	}

	@Test
	void rightPasswordAfterWrongOnesThatMakeTheServerDisconnect() throws Exception {
		List<Credential> creds = new ArrayList<>();
		// Four wrong credentials make eight failed attempts, more than the server allows, so the
		// fifth, correct credential succeeds only if the probe reconnects after the disconnect.
		for (int i = 0; i < 4; i++) {
			// two attempts each (password, keyboard-interactive); OpenSSH disconnects after its 6th failure
			creds.add(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", "wrong-" + i)));
		}
		creds.add(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", PW)));
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			// No options, so the probe uses its default SSH port, which must be 22 for this
			// server.
			ProbeResult r = node.runProbe(node.registerFromSystemProperties(), LOCAL, creds, Set.of(), null, null);
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		}
	}

	@Test
	void credentialTestReportsFlavourSudoNameAndIp() throws Exception {
		CredentialTestResult t = test(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", PW)), Set.of());
		assertEquals(CredentialTestResult.Result.OK, t.getResult(), t.getMessage());
		assertTrue(t.getMessage().startsWith("Login successful ("), t.getMessage());
		assertTrue(t.getMessage().contains("System Flavour: "), t.getMessage());
		assertTrue(t.getMessage().contains("Sudo: OK"), t.getMessage());
		assertTrue(t.getMessage().contains("System Name Found: YES"), t.getMessage());
		assertTrue(t.getMessage().contains("IP Found: YES"), t.getMessage());
	}

	@Test
	void credentialTestWithWrongPasswordIsAccessDenied() throws Exception {
		CredentialTestResult t = test(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", "wrong-" + PW)), Set.of());
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, t.getResult(), t.getMessage());
	}

	@Test
	void credentialTestOnClosedPortIsConnectionRefused() throws Exception {
		int closed;
		// Binding port 0 gets a free port, and closing the socket frees it again, so nothing
		// listens there when the probe connects.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		CredentialTestResult t = test(NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", PW)),
				Set.of(NodeRunner.option("sshPort", Integer.toString(closed))));
		assertEquals(CredentialTestResult.Result.CONNECTION_REFUSED, t.getResult(), t.getMessage());
	}

	@Test
	void commandReadsItsInputToTheEndAndLongOutputComesWhole() throws Exception {
		SSHShellSSHJ shell = new SSHShellSSHJ(null);
		try {
			shell.login("127.0.0.1", NodeRunner.credential("UserCredential", Map.of("username", PW_USER, "password", PW)), 22);
			// cat echoes its input and ends only when input is closed, so a shell that never
			// closes stdin would hang; the preemptive timeout runs the call in another thread and
			// fails after 30 seconds.
			CommandResult in = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> shell.doExec("cat", "one\ntwo\n"));
			assertEquals(List.of("one", "two"), in.getOutLines());
			// seq 1000000 prints exactly 1,000,000 lines, so any smaller count means lost output.
			CommandResult out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> shell.doExec("seq 1000000", null));
			assertEquals(1000000, out.getOutLines().size());
		} finally {
			// Closed in finally so a failed assertion or timeout does not leave the session open.
			shell.close();
		}
	}

	private ProbeResult inventory(Credential cred) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, LOCAL, List.of(cred), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			return r;
		}
	}

	private CredentialTestResult test(Credential cred, Set<com.fennerix.discovery.Option<?>> options) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			return node.testCredential(pd.getPlatform().getPlatformName(), LOCAL, cred, options);
		}
	}

	/**
	 * Checks the result of one credential's inventory; user is the login whose Account must
	 * appear.
	 */
	private static void assertInventory(ProbeResult r, String user) {
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		assertNotNull(r.getCredentialResults());
		// get(0) throws if no ComputerSystem was produced, failing the test there.
		ComputerSystem cs = elements(r, ComputerSystem.class).get(0);
		// The ID is built from the target address, not from the host name.
		assertEquals("ComputerSystem.127.0.0.1", cs.getInstanceID());
		assertNotNull(cs.getName());
		assertTrue(elements(r, OperatingSystem.class).get(0).getName().startsWith("Debian"));
		assertFalse(elements(r, LANEndpoint.class).isEmpty());
		assertTrue(elements(r, IPProtocolEndpoint.class).stream()
				.anyMatch(ip -> ip.getIPv4Address() != null && !ip.getIPv4Address().startsWith("127.")), "a non-loopback IPv4 endpoint");
		assertTrue(elements(r, ProtocolService.class).stream().anyMatch(s -> "SSHDService".equals(s.getElementName())));
		// The server runs on this host, so the test JVM's os.arch gives the architecture whose
		// /proc/cpuinfo is read.
		if (System.getProperty("os.arch").matches("amd64|x86_64|x86")) {
			// CPUTranslator reads x86-style /proc/cpuinfo only
			assertFalse(elements(r, Processor.class).isEmpty());
		}
		assertFalse(elements(r, Memory.class).isEmpty());
		assertFalse(elements(r, FileSystem.class).isEmpty());
		assertTrue(elements(r, Account.class).stream().anyMatch(a -> user.equals(a.getName())));
		assertTrue(elements(r, Group.class).stream().anyMatch(g -> "sudo".equals(g.getName())));
		// get() throws NoSuchElementException if openssh-server is not among the installed
		// products.
		InstalledProduct sshd = elements(r, InstalledProduct.class).stream().filter(p -> "openssh-server".equals(p.getName())).findFirst().get();
		// dpkg -l: the architecture column is not part of the description
		assertFalse(sshd.getDescription().matches("^(amd64|arm64|all)\\s.*"), sshd.getDescription());
		// fdisk found under /sbin or /usr/sbin passes its check, a host without SCSI sysfs still runs the disk
		// translator, and dmesg without an isolation line is no failure
		for (ProbeLogLine line : r.getLogLines()) {
			// Any log line naming either translator fails the test, covering all three cases
			// described above.
			assertFalse(line.getMessage().contains("DiskTranslator") || line.getMessage().contains("DmesgTranslator"), line.getMessage());
		}
	}

	/**
	 * Keeps elements in the order of the result data, so get(0) above takes the first of its type.
	 */
	private static <T> List<T> elements(ProbeResult r, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Object e : r.getData().getElements()) {
			if (type.isInstance(e)) {
				list.add(type.cast(e));
			}
		}
		return list;
	}
}
