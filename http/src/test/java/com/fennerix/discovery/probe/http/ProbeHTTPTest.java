/*
 * Starts four JDK servers once for the class, then runs the HTTP probe's inventory and
 * credential-test jobs through a fresh node per call and checks the returned CIM elements against
 * what the servers were built with. Order matters: the servers must be bound before their ports go
 * into the two system properties, and those properties must be set before any test registers the
 * probe from them. Both HTTPS servers share one TLS context built from a certificate chain
 * generated at setup, so every certificate field the inventory test checks traces back to the
 * constants at the top.
 */
package com.fennerix.discovery.probe.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.TCPProtocolEndpoint;
import com.fennerix.cim.user.publickey.CredentialContext;
import com.fennerix.cim.user.publickey.X509Certificate;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.start.NodeRunner;
import com.fennerix.model.ModelUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP jobs through the node against the JDK's HTTP(S) servers on loopback addresses, with a
 * server certificate issued by a CA made here. The probe's ports are the settings
 * DISCOVERY_PROBE_HTTP_PORTS / DISCOVERY_PROBE_HTTP_SECURE_PORTS, set before the probe class loads:
 * 127.0.0.1 answers HTTPS, 127.0.0.2 plain HTTP only, 127.0.0.3 nothing, and 127.0.0.4 redirects
 * from HTTP to HTTPS on a port outside the settings.
 */
class ProbeHTTPTest {
	/**
	 * Two OU components, so the test can check that multiple OU values are all kept.
	 */
	static final String SUBJECT = "CN=localhost,OU=Web,OU=Ops,O=Example Org,L=Stockholm,ST=Stockholm,C=SE";
	static final String ISSUER = "CN=Discovery Test CA,O=Example Org,C=SE";
	/**
	 * Parsed as base 16, so the probe's hex rendering of the serial gives back the same "1f2e3d4c"
	 * text.
	 */
	static final BigInteger SERIAL = new BigInteger("1f2e3d4c", 16);
	/**
	 * Cut to whole seconds and moved back one day (86400000 ms). X.509 times carry only seconds,
	 * so the truncation lets the formatted Issued value match exactly, and the day of slack keeps
	 * the certificate valid now.
	 */
	static final Date NOT_BEFORE = new Date(System.currentTimeMillis() / 1000 * 1000 - 86400000L);
	/**
	 * Thirty days after NOT_BEFORE, so IsValid is true while the tests run.
	 */
	static final Date NOT_AFTER = new Date(NOT_BEFORE.getTime() + 30 * 86400000L);

	static HttpsServer https;
	static HttpServer plain;
	static HttpServer redirect;
	static HttpsServer redirected;

	@TempDir
	Path tempDir;

	@BeforeAll
	static void servers() throws Exception {
		SSLContext ssl = serverContext();
		// Port 0 lets the system pick a free port; the chosen port later becomes the only secure
		// port in the settings.
		https = https(ssl, "127.0.0.1", 0, 200);
		plain = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		plain.createContext("/", ex -> answer(ex, 200));
		plain.start();
		int httpPort = plain.getAddress().getPort();
		redirected = https(ssl, "127.0.0.4", 0, 404);
		// The redirect target must use a port outside the settings. It is on a different address,
		// so it can get the same number as the configured HTTPS port; rebind until the numbers
		// differ, or the redirect test could not show that a new port was added.
		while (redirected.getAddress().getPort() == https.getAddress().getPort()) {
			redirected.stop(0);
			redirected = https(ssl, "127.0.0.4", 0, 404);
		}
		// Binding the same port number on another loopback address is allowed because the
		// addresses differ.
		redirect = HttpServer.create(new InetSocketAddress("127.0.0.4", httpPort), 0);
		redirect.createContext("/", ex -> {
			// The Location is read when each request is handled, so it always names the port that
			// the loop above finally chose.
			ex.getResponseHeaders().set("Location", "https://127.0.0.4:" + redirected.getAddress().getPort() + "/");
			answer(ex, 301);
		});
		redirect.start();
		// Written only after every server is bound, because the values are the actual ports the
		// servers got.
		System.setProperty("DISCOVERY_PROBE_HTTP_PORTS", Integer.toString(httpPort));
		System.setProperty("DISCOVERY_PROBE_HTTP_SECURE_PORTS", Integer.toString(https.getAddress().getPort()));
	}

	@AfterAll
	static void stop() {
		// A server is null if setup failed before creating it, so each one is checked before
		// stopping.
		for (HttpServer s : new HttpServer[] { https, plain, redirect, redirected }) {
			if (s != null) {
				s.stop(0);
			}
		}
	}

