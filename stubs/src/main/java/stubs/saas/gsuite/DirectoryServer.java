/*
 * Stand-in for Google's OAuth 2.0 token endpoint and the Admin SDK Directory API v1 (Google's servers can't be
 * reached from this machine), on the stubs.saas base: HTTPS on 127.0.0.1 with a self-signed certificate naming
 * localhost / 127.0.0.1 (writeTrustStore exports it for clients that use the JVM's trust store), JSON replies.
 *   POST /token   form grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion=<JWT>
 *        The service account's RS256 JWT is checked with the public key the stand-in is given (signature), its
 *        aud (Google's token URL or this endpoint's), exp/iat, scope, and its sub (the user it acts as: a user of the data file).
 *        -> {"access_token","expires_in","token_type":"Bearer"}, or 400 {"error":"invalid_grant"|...,"error_description"}
 *   Every other request needs "Authorization: Bearer <a token issued here, not expired>" (401 otherwise).
 *   GET /admin/directory/v1/users?domain=<d>[&maxResults=n][&pageToken=t]         {"users":[...],"nextPageToken"}
 *   GET /admin/directory/v1/groups?domain=<d>[&pageToken=t]                       {"groups":[...],"nextPageToken"}
 *   GET /admin/directory/v1/groups/{group id or email}/members[?pageToken=t]      {"members":[...],"nextPageToken"}
 *   GET /admin/directory/v1/customer/my_customer/devices/chromeos[?pageToken=t]   {"chromeosdevices":[...],"nextPageToken"}
 *   GET /admin/directory/v1/customer/my_customer/devices/mobile[?pageToken=t]     {"mobiledevices":[...],"nextPageToken"}
 *   GET /admin/directory/v1/customer/my_customer/orgunits?type=all                {"organizationUnits":[every unit but the top one]}
 *   GET /admin/directory/v1/customer/my_customer/orgunits/{id:<orgUnitId> or path} one unit (404 when unknown)
 * Users and groups are those whose (primary) email is in the domain asked for. Lists page for real: a page holds
 * at most min(maxResults, the page limit given at start) records, and nextPageToken (opaque) asks for the rest.
 * A group's directMembersCount is the number of its members (as text, like Google's int64 fields).
 * Records come from a JSON data file {"users":[...],"groups":[{...,"members":[...]}],"chromeosdevices":[...],
 * "mobiledevices":[...],"orgunits":[...]}, each entry as the Directory API returns it.
 * Run: java -cp ... stubs.saas.gsuite.DirectoryServer <port> <public key PEM> <data file> <trust store to write> [<page limit>]
 *      (see stubs/saas/run.sh; the trust store's password is "stand-in")
 */
package stubs.saas.gsuite;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import stubs.saas.SaasServer;

public class DirectoryServer extends SaasServer {

	private static final String GOOGLE_TOKEN_URI = "https://oauth2.googleapis.com/token";
	private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private static final String V1 = "/admin/directory/v1/";
	private static final String CUSTOMER = V1 + "customer/my_customer/";
	/** Google's default page size of these lists. */
	private static final int DEFAULT_MAX_RESULTS = 100;
	private static final long TOKEN_SECONDS = 3600;
	/** How far the JWT's iat may lie in the future (clock skew). */
	private static final long SKEW_SECONDS = 300;

	private final PublicKey serviceAccountKey;
	private final int pageLimit;
	/** Issued access token -> the second it expires. */
	private final Map<String, Long> tokens;

	public DirectoryServer(int port, PublicKey serviceAccountKey, Path dataFile, int pageLimit) throws Exception {
		this(port, serviceAccountKey, dataFile, pageLimit, new ConcurrentHashMap<>());
	}

