package com.fennerix.discovery.probe.nutanix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;

import stubs.saas.nutanix.PrismServer;

class NutanixProbeTest {
	private static final String USER = "admin";
	private static final String PASSWORD = "Nutanix/4u";

	@TempDir
	static File project;
	private static PrismServer prism;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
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
		ProbeResult r = node.runProbe(probe, new Target("127.0.0.1"), List.of(cred(PASSWORD)),
				Set.of(NodeRunner.option("nutanixPort", String.valueOf(prism.port())), NodeRunner.option("nutanixCreateServerSmartTargets", "true")), null, null);
		NodeRunner.print(r, System.out);
		assertEquals(ProbeResult.Status.OK, r.getStatus());
	}

	private static Credential cred(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}
}