	@Test
	void inventoryRecordsServiceAndCertificate() throws Exception {
		// Read before the probe runs, to build the expected endpoint ID and PortNumber.
		int port = https.getAddress().getPort();
		ProbeResult r = inventory("127.0.0.1");
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		assertEquals("127.0.0.1", element(r, IPProtocolEndpoint.class).getInstanceID());
		TCPProtocolEndpoint tcp = element(r, TCPProtocolEndpoint.class);
		assertEquals("127.0.0.1.TCPProtocolEndpoint." + port, tcp.getInstanceID());
		assertEquals((long) port, tcp.getProperty("PortNumber"));
		ProtocolService service = element(r, ProtocolService.class);
		assertEquals("TestServer/1.0", service.getProperty("Name"));
		assertEquals("HTTP", service.getProperty("OtherProtocol"));
		// The 200 answer gives HealthState 5; compare the 404 case below, which gives 15.
		assertEquals(5, service.getProperty("HealthState"));

		X509Certificate c = element(r, X509Certificate.class);
		// The ID is the issuer DN lower-cased with spaces removed, then a dot and the hex serial:
		// "CN=Discovery Test CA,O=Example Org,C=SE" becomes
		// "cn=discoverytestca,o=exampleorg,c=se", plus ".1f2e3d4c".
		assertEquals("cn=discoverytestca,o=exampleorg,c=se.1f2e3d4c", c.getInstanceID());
		assertEquals(SUBJECT, c.getSubject());
		assertEquals(ISSUER, c.getProperty("IssuerName"));
		assertEquals(List.of("1f2e3d4c"), c.getProperty("SerialNumber"));
		assertEquals(ModelUtil.getDateFormat().format(NOT_BEFORE), c.getProperty("Issued"));
		assertEquals(ModelUtil.getDateFormat().format(NOT_AFTER), c.getProperty("Expires"));
		assertEquals(true, c.getProperty("IsValid"));
		// The key algorithm and size come from the server's RSA key, while the signature algorithm
		// below comes from the EC CA that signed it, so these two checks cannot be mixed up.
		assertEquals(X509Certificate.PublicKeyAlgorithm_Enum.RSA.getValue(), c.getProperty("PublicKeyAlgorithm"));
		assertEquals(2048, c.getProperty("PublicKeySize"));
		assertEquals("SHA256withECDSA", c.getProperty("OtherSignatureAlgorithm"));
		assertEquals(List.of(X509Certificate.KeyUsage_Enum.DIGITAL_SIGNATURE.getValue(), X509Certificate.KeyUsage_Enum.KEY_ENCIPHERMENT.getValue()),
				c.getProperty("KeyUsage"));
		assertEquals(Set.of("1.3.6.1.5.5.7.3.1"), c.getProperty("ExtendedKeyUsage"));
		// AltSubject holds only the first subject alternative name; the full list, including the
		// IP entry, is in the custom attribute below.
		assertEquals("localhost", c.getProperty("AltSubject"));
		assertEquals(List.of("localhost", "www.example.test", "127.0.0.1"), c.getCustomAttribute("subjectAltNames"));
		assertEquals("localhost", c.getCustomAttribute("commonName"));
		assertEquals("Example Org", c.getCustomAttribute("organization"));
		assertEquals("Stockholm", c.getCustomAttribute("locality"));
		assertEquals("SE", c.getCustomAttribute("country"));
		// Compared as sets because only which OU values appear is checked, not their order.
		assertEquals(Set.of("OU=Web", "OU=Ops"), Set.copyOf((List<?>) c.getCustomAttribute("ou")));
		// The probe links the certificate to the service through a CredentialContext association.
		assertTrue(c.getAssociations(CredentialContext.class).stream().anyMatch(a -> a.getOtherEnd(c) == service), "certificate linked to the service");
	}

	@Test
	void credentialTestReportsTheAnsweringPorts() throws Exception {
		CredentialTestResult t = test("127.0.0.1");
		assertEquals(CredentialTestResult.Result.OK, t.getResult(), t.getMessage());
		assertEquals("Target answering on ports: [" + https.getAddress().getPort() + "]", t.getMessage());
	}

	@Test
	void credentialTestWhereNothingListensIsNoAnswer() throws Exception {
		CredentialTestResult t = test("127.0.0.3");
		assertEquals(CredentialTestResult.Result.NO_ANSWER, t.getResult(), t.getMessage());
	}

	@Test
	void plainHttpOnlyIsNoResponse() throws Exception {
		ProbeResult r = inventory("127.0.0.2");
		assertEquals(ProbeResult.Status.NO_RESPONSE, r.getStatus(), r.getMessage());
	}

