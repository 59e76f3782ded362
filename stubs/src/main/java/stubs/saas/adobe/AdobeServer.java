/*
 * Stand-in for Adobe's IMS JWT exchange and User Management API (neither can be reached from this machine), on
 * the stubs.saas base: HTTPS on 127.0.0.1 with a self-signed certificate (written to a trust store for the client),
 * JSON replies:
 *   POST /ims/exchange/jwt    form client_id, client_secret, jwt_token
 *        The client id and secret must be the integration's; the JWT must be RS256, signed with the private key of
 *        the integration's certificate given at start (its signature is checked with that certificate's public key),
 *        not expired, with iss = the organization, sub = the technical account, aud ending in "/c/<client id>" and a
 *        metascope claim ".../s/ent_user_sdk": true.
 *        -> {"token_type":"bearer","access_token","expires_in"} or 400 {"error","error_description"}
 *   GET  /v2/usermanagement/users/{org}/{page}                 users, page from 0
 *   GET  /v2/usermanagement/users/{org}/{page}/{group name}    the users whose groups name the group
 *   GET  /v2/usermanagement/groups/{org}/{page}                user groups, product profiles and admin groups
 *        -> {"lastPage","result":"success","users"|"groups":[...]}; a page holds at most the page size given at
 *        start; another organization gives 400 {"result":"error.organization.invalid_id"}, an unknown group 404.
 *        Each needs x-api-key = the client id (403 otherwise) and "Authorization: Bearer <token>" with a token this
 *        stand-in handed out and that has not expired (401 otherwise).
 * Records come from a JSON data file {"organization":"<org id>","technicalAccount":"<sub>","users":[...],
 * "groups":[...]}, each user and group as the User Management API lists it.
 * Run: java -cp ... stubs.saas.adobe.AdobeServer <port> <client id> <client secret> <certificate PEM> <data file>
 *      <trust store to write> [<page size>]   (see stubs/saas/run.sh and stubs/README.md)
 */
package stubs.saas.adobe;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import stubs.saas.SaasServer;

/**
 * Only the JWT exchange and the three User Management listings are served. The action calls that
 * change users or groups have no route and answer 404, and the records never change while the
 * server runs.
 */
public class AdobeServer extends SaasServer {

	public static final String IMS_PATH = "/ims/exchange/jwt";
	public static final int DEFAULT_PAGE_SIZE = 200;
	public static final String TRUST_STORE_PASSWORD = "stand-in";

	/** Lifetime of an access token, as IMS gives it (milliseconds). */
	private static final long TOKEN_LIFETIME = 86_399_966L;
	private static final String METASCOPE = "/s/ent_user_sdk";

	private final String clientId;
	private final String clientSecret;
	private final X509Certificate certificate;
	private final String organization;
	private final String technicalAccount;
	private final Access access;
	private final int pageSize;

	public AdobeServer(int port, String clientId, String clientSecret, Path certificatePem, Path dataFile, int pageSize)
			throws Exception {
		this(port, clientId, clientSecret, certificatePem, dataFile, pageSize, new Access(clientId));
	}

	private AdobeServer(int port, String clientId, String clientSecret, Path certificatePem, Path dataFile, int pageSize,
			Access access) throws Exception {
		super(port, access, dataFile);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.access = access;
		this.pageSize = pageSize;
		JsonNode integration = JSON.readTree(dataFile.toFile());
		organization = integration.path("organization").asText();
		technicalAccount = integration.path("technicalAccount").asText();
		try (InputStream in = Files.newInputStream(certificatePem)) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		route("POST", IMS_PATH, (ex, m) -> exchange(ex));
		route("GET", "/v2/usermanagement/users/([^/]+)/([0-9]+)", (ex, m) -> page(m.group(1), "users", records("users"), m.group(2), null));
		route("GET", "/v2/usermanagement/users/([^/]+)/([0-9]+)/(.+)", (ex, m) -> page(m.group(1), "users", members(m.group(3)), m.group(2), m.group(3)));
		route("GET", "/v2/usermanagement/groups/([^/]+)/([0-9]+)", (ex, m) -> page(m.group(1), "groups", records("groups"), m.group(2), null));
	}

