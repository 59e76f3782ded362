package com.fennerix.discovery.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

	Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", DIST + "/lib/*",
				"-Ddiscovery.bundles=" + DIST + "/bundles", "-Ddiscovery.project=" + project, "-Ddiscovery.osgi=" + project.resolve("osgi"),
				Main.class.getName()));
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
	void malformedRangeIsRefused() throws Exception {
		assertTrue(run(2, "scan", "127.0.0.1-127.0.0.x").contains("refused: 127.0.0.x is not recognized as a valid IP address"));
	}

	@Test
	void credentialTestWithoutProbe() throws Exception {
		assertTrue(run(1, "test", "NoSuchPlatform", "127.0.0.1", "UserCredential", "username=u", "password=p")
				.contains("No active probe that can handle platform: NoSuchPlatform"));
	}
}
