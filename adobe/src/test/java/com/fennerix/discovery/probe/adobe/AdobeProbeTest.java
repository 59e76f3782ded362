package com.fennerix.discovery.probe.adobe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.AssociationClass;

import stubs.saas.adobe.AdobeServer;

/** The Adobe probe's jobs through the node, against the IMS / User Management API stand-in (two users a page). */
class AdobeProbeTest {
	private static final String ORG = "ORG1@AdobeOrg";
	private static final String CLIENT = "client-1";
	private static final String SECRET = "secret-1";

	@TempDir
	static File project;
	private static AdobeServer adobe;
	private static NodeRunner node;
	private static ProbeDescriptor probe;

	@BeforeAll
	static void start() throws Exception {
		// With port 0, the real port is read back through port() when the URLs are built. The last
		// argument is the page size of two users, so the five users come back over three pages.
		adobe = new AdobeServer(0, CLIENT, SECRET, resource("integration-cert.pem"), resource("adobe-data.json"), 2);
		Path trustStore = project.toPath().resolve("trust.p12");
		adobe.writeTrustStore(trustStore, AdobeServer.TRUST_STORE_PASSWORD);
		// These standard JSSE properties are read when the default SSL context is first built, so
		// they are set before the node starts and makes any HTTPS call.
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", AdobeServer.TRUST_STORE_PASSWORD);
		System.setProperty("DISCOVERY_PROBE_ADOBE_IMS_URL", "https://127.0.0.1:" + adobe.port() + AdobeServer.IMS_PATH);
		System.setProperty("DISCOVERY_PROBE_ADOBE_UMAPI_URL", "https://127.0.0.1:" + adobe.port());
		node = new NodeRunner(null, project, System.out);
		// Registration comes after all the properties above are set. The descriptor it returns is
		// kept for the inventory runs.
		probe = node.registerFromSystemProperties();
	}

	@AfterAll
	static void stop() throws Exception {
		node.close();
		adobe.close();
	}

	@Test
	void inventoryOfUsersGroupsAndProductProfiles() throws Exception {
		ProbeResult r = run("integration-key.pem");
		assertEquals(ProbeResult.Status.OK, r.getStatus());
		Map<String, ManagedElement> byId = new TreeMap<>();
		r.getData().getElements().forEach(e -> byId.put(e.getClass().getSimpleName() + " " + e.getInstanceID(), e));
		// Every instance ID asserted below starts with Adobe, the organization ID and a dot.
		String p = "Adobe." + ORG + ".";
		// all three pages of users, the one of unknown type included
		assertEquals(Set.of("Account " + p + "example.org.anna", "Account " + p + "example.org.ben", "Account " + p + "example.org.chloe",
				"Account " + p + "example.com.david", "Account " + p + "example.org.eva",
				"Group " + p + "Group.Designers", "Group " + p + "Group._org_admin", "Group " + p + "Group._admin_Photoshop",
				"Group " + p + "Group._user_group_admin_Designers",
				"Role " + p + "ProductProfile.Photoshop", "Role " + p + "ProductProfile.Acrobat"), byId.keySet());

		ManagedElement ben = byId.get("Account " + p + "example.org.ben");
		assertEquals("Unknown", ben.getCustomAttribute("adobeIDType"));
		assertEquals("ben@example.org", ben.getCustomAttribute("adobeEmail"));
		assertEquals(Set.of("Acrobat"), linked(ben, Role.class));
		ManagedElement anna = byId.get("Account " + p + "example.org.anna");
		assertEquals(Set.of("Designers", "_org_admin"), linked(anna, Group.class));
		assertEquals(Set.of("Photoshop"), linked(anna, Role.class));
		assertEquals(Set.of("anna", "david"), linked(byId.get("Role " + p + "ProductProfile.Photoshop"), Account.class));
		// The Acrobat profile's license quota is kept as a custom string attribute, here
		// UNLIMITED.
		assertEquals("UNLIMITED", byId.get("Role " + p + "ProductProfile.Acrobat").getCustomAttribute("adobeLicenseQuota"));
		// admin groups point at what they administer: a product profile and a user group
		assertEquals(Set.of("Photoshop", "chloe"), linked(byId.get("Group " + p + "Group._admin_Photoshop"), ManagedElement.class));
		// ManagedElement.class matches every linked element, so each set mixes the name of a group
		// or profile with the name of an account.
		assertEquals(Set.of("Designers", "eva"), linked(byId.get("Group " + p + "Group._user_group_admin_Designers"), ManagedElement.class));
	}