	private DirectoryServer(int port, PublicKey serviceAccountKey, Path dataFile, int pageLimit, Map<String, Long> tokens)
			throws Exception {
		super(port, bearer(tokens), dataFile);
		this.serviceAccountKey = serviceAccountKey;
		this.pageLimit = pageLimit;
		this.tokens = tokens;
		route("POST", "/token", (ex, m) -> token(ex));
		route("GET", V1 + "users", (ex, m) -> list(ex, "users", inDomain(records("users"), "primaryEmail", ex)));
		route("GET", V1 + "groups", (ex, m) -> list(ex, "groups", groups(inDomain(records("groups"), "email", ex))));
		route("GET", V1 + "groups/([^/]+)/members", (ex, m) -> members(ex, m.group(1)));
		route("GET", CUSTOMER + "devices/chromeos", (ex, m) -> list(ex, "chromeosdevices", records("chromeosdevices")));
		route("GET", CUSTOMER + "devices/mobile", (ex, m) -> list(ex, "mobiledevices", records("mobiledevices")));
		route("GET", CUSTOMER + "orgunits", (ex, m) -> orgUnits());
		route("GET", CUSTOMER + "orgunits/(.+)", (ex, m) -> orgUnit(m.group(1)));
	}

	/** The token endpoint passes; everything else needs a bearer token issued here that has not expired. */
	private static Authenticator bearer(Map<String, Long> tokens) {
		return new Authenticator() {
			@Override
			public Result authenticate(HttpExchange exchange) {
				if (exchange.getRequestURI().getPath().equals("/token")) {
					return new Success(new HttpPrincipal("anonymous", "token"));
				}
				String header = exchange.getRequestHeaders().getFirst("Authorization");
				if (header != null && header.startsWith("Bearer ")) {
					Long expires = tokens.get(header.substring(7).trim());
					if (expires != null && expires > now()) {
						return new Success(new HttpPrincipal("service-account", "directory"));
					}
				}
				return new Failure(401);
			}
		};
	}

