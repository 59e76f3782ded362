/*
 * Stand-in for the Desktop Central server's REST API (a Desktop Central server can't be had on this machine), on
 * the stubs.saas base: HTTPS on 127.0.0.1 with a self-signed certificate naming localhost / 127.0.0.1, or plain
 * HTTP when started so (the client picks the scheme from its useHTTPS option). Replies are JSON:
 *   GET /api/1.3/desktop/authentication?username=U&password=<base64url(P)>&auth_type=local_authentication
 *        the login, the only call without a token: {"message_type":"authentication","status":"success",
 *        "message_response":{"authentication":{"user_data","user_permissions","two_factor_data","auth_data":{"auth_token"}}}}
 *        with a fresh token; for an account with two-factor authentication the reply asks for the one-time password
 *        (two_factor_data with the OTP keys, no token); a wrong name or password gives status "error" with
 *        error_code / error_description (still HTTP 200, as the v1.3 API answers).
 *   GET /api/1.3/desktop/customers                    {"message_type":"customers","status":"success","message_response":{"customers":[...]}}
 *   GET /dcapi/customers                               [{"customerID","customerName","customerEmail","companyName"}...]
 *   GET /dcapi/som/computersInfo?size=S&page=P         page P (from 0) of S computers; header X-Customer: All or a customer id
 *   GET /dcapi/inventory/computers/{id}/summary        the computer's summary {osSummary, hardwareSummary, generalSummary ...}
 *                                                      (404 for a computer whose record has none: not scanned yet)
 *   GET /dcapi/inventory/computers/{id}/software       [{"invsw.software_name" ...}...]
 *   GET /api/v1/mdm/devices[?skip-token=T]             {"devices":[...],"metadata":{"total_record_count":n},"paging":{...}}
 *   GET /api/v1/mdm/groups[?skip-token=T]              {"groups":[{"group_id","name"}...],"metadata",...}
 *   GET /api/v1/mdm/groups/{id}/members                {"member_ids":["<device id>"...]}
 *   GET /api/v1/mdm/devices/{id}                       {"device_id","sims":[...],"network":{...}}
 *   GET /api/v1/mdm/devices/{id}/apps                  {"installed_apps":[{"app_name","identifier","app_version"}...]}
 * Every call but the login must carry "Authorization: <token>" with a token the login handed out or one of the data
 * file's API keys (401 otherwise). X-Customer (dcapi) / X-customer (MDM) limits a reply to that customer's records;
 * a record of another customer is not found (404). The MDM lists page for real: at most <page size> entries a
 * reply, and while more follow, "paging":{"next":"<url>?skip-token=<token>"}; every page after the first carries
 * "paging":{"previous":...}; a single page has no paging object.
 * Records come from a JSON data file:
 *   {"users":[{"user_id","user_name","password","two_factor":bool,"permissions":{"read":[],"write":[],"admin":[]}}],
 *    "api_keys":["<key>"...],
 *    "customers":[{"customerID","customerName","customerEmail","companyName"}...]      (empty: a single-tenant server),
 *    "computers":[{<computersInfo entry: computerId, customerID ...>,"summary":{...},"software":[...]}...],
 *    "mdm_devices":[{<device list entry: device_id, customer_id ...>,"details":{"sims","network"},"apps":[...]}...],
 *    "mdm_groups":[{"group_id","name","customer_id","members":[<device id>...]}...]}
 * Run: java -cp ... stubs.saas.desktopcentral.DesktopCentralServer <port> <data file> [https|http] [<MDM page size>]
 *      (see stubs/saas/run.sh)
 */
package stubs.saas.desktopcentral;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpsServer;

import stubs.saas.SaasServer;

/**
 * Only the reading calls listed above are served, from a data file that never changes while the
 * server runs; any other method or path answers 404. Tokens from the login stay valid until the
 * server stops.
 */
public class DesktopCentralServer extends SaasServer {

	private static final String LOGIN = "/api/1.3/desktop/authentication";

	private final Tokens tokens;
	private final int pageSize;

	/** Lets the login through; every other request needs a known token in its Authorization header. */
	private static final class Tokens extends Authenticator {
		final Set<String> valid = ConcurrentHashMap.newKeySet();

		@Override
		public Result authenticate(HttpExchange exchange) {
			if (LOGIN.equals(exchange.getRequestURI().getPath())) {
				return new Success(new HttpPrincipal("login", "desktop-central"));
			}
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			return token != null && valid.contains(token) ? new Success(new HttpPrincipal("token", "desktop-central"))
					: new Failure(401);
		}
	}

	public DesktopCentralServer(int port, Path dataFile, boolean https, int pageSize) throws Exception {
		this(port, dataFile, https, pageSize, new Tokens());
	}