	@Test
	void redirectToHttpsAddsItsPortAndClientErrorsLowerHealth() throws Exception {
		int port = redirected.getAddress().getPort();
		ProbeResult r = inventory("127.0.0.4");
		assertEquals(ProbeResult.Status.OK, r.getStatus(), r.getMessage());
		// Exactly one TCP endpoint is recorded, for the port the redirect named. The configured
		// HTTP port that sent the redirect is not among them.
		assertEquals(List.of("127.0.0.4.TCPProtocolEndpoint." + port),
				elements(r, TCPProtocolEndpoint.class).stream().map(TCPProtocolEndpoint::getInstanceID).collect(Collectors.toList()));
		// The redirect target answers 404, and that client error gives HealthState 15.
		assertEquals(15, element(r, ProtocolService.class).getProperty("HealthState"));
	}

	private ProbeResult inventory(String address) throws Exception {
		// A new node in the per-test temp directory for every call, closed by the try block. The
		// probe is registered from the system properties set in servers().
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			ProbeResult r = node.runProbe(pd, new Target(address), List.of(), Set.of(), null, null);
			NodeRunner.print(r, System.out);
			return r;
		}
	}

	private CredentialTestResult test(String address) throws Exception {
		try (NodeRunner node = new NodeRunner(null, tempDir.toFile(), System.out)) {
			ProbeDescriptor pd = node.registerFromSystemProperties();
			// A plain user credential with no attributes; the HTTP credential test only looks for
			// answering ports.
			return node.testCredential(pd.getPlatform().getPlatformName(), new Target(address),
					NodeRunner.credential("UserCredential", java.util.Map.of()), Set.of());
		}
	}

	private static <T> List<T> elements(ProbeResult r, Class<T> type) {
		// Keeps every element of the given type, in the order the result holds them.
		return r.getData().getElements().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private static <T> T element(ProbeResult r, Class<T> type) {
		List<T> list = elements(r, type);
		// Fails unless exactly one element of the type exists, so callers can rely on the single
		// element returned.
		assertEquals(1, list.size(), type.getSimpleName() + " elements");
		return list.get(0);
	}

	private static void answer(HttpExchange ex, int code) throws java.io.IOException {
		// The Server header becomes the service Name checked in the inventory test. The length is
		// sent before the body, and close() ends the exchange.
		byte[] body = "<html><body>test</body></html>".getBytes();
		ex.getResponseHeaders().set("Server", "TestServer/1.0");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static HttpsServer https(SSLContext ssl, String address, int port, int code) throws Exception {
		// Each call makes its own server but shares the TLS context, so both HTTPS servers present
		// the same certificate.
		HttpsServer s = HttpsServer.create(new InetSocketAddress(address, port), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext("/", ex -> answer(ex, code));
		s.start();
		return s;
	}

	/** A TLS context whose key is an RSA server certificate issued by an EC CA. */
	private static SSLContext serverContext() throws Exception {
		// The CA key is EC on the secp256r1 curve and is self-signed below with serial 1. It is
		// marked as a CA, with key usages for signing certificates and CRLs.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair ca = ec.generateKeyPair();
		java.security.cert.X509Certificate caCert = sign(new JcaX509v3CertificateBuilder(new X500Principal(ISSUER), BigInteger.ONE, NOT_BEFORE, NOT_AFTER,
				new X500Principal(ISSUER), ca.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)), ca.getPrivate());

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair server = rsa.generateKeyPair();
		PublicKey key = server.getPublic();
		// Issued by ISSUER and signed with the CA key. It carries the key usages, the serverAuth
		// extended key usage and the three alternative names (two DNS names and the IP) that the
		// inventory test expects.
		java.security.cert.X509Certificate cert = sign(new JcaX509v3CertificateBuilder(new X500Principal(ISSUER), SERIAL, NOT_BEFORE, NOT_AFTER,
				new X500Principal(SUBJECT), key)
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
				.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
						new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.dNSName, "www.example.test"),
						new GeneralName(GeneralName.iPAddress, "127.0.0.1") })), ca.getPrivate());

		// An empty in-memory PKCS12 store. The chain is server certificate then CA certificate, so
		// the client receives both. The empty password must be the same for setKeyEntry and
		// kmf.init.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", server.getPrivate(), new char[0], new java.security.cert.Certificate[] { cert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No trust managers are given because the servers ask for no client certificates.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static java.security.cert.X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey caKey) throws Exception {
		// Every certificate is signed with SHA256withECDSA using the CA key, which is why the
		// server certificate reports that signature algorithm.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
	}
}