	/** Checks the JWT grant and issues an access token. */
	private JsonNode token(HttpExchange exchange) throws Exception {
		Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!JWT_BEARER.equals(form.get("grant_type"))) {
			throw refused("unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type"));
		}
		String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
		if (jwt.length != 3) {
			throw refused("invalid_request", "Invalid JWT assertion.");
		}
		JsonNode header = JSON.readTree(Base64.getUrlDecoder().decode(jwt[0]));
		JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
		Signature rs256 = Signature.getInstance("SHA256withRSA");
		rs256.initVerify(serviceAccountKey);
		rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
		if (!"RS256".equals(header.path("alg").asText()) || !rs256.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
			throw refused("invalid_grant", "Invalid JWT Signature.");
		}
		// the endpoint stood in for, or this one's own URL
		String audience = claims.path("aud").asText();
		if (!audience.equals(GOOGLE_TOKEN_URI) && !audience.equals("https://" + exchange.getRequestHeaders().getFirst("Host") + "/token")) {
			throw refused("invalid_grant", "Invalid JWT: unknown aud " + audience);
		}
		long now = now();
		if (claims.path("exp").asLong() <= now || claims.path("iat").asLong() > now + SKEW_SECONDS) {
			throw refused("invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe.");
		}
		if (claims.path("scope").asText().isBlank()) {
			throw refused("invalid_scope", "Empty or missing scope not allowed.");
		}
		String subject = claims.path("sub").asText(null);
		if (subject != null && find(records("users"), "primaryEmail", subject) == null) {
			throw refused("invalid_grant", "Invalid email or User ID");
		}
		String token = "ya29.stand-in." + UUID.randomUUID();
		tokens.put(token, now + TOKEN_SECONDS);
		ObjectNode reply = JSON.createObjectNode();
		reply.put("access_token", token);
		reply.put("expires_in", TOKEN_SECONDS);
		reply.put("token_type", "Bearer");
		return reply;
	}

	/** One page of the records: {key:[...], "nextPageToken" while more follow}. */
	private JsonNode list(HttpExchange exchange, String key, List<JsonNode> all) throws Refused {
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		int size = Math.min(pageLimit, query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : DEFAULT_MAX_RESULTS);
		int from = 0;
		if (query.containsKey("pageToken")) {
			try {
				from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(query.get("pageToken")), StandardCharsets.UTF_8).substring(5));
			} catch (RuntimeException e) {
				throw error(400, "Invalid Input: pageToken");
			}
		}
		ObjectNode reply = JSON.createObjectNode();
		reply.putArray(key).addAll(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size)));
		if (from + size < all.size()) {
			reply.put("nextPageToken", Base64.getUrlEncoder().withoutPadding()
					.encodeToString(("next:" + (from + size)).getBytes(StandardCharsets.UTF_8)));
		}
		return reply;
	}

	/** The records whose email field is in the domain asked for (the domain parameter is required). */
	private static List<JsonNode> inDomain(List<JsonNode> records, String emailField, HttpExchange exchange) throws Refused {
		String domain = parameters(exchange.getRequestURI().getRawQuery()).get("domain");
		if (domain == null) {
			throw error(400, "Bad Request");
		}
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode record : records) {
			if (record.path(emailField).asText().toLowerCase(Locale.ROOT).endsWith("@" + domain.toLowerCase(Locale.ROOT))) {
				list.add(record);
			}
		}
		return list;
	}

	/** The groups as listed: without their members, with directMembersCount. */
	private static List<JsonNode> groups(List<JsonNode> records) {
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode record : records) {
			ObjectNode group = record.deepCopy();
			group.remove("members");
			group.put("directMembersCount", String.valueOf(record.path("members").size()));
			list.add(group);
		}
		return list;
	}

	private JsonNode members(HttpExchange exchange, String groupKey) throws Refused {
		JsonNode group = find(records("groups"), "id", groupKey);
		if (group == null) {
			group = find(records("groups"), "email", groupKey);
		}
		if (group == null) {
			throw error(404, "Resource Not Found: groupKey");
		}
		List<JsonNode> members = new ArrayList<>();
		group.path("members").forEach(members::add);
		return list(exchange, "members", members);
	}

	/** type=all: every unit below the top one (the top unit has no parent). */
	private JsonNode orgUnits() {
		ObjectNode reply = JSON.createObjectNode();
		ArrayNode units = reply.putArray("organizationUnits");
		for (JsonNode unit : records("orgunits")) {
			if (unit.hasNonNull("parentOrgUnitId")) {
				units.add(unit);
			}
		}
		return reply;
	}

	/** A unit by "id:<orgUnitId>" or by its path without the leading slash. */
	private JsonNode orgUnit(String key) throws Refused {
		JsonNode unit = key.startsWith("id:") ? find(records("orgunits"), "orgUnitId", key)
				: find(records("orgunits"), "orgUnitPath", "/" + key);
		if (unit == null) {
			throw error(404, "Org unit not found");
		}
		return unit;
	}

	private static JsonNode find(List<JsonNode> records, String field, String value) {
		for (JsonNode record : records) {
			if (record.path(field).asText().equalsIgnoreCase(value)) {
				return record;
			}
		}
		return null;
	}

	private static Map<String, String> parameters(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The token endpoint's error reply. */
	private static Refused refused(String error, String description) {
		return new Refused(400, JSON.createObjectNode().put("error", error).put("error_description", description));
	}

	/** The Directory API's error reply. */
	private static Refused error(int code, String message) {
		ObjectNode body = JSON.createObjectNode();
		body.putObject("error").put("code", code).put("message", message);
		return new Refused(code, body);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** An RSA public key from PEM text ("-----BEGIN PUBLIC KEY-----", X.509 SubjectPublicKeyInfo). */
	public static PublicKey publicKey(String pem) throws Exception {
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || args.length > 5) {
			System.err.println("usage: DirectoryServer <port> <public key PEM> <data file> <trust store to write> [<page limit>]");
			System.exit(2);
		}
		DirectoryServer server = new DirectoryServer(Integer.parseInt(args[0]), publicKey(Files.readString(Path.of(args[1]))),
				Path.of(args[2]), args.length == 5 ? Integer.parseInt(args[4]) : DEFAULT_MAX_RESULTS);
		server.writeTrustStore(Path.of(args[3]), "stand-in");
		System.out.println("G Suite stand-in listening on https://localhost:" + server.port() + "/ (token endpoint /token, Directory API "
				+ V1 + "); its certificate is in the trust store " + args[3] + " (password stand-in)");
	}
}