	private DesktopCentralServer(int port, Path dataFile, boolean https, int pageSize, Tokens tokens) throws Exception {
		super(port, tokens, dataFile, https);
		this.tokens = tokens;
		this.pageSize = pageSize;
		records("api_keys").forEach(key -> tokens.valid.add(key.asText()));

		route("GET", LOGIN, (ex, m) -> login(query(ex)));
		route("GET", "/api/1.3/desktop/customers", (ex, m) -> customersV13());
		route("GET", "/dcapi/customers", (ex, m) -> array(records("customers")));
		route("GET", "/dcapi/som/computersInfo", (ex, m) -> computers(ex));
		route("GET", "/dcapi/inventory/computers/([^/]+)/summary", (ex, m) -> computerPart(ex, m.group(1), "summary"));
		route("GET", "/dcapi/inventory/computers/([^/]+)/software", (ex, m) -> computerPart(ex, m.group(1), "software"));
		route("GET", "/api/v1/mdm/devices", (ex, m) -> mdmList(ex, "devices", "mdm_devices", "details", "apps"));
		route("GET", "/api/v1/mdm/groups", (ex, m) -> mdmList(ex, "groups", "mdm_groups", "members", "customer_id"));
		route("GET", "/api/v1/mdm/groups/([0-9]+)/members", (ex, m) -> members(ex, m.group(1)));
		route("GET", "/api/v1/mdm/devices/([0-9]+)", (ex, m) -> deviceDetails(ex, m.group(1)));
		route("GET", "/api/v1/mdm/devices/([0-9]+)/apps", (ex, m) -> deviceApps(ex, m.group(1)));
	}

