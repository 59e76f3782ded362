package com.fennerix.discovery.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the start as a user does: a JVM on dist's class path, with its bundles. */
class StartTest {
	@TempDir
	Path project;

	static final String DIST = System.getProperty("dist");

	List<String> javaOptions = new ArrayList<>();

	Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", DIST + "/lib/*",
				"-Ddiscovery.bundles=" + DIST + "/bundles", "-Ddiscovery.project=" + project, "-Ddiscovery.osgi=" + project.resolve("osgi")));
		cmd.addAll(javaOptions);
		cmd.add(Main.class.getName());
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(project.resolve("out.txt").toFile()).start();
	}

	String run(int expectedExit, String... args) throws Exception {
		Process p = start(args);
		assertTrue(p.waitFor(5, TimeUnit.MINUTES));
		String out = java.nio.file.Files.readString(project.resolve("out.txt"), StandardCharsets.UTF_8);
		assertEquals(expectedExit, p.exitValue(), out);
		return out;
	}

	@Test
	void probesListsTheScanProbes() throws Exception {
		String out = run(0, "probes");
		assertTrue(out.contains("scan probe Ping Scan 1.0.0"), out);
		assertTrue(out.contains("scan probe System Ping 1.0.0"), out);
	}

	@Test
	void scansFindEachLoopbackAddress() throws Exception {
		for (String scanProbe : new String[] { "Ping Scan", "System Ping" }) {
			String out = run(0, "scan", "127.0.0.1-127.0.0.3", scanProbe);
			for (int i = 1; i <= 3; i++) {
				assertTrue(out.contains("found target Target:127.0.0." + i), out);
			}
			assertTrue(out.contains("event jobDone") && out.contains("[node: running"), out);
		}
		assertTrue(run(0, "scan", "127.0.0.0/30", "Ping Scan").contains("found target Target:127.0.0.2"));
	}

	@Test
	void malformedCommandLinesAreRefused() throws Exception {
		assertTrue(run(2, "scan", "127.0.0.1-127.0.0.x").contains("refused: 127.0.0.x is not recognized as a valid IP address"));
		assertTrue(run(2, "probe", "SMB", "127.0.0.1").startsWith("usage: "));
		String out = run(2, "test", "SSH", "127.0.0.1", "UserPrivateKeyCredential", "username=x", "keyPair=garbage", "passphrase=");
		assertTrue(out.contains("refused: Failed to set field value for 'keyPair'") && !out.contains("Exception"), out);
	}

	@Test
	void cacheIsRecordedZippedAndReplayed() throws Exception {
		assertTrue(run(0, "probe", "SMB", "127.0.0.1", "UserCredential", "--cache", "record").contains("result: OK"));
		File[] zips = project.toFile().listFiles((d, n) -> n.startsWith("cache_") && n.endsWith("-cli.zip"));
		assertEquals(1, zips.length);
		assertTrue(run(0, "probe", "SMB", "127.0.0.1", "UserCredential", "--cache", "replay").contains("element ComputerSystem {InstanceID=ComputerSystem.127.0.0.1}"));
		assertTrue(run(1, "probe", "SMB", "127.0.0.9", "UserCredential", "--cache", "replay").contains("Failed loading required cache: No cache found"));
	}

	@Test
	void interruptCancelsTheRunningJob() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread holder = new Thread(() -> {
				List<Socket> held = new ArrayList<>();
				try {
					while (true) {
						held.add(silent.accept());
					}
				} catch (Exception e) {
					// closed
				}
			});
			holder.start();
			javaOptions.add("-DDISCOVERY_PROBE_HTTP_SECURE_PORTS=" + silent.getLocalPort());
			javaOptions.add("-DDISCOVERY_PROBE_HTTP_PORTS=" + silent.getLocalPort());
			Process p = start("probe", "HTTP", "127.0.0.1", "UserCredential");
			Path out = project.resolve("out.txt");
			for (int i = 0; i < 300 && !Files.readString(out).contains("event jobStarted"); i++) {
				Thread.sleep(100);
			}
			p.destroy();
			assertTrue(p.waitFor(1, TimeUnit.MINUTES));
			String text = Files.readString(out);
			assertTrue(text.contains("interrupted: cancelling the running jobs"), text);
			assertTrue(text.contains(": ABORTED Job aborted"), text);
		}
	}

	@Test
	void credentialTestWithoutProbe() throws Exception {
		assertTrue(run(1, "test", "NoSuchPlatform", "127.0.0.1", "UserCredential", "username=u", "password=p")
				.contains("No active probe that can handle platform: NoSuchPlatform"));
	}
}