	@Test
	void inventoryWithAKeyThatDoesNotMatchTheCertificateHasNoValidCredentials() throws Exception {
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, run("other-key.pem").getStatus());
	}

	@Test
	void credentialTest() throws Exception {
		CredentialTestResult ok = node.testCredential("Adobe", NoTarget.INSTANCE, credential("integration-key.pem"), Set.of());
		// The third argument makes a failing assertion print the node's message, which shows why
		// the test was not OK.
		assertEquals(CredentialTestResult.Result.OK, ok.getResult(), ok.getMessage());
		assertEquals("Adobe Access OK", ok.getMessage());

		CredentialTestResult refused = node.testCredential("Adobe", NoTarget.INSTANCE, credential("other-key.pem"), Set.of());
		assertEquals(CredentialTestResult.Result.ERROR, refused.getResult());
		assertEquals("Adobe Access FAIL code: 400 : invalid_signature: JWT signature does not match the integration's certificate",
				refused.getMessage());
	}

	private static ProbeResult run(String key) throws Exception {
		Credential cred = credential(key);
		// The same credential is set on the target and also passed in the credential list; the
		// last two arguments are null.
		return node.runProbe(probe, new SpecifiedTarget(NoTarget.INSTANCE, "Adobe", false, cred), List.of(cred), Set.of(), null, null);
	}

	private static Credential credential(String key) throws Exception {
		// Every field except privateKey is fixed, so the good and the refused credential differ
		// only in the key file.
		Map<String, String> fields = new HashMap<>();
		fields.put("organizationalID", ORG);
		fields.put("clientID", CLIENT);
		fields.put("clientSecret", SECRET);
		fields.put("sub", "TECH1@techacct.adobe.com");
		fields.put("iss", ORG);
		fields.put("audience", "https://ims-na1.adobelogin.com/c/" + CLIENT);
		fields.put("scopeUrl", "https://ims-na1.adobelogin.com/s/ent_user_sdk");
		fields.put("scopeActive", "true");
		fields.put("certificate", Files.readString(resource("integration-cert.pem")));
		fields.put("privateKey", Files.readString(resource(key)));
		return NodeRunner.credential("AdobeCredential", fields);
	}

	/** Names of the elements of the type associated with the element. */
	private static Set<String> linked(ManagedElement element, Class<? extends ManagedElement> type) {
		// The TreeSet drops duplicate names, so two associations to the same element count once.
		// Comparing it with Set.of ignores order.
		Set<String> names = new TreeSet<>();
		for (AssociationClass a : element.getAssociations()) {
			// getOtherEnd gives the end that is not element, so the direction of the association
			// does not matter here.
			ManagedElement other = a.getOtherEnd(element);
			// isInstance also matches subclasses, which is why passing ManagedElement.class
			// collects every linked element.
			if (type.isInstance(other)) {
				names.add(other.getName());
			}
		}
		return names;
	}

	/**
	 * PEM files are read from a path relative to the working directory, so the test must run from
	 * the module's own directory. The JSON data is loaded from the test classpath instead.
	 */
	private static Path resource(String name) throws Exception {
		// the stand-in's certificate and keys are shared with runs from the start
		return name.endsWith(".pem") ? Path.of("../stubs/adobe", name) : Path.of(AdobeProbeTest.class.getResource("/" + name).toURI());
	}
}