	/** The v1.3 login: checks the account and its password (sent Base64 URL-encoded), then hands out a token. */
	private JsonNode login(Map<String, String> query) {
		ObjectNode reply = JSON.createObjectNode().put("message_type", "authentication").put("message_version", "1.0");
		if (!"local_authentication".equals(query.get("auth_type"))) {
			return error(reply, "10002", "Unsupported authentication type: " + query.get("auth_type"));
		}
		String password;
		try {
			password = new String(Base64.getUrlDecoder().decode(query.getOrDefault("password", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return error(reply, "10001", "Invalid username or password");
		}
		JsonNode user = null;
		for (JsonNode u : records("users")) {
			if (u.path("user_name").asText().equals(query.get("username")) && u.path("password").asText().equals(password)) {
				user = u;
			}
		}
		if (user == null) {
			return error(reply, "10001", "Invalid username or password");
		}
		reply.put("status", "success");
		ObjectNode authentication = reply.putObject("message_response").putObject("authentication");
		ObjectNode twoFactor = authentication.putObject("two_factor_data");
		if (user.path("two_factor").asBoolean()) {
			// the password was right, but a one-time password must follow before a token is given
			twoFactor.put("is_TwoFactor_Enabled", true).put("OTP_Validation_Required", true)
					.put("unique_userID", UUID.nameUUIDFromBytes(user.path("user_name").asText().getBytes(StandardCharsets.UTF_8)).toString())
					.put("message", "Enter the one-time password sent to the user's mail address");
			return reply;
		}
		twoFactor.put("is_TwoFactor_Enabled", false);
		authentication.putObject("user_data").put("auth_type", "Local Authentication")
				.put("user_id", user.path("user_id").asLong()).put("user_name", user.path("user_name").asText());
		ObjectNode permissions = authentication.putObject("user_permissions");
		for (String level : new String[] { "read", "write", "admin" }) {
			permissions.set(level, user.path("permissions").path(level).isArray() ? user.path("permissions").path(level)
					: JSON.createArrayNode());
		}
		String token = UUID.randomUUID().toString().toUpperCase();
		tokens.valid.add(token);
		authentication.putObject("auth_data").put("auth_token", token);
		return reply;
	}

	private static JsonNode error(ObjectNode reply, String code, String description) {
		return reply.put("status", "error").put("error_code", code).put("error_description", description);
	}

	/** The v1.3 customer list, its keys in the v1.3 spelling. */
	private JsonNode customersV13() {
		ObjectNode reply = JSON.createObjectNode().put("message_type", "customers").put("message_version", "1.3")
				.put("status", "success");
		ArrayNode list = reply.putObject("message_response").putArray("customers");
		for (JsonNode c : records("customers")) {
			list.addObject().put("customer_id", c.path("customerID").asLong()).put("customer_name", c.path("customerName").asText())
					.put("customer_email", c.path("customerEmail").asText(null)).put("company_name", c.path("companyName").asText(null));
		}
		return reply;
	}

	/** One page of the computers of the customer named by X-Customer ("All": every customer), without their details. */
	private JsonNode computers(HttpExchange ex) {
		Map<String, String> query = query(ex);
		int size = Integer.parseInt(query.getOrDefault("size", "100"));
		int page = Integer.parseInt(query.getOrDefault("page", "0"));
		String customer = ex.getRequestHeaders().getFirst("X-Customer");
		List<JsonNode> selected = new ArrayList<>();
		for (JsonNode computer : records("computers")) {
			if (customer == null || "All".equals(customer) || customer.equals(computer.path("customerID").asText())) {
				selected.add(without(computer, "summary", "software"));
			}
		}
		return array(page(selected, page, size));
	}

	/** The summary or software of one computer; null (404) when it is unknown or another customer's. */
	private JsonNode computerPart(HttpExchange ex, String id, String part) {
		String customer = ex.getRequestHeaders().getFirst("X-Customer");
		for (JsonNode computer : records("computers")) {
			if (computer.path("computerId").asText().equals(id)) {
				if (customer != null && !"All".equals(customer) && !customer.equals(computer.path("customerID").asText())) {
					return null;
				}
				// a computer not scanned yet has no summary (404) and no software
				JsonNode value = computer.path(part);
				return value.isMissingNode() ? ("summary".equals(part) ? null : JSON.createArrayNode()) : value;
			}
		}
		return null;
	}

	/**
	 * One page of an MDM list (the customer's records, without the stand-in's own keys). The skip token names the
	 * offset of the page it stands for; it holds no "=" so the token survives being cut out of the next URL.
	 */
	private JsonNode mdmList(HttpExchange ex, String key, String records, String... hidden) {
		List<JsonNode> selected = new ArrayList<>();
		for (JsonNode record : customers(ex, records)) {
			selected.add(without(record, hidden));
		}
		int offset = 0;
		String token = query(ex).get("skip-token");
		if (token != null) {
			String decoded = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
			if (!decoded.startsWith(key + ":")) {
				throw new IllegalArgumentException("skip-token " + token + " is not one of the " + key + " list");
			}
			offset = Integer.parseInt(decoded.substring(key.length() + 1));
		}
		List<JsonNode> page = selected.subList(Math.min(offset, selected.size()), Math.min(offset + pageSize, selected.size()));
		ObjectNode reply = JSON.createObjectNode();
		reply.set(key, array(page));
		reply.putObject("metadata").put("total_record_count", selected.size());
		if (offset > 0 || offset + pageSize < selected.size()) {
			String url = (ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://")
					+ ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath() + "?skip-token=";
			ObjectNode paging = reply.putObject("paging");
			if (offset + pageSize < selected.size()) {
				paging.put("next", url + skipToken(key, offset + pageSize));
			}
			if (offset > 0) {
				paging.put("previous", url + skipToken(key, Math.max(0, offset - pageSize)));
			}
		}
		return reply;
	}

	private static String skipToken(String key, int offset) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString((key + ":" + offset).getBytes(StandardCharsets.UTF_8));
	}

	private JsonNode members(HttpExchange ex, String groupId) {
		JsonNode group = mdmRecord(ex, "mdm_groups", "group_id", groupId);
		if (group == null) {
			return null;
		}
		ObjectNode reply = JSON.createObjectNode();
		ArrayNode ids = reply.putArray("member_ids");
		group.path("members").forEach(id -> ids.add(id.asText()));
		return reply;
	}

	private JsonNode deviceDetails(HttpExchange ex, String deviceId) {
		JsonNode device = mdmRecord(ex, "mdm_devices", "device_id", deviceId);
		if (device == null) {
			return null;
		}
		ObjectNode reply = without(device, "details", "apps");
		JsonNode details = device.path("details");
		reply.set("sims", details.path("sims").isArray() ? details.path("sims") : JSON.createArrayNode());
		reply.set("network", details.path("network").isObject() ? details.path("network") : JSON.createObjectNode());
		return reply;
	}

	private JsonNode deviceApps(HttpExchange ex, String deviceId) {
		JsonNode device = mdmRecord(ex, "mdm_devices", "device_id", deviceId);
		if (device == null) {
			return null;
		}
		ObjectNode reply = JSON.createObjectNode();
		reply.set("installed_apps", device.path("apps").isArray() ? device.path("apps") : JSON.createArrayNode());
		return reply;
	}

	/** The MDM records of the customer named by X-customer (all of them without the header). */
	private List<JsonNode> customers(HttpExchange ex, String records) {
		String customer = ex.getRequestHeaders().getFirst("X-customer");
		List<JsonNode> selected = new ArrayList<>();
		for (JsonNode record : records(records)) {
			if (customer == null || customer.equals(record.path("customer_id").asText())) {
				selected.add(record);
			}
		}
		return selected;
	}

	private JsonNode mdmRecord(HttpExchange ex, String records, String idKey, String id) {
		for (JsonNode record : customers(ex, records)) {
			if (record.path(idKey).asText().equals(id)) {
				return record;
			}
		}
		return null;
	}

	private static ObjectNode without(JsonNode record, String... keys) {
		ObjectNode copy = record.deepCopy();
		copy.remove(List.of(keys));
		return copy;
	}

	private static ArrayNode array(List<JsonNode> list) {
		ArrayNode array = JSON.createArrayNode();
		array.addAll(list);
		return array;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || args.length > 4 || (args.length > 2 && !args[2].matches("https?"))) {
			System.err.println("usage: DesktopCentralServer <port> <data file> [https|http] [<MDM page size>]");
			System.exit(2);
		}
		boolean https = args.length < 3 || "https".equals(args[2]);
		DesktopCentralServer server = new DesktopCentralServer(Integer.parseInt(args[0]), Path.of(args[1]), https,
				args.length > 3 ? Integer.parseInt(args[3]) : 50);
		System.out.println("Desktop Central API stand-in listening on " + (https ? "https" : "http") + "://127.0.0.1:"
				+ server.port() + "/");
	}
}
