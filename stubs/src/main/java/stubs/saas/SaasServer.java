/*
 * Stand-in base for the SaaS web APIs that can't be had on this machine (Jamf, Adobe, Desktop Central,
 * G Suite, Nutanix): a small HTTPS server on 127.0.0.1 (the JDK's com.sun.net.httpserver.HttpsServer)
 * with a self-signed certificate for localhost / 127.0.0.1 made at start, an authentication check on
 * every request (401 otherwise), records read from a JSON data file given at start, and a paging helper.
 * Each API's stand-in (a sub-package) registers its routes on it and has its own main.
 */
package stubs.saas;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Unlike the real services, it listens only on loopback and signs its own certificate at start, so
 * a client must be given the trust store from writeTrustStore or be told to trust it some other
 * way. Replies are always JSON, a method or path with no route gets 404 with no body, and an
 * exception thrown by a route becomes 500 carrying the exception's text.
 */
public class SaasServer implements AutoCloseable {

	/** Answers one matched request: the JSON body to send with 200, or null for 404. */
	@FunctionalInterface
	public interface Route {
		JsonNode handle(HttpExchange exchange, Matcher path) throws Exception;
	}

	protected static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final ExecutorService executor;
	private final JsonNode data;
	private final List<Entry> routes = new CopyOnWriteArrayList<>();

	private record Entry(String method, Pattern path, Route route) {
	}

	/** Thrown by a route to answer with another status than 200 (an API's error reply), with a JSON body. */
	public static class Refused extends Exception {
		private final int status;
		private final JsonNode body;

		public Refused(int status, JsonNode body) {
			super("HTTP " + status);
			this.status = status;
			this.body = body;
		}
	}

	private X509Certificate certificate;

	/**
	 * Reads the data file and starts listening on 127.0.0.1:port (0 picks a free port); every request
	 * must pass the authenticator.
	 */
	public SaasServer(int port, Authenticator authenticator, Path dataFile) throws Exception {
		this(port, authenticator, dataFile, true);
	}

	/** As above; with tls false it speaks plain HTTP (for clients that can be told not to use HTTPS). */
	public SaasServer(int port, Authenticator authenticator, Path dataFile, boolean tls) throws Exception {
		data = JSON.readTree(dataFile.toFile());
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (tls) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::dispatch).setAuthenticator(authenticator);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "saas-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	/** Checks HTTP Basic credentials against one user and password. */
	public static Authenticator basic(String user, String password) {
		return new BasicAuthenticator("stand-in") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		};
	}

	/** Answers requests of the method (GET, POST ...) whose whole path matches the regular expression. */
	protected void route(String method, String pathRegex, Route route) {
		routes.add(new Entry(method, Pattern.compile(pathRegex), route));
	}

	/** The records listed under the data file's top-level key (empty when absent). */
	protected List<JsonNode> records(String key) {
		List<JsonNode> list = new ArrayList<>();
		data.path(key).forEach(list::add);
		return list;
	}

	/** Page number page (from 0) of size entries; empty past the end. */
	public static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), page * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/**
	 * Writes a PKCS12 trust store holding the server's certificate, for clients that trust only the JDK's
	 * trust store (-Djavax.net.ssl.trustStore=file -Djavax.net.ssl.trustStorePassword=password).
	 */
	public void writeTrustStore(Path file, String password) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stand-in", certificate);
		try (OutputStream out = Files.newOutputStream(file)) {
			trust.store(out, password.toCharArray());
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		int status = 404;
		JsonNode body = null;
		try {
			String path = exchange.getRequestURI().getPath();
			for (Entry entry : routes) {
				Matcher m = entry.path().matcher(path);
				if (entry.method().equals(exchange.getRequestMethod()) && m.matches()) {
					body = entry.route().handle(exchange, m);
					status = body == null ? 404 : 200;
					break;
				}
			}
		} catch (Refused r) {
			status = r.status;
			body = r.body;
		} catch (Exception e) {
			status = 500;
			body = JSON.createObjectNode().put("error", String.valueOf(e));
		}
		System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A TLS context with a fresh RSA key and a self-signed certificate naming localhost and 127.0.0.1. */
	private SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=localhost");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		this.certificate = certificate;

		char[] password = "stand-in".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
