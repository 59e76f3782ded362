/*
 * Starts one SQL Server from the veeam.sql script for the whole class, then runs the Veeam probe
 * through a NodeRunner and checks the model it returns: the replication service, both jobs with
 * their schedules and retention, VM setting data, session counts, restore points, backup files and
 * the repository. A second test checks that the right password logs in and a wrong one fails with
 * the server's login message. Every run passes the server's port as an option.
 */
package com.fennerix.discovery.probe.veeam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.device.storageservices.ReplicationService;
import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.CachingModelInstanceImpl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mssql.SqlServerStandIn;

/**
 * The Veeam jobs through the node against the stand-in SQL Server of stubs.mssql, loaded with
 * stubs' mssql/veeam.sql (VBR01\VEEAMSQL2016 with a Veeam Backup & Replication 12 VeeamBackup
 * database: two jobs, four sessions, three VMs, five backup files, one repository). No Browser
 * answers, so the probe uses the port option.
 */
class ProbeVeeamTest {
	static final String USER = "svc_veeam";
	static final String PW = "Veeam-Secret1";
	static final Target LOCAL = new Target("127.0.0.1");
	/**
	 * Shared by both tests: started once before them and closed once after, so its port stays the
	 * same throughout.
	 */
	static SqlServerStandIn server;

	/**
	 * JUnit gives each test its own empty directory, used as the node's working directory.
	 */
	@TempDir
	Path tempDir;

	@BeforeAll
	static void start() throws Exception {
		server = SqlServerStandIn.start("mssql/veeam.sql", 0, -1, Map.of(USER, PW));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void inventory() throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, LOCAL, List.of(credential(PW)), port(), null, null);
			NodeRunner.print(r, System.out);
			// The probe's message is shown when the status is not OK.
			assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
			CachingModelInstanceImpl model = (CachingModelInstanceImpl) r.getData();

			// next() throws if the model holds no replication service, which fails the test.
			ReplicationService rs = model.getElements(ReplicationService.class).iterator().next();
			assertEquals("VeeamBackupServer.VBR01", rs.getInstanceID());
			assertEquals(12, rs.getCustomAttribute("version"));
			assertEquals("VEEAMSQL2016", rs.getCustomAttribute("sqlServiceName"));

			// toMap throws on two jobs with one name, so duplicate jobs also fail the test.
			Map<String, ConcreteJob> jobs = model.getElements(ConcreteJob.class).stream().collect(Collectors.toMap(ConcreteJob::getName, j -> j));
			assertEquals(Set.of("Daily VM Backup", "SQL Servers Backup"), jobs.keySet());
			ConcreteJob daily = jobs.get("Daily VM Backup");
			assertEquals("Success", daily.getCustomAttribute("lastBackupStatus"));
			assertEquals("Daily", daily.getCustomAttribute("fullBackupScheduleKind"));
			// Only the first two window entries, Sunday and Monday, are compared.
			assertEquals(List.of("Backup permitted during Sundays 00:00-23:59", "Backup permitted during Mondays 00:00-05:59, 20:00-23:59"),
					((List<?>) daily.getCustomAttribute("backupWindowSchedule")).subList(0, 2));
			assertEquals(14, daily.getCustomAttribute("retainCycles"));
			ConcreteJob sql = jobs.get("SQL Servers Backup");
			assertEquals("Warning", sql.getCustomAttribute("lastBackupStatus"));
			assertEquals("Periodically", sql.getCustomAttribute("fullBackupScheduleKind"));
			assertEquals(7, sql.getCustomAttribute("retainCycles"));

			// Collected into a set, so the setting data must carry exactly these three names, with
			// repeats collapsing.
			assertEquals(Set.of("app01", "web01", "db01"), model.getElements(JobSettingData.class).stream().map(JobSettingData::getName).collect(Collectors.toSet()));
			// Sessions and task sessions are both ConcreteCollections told apart by element name;
			// see count.
			assertEquals(4, count(model, "VeeamBackupSession"));
			assertEquals(6, count(model, "VeeamBackupTaskSession"));
			assertEquals(4, model.getElements(VirtualSystemSettingData.class).size()); // the warning session's restore point is linked to no task
			assertEquals(5, model.getElements(DataFile.class).size());
			Directory repo = model.getElements(Directory.class).iterator().next();
			assertEquals("Backup Repository 1", repo.getName());
			// All five backup files must be associated with the single repository.
			assertEquals(5, repo.getAssociations().stream().filter(a -> a.getOtherEnd(repo) instanceof DataFile).count());
		}
	}

	@Test
	void credentialTest() throws Exception {
		CredentialTestResult ok = test(credential(PW));
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
		assertEquals("Login succeeded", ok.getMessage());
		// Same user with a changed password, so only the password differs between the two checks.
		CredentialTestResult wrong = test(credential("wrong-" + PW));
		assertEquals(CredentialTestResult.Result.FAILED, wrong.getResult(), wrong.getMessage());
		// The message names the user in quotes and ends with a period.
		assertEquals("Login failed for user '" + USER + "'.", wrong.getMessage());
	}

	private static long count(CachingModelInstanceImpl model, String elementName) {
		return model.getElements(ConcreteCollection.class).stream().filter(c -> elementName.equals(c.getElementName())).count();
	}

	private static Set<Option<?>> port() {
		// The server's actual port, read at run time.
		return Set.of(NodeRunner.option("port", String.valueOf(server.getPort())));
	}

	private static Credential credential(String password) throws Exception {
		return NodeRunner.credential("UserCredential", Map.of("username", USER, "password", password));
	}

	private CredentialTestResult test(Credential cred) throws Exception {
		// A fresh node per call, closed before the result is returned.
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			return node.testCredential(pd.getPlatform().getPlatformName(), LOCAL, cred, port());
		}
	}
}