	/** The JWT exchange: checks the integration's client, then the JWT, and hands out an access token. */
	private JsonNode exchange(HttpExchange exchange) throws Exception {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!clientId.equals(form.get("client_id"))) {
			throw imsError("invalid_client", "invalid client_id parameter");
		}
		if (!clientSecret.equals(form.get("client_secret"))) {
			throw imsError("invalid_client", "invalid client_secret parameter");
		}
		String jwt = form.get("jwt_token");
		String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
		if (parts.length != 3) {
			throw imsError("invalid_token", "jwt_token is not a signed JWT");
		}
		Base64.Decoder base64 = Base64.getUrlDecoder();
		JsonNode header = JSON.readTree(base64.decode(parts[0]));
		if (!"RS256".equals(header.path("alg").asText())) {
			throw imsError("invalid_token", "JWT algorithm must be RS256");
		}
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initVerify(certificate.getPublicKey());
		rsa.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!rsa.verify(base64.decode(parts[2]))) {
			throw imsError("invalid_signature", "JWT signature does not match the integration's certificate");
		}
		JsonNode claims = JSON.readTree(base64.decode(parts[1]));
		if (claims.path("exp").asLong() * 1000 <= System.currentTimeMillis()) {
			throw imsError("invalid_token", "JWT token is expired");
		}
		if (!organization.equals(claims.path("iss").asText())) {
			throw imsError("invalid_token", "JWT issuer is not the integration's organization");
		}
		if (!technicalAccount.equals(claims.path("sub").asText())) {
			throw imsError("invalid_token", "JWT subject is not the integration's technical account");
		}
		if (!audienceNamesClient(claims.path("aud"))) {
			throw imsError("invalid_token", "JWT audience is not this client");
		}
		if (!metascopeGranted(claims)) {
			throw imsError("invalid_scope", "Invalid metascope");
		}

		byte[] random = new byte[24];
		new SecureRandom().nextBytes(random);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
		// Tokens live only in this map, so after a restart every token handed out earlier gets
		// 401, where an IMS token stays good for its whole lifetime.
		access.tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME);
		ObjectNode reply = JSON.createObjectNode();
		reply.put("token_type", "bearer");
		reply.put("access_token", token);
		reply.put("expires_in", TOKEN_LIFETIME);
		return reply;
	}

	private boolean audienceNamesClient(JsonNode aud) {
		List<JsonNode> values = new ArrayList<>();
		if (aud.isArray()) {
			aud.forEach(values::add);
		} else {
			values.add(aud);
		}
		// Only the end of each audience value is compared, so any host before /c/<client id>
		// passes, where IMS expects its own address there.
		return values.stream().anyMatch(v -> v.asText().endsWith("/c/" + clientId));
	}

	private static boolean metascopeGranted(JsonNode claims) {
		for (Iterator<Map.Entry<String, JsonNode>> it = claims.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> claim = it.next();
			// Only the claim name's ending is checked, so a metascope under any host is granted,
			// where IMS expects its own address before /s/ent_user_sdk.
			if (claim.getKey().endsWith(METASCOPE) && claim.getValue().isBoolean() && claim.getValue().booleanValue()) {
				return true;
			}
		}
		return false;
	}

	/** The users whose groups list names the group; 404 when the organization has no such group. */
	private List<JsonNode> members(String group) throws Refused {
		if (records("groups").stream().noneMatch(g -> g.path("groupName").asText().equals(group))) {
			throw new Refused(404, JSON.createObjectNode().put("result", "error").put("message", "Group " + group + " not found"));
		}
		List<JsonNode> members = new ArrayList<>();
		for (JsonNode user : records("users")) {
			for (JsonNode name : user.path("groups")) {
				if (name.asText().equals(group)) {
					members.add(user);
					break;
				}
			}
		}
		return members;
	}

	/** One page (from 0) of the list, under key; lastPage tells whether more follow. */
	private JsonNode page(String org, String key, List<JsonNode> all, String pageText, String groupName) throws Refused {
		if (!organization.equals(org)) {
			throw new Refused(400, JSON.createObjectNode().put("result", "error.organization.invalid_id")
					.put("message", "Organization " + org + " is not valid"));
		}
		int page = Integer.parseInt(pageText);
		ObjectNode reply = JSON.createObjectNode();
		reply.put("lastPage", (long) (page + 1) * pageSize >= all.size());
		reply.put("result", "success");
		if (groupName != null) {
			reply.put("groupName", groupName);
		}
		reply.putArray(key).addAll(page(all, page, pageSize));
		return reply;
	}

	private static Refused imsError(String error, String description) {
		return new Refused(400, JSON.createObjectNode().put("error", error).put("error_description", description));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/**
	 * Lets the JWT exchange through; every other request needs x-api-key = the client id and a Bearer token this
	 * stand-in handed out that has not expired.
	 */
	private static final class Access extends Authenticator {
		private final String clientId;
		private final Map<String, Long> tokens = new ConcurrentHashMap<>();

		Access(String clientId) {
			this.clientId = clientId;
		}

		@Override
		public Result authenticate(HttpExchange exchange) {
			if (IMS_PATH.equals(exchange.getRequestURI().getPath())) {
				return new Success(new HttpPrincipal("ims", "ims"));
			}
			if (!clientId.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
				return new Failure(403);
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			Long expiry = authorization != null && authorization.startsWith("Bearer ")
					? tokens.get(authorization.substring("Bearer ".length()))
					: null;
			if (expiry == null || expiry < System.currentTimeMillis()) {
				return new Failure(401);
			}
			return new Success(new HttpPrincipal(clientId, "umapi"));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 6 && args.length != 7) {
			System.err.println("usage: AdobeServer <port> <client id> <client secret> <certificate PEM> <data file> <trust store to write> [<page size>]");
			System.exit(2);
		}
		int pageSize = args.length == 7 ? Integer.parseInt(args[6]) : DEFAULT_PAGE_SIZE;
		AdobeServer server = new AdobeServer(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]), Path.of(args[4]), pageSize);
		Path trustStore = Path.of(args[5]).toAbsolutePath();
		server.writeTrustStore(trustStore, TRUST_STORE_PASSWORD);
		String base = "https://127.0.0.1:" + server.port();
		System.out.println("Adobe IMS / User Management API stand-in listening on " + base + " (page size " + pageSize + ")");
		System.out.println("DISCOVERY_OPTS=\"-Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword="
				+ TRUST_STORE_PASSWORD + " -DDISCOVERY_PROBE_ADOBE_IMS_URL=" + base + IMS_PATH + " -DDISCOVERY_PROBE_ADOBE_UMAPI_URL=" + base + "\"");
	}
}
