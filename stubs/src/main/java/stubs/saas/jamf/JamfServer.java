/*
 * Stand-in for the Jamf Pro Classic API (a Jamf server can't be had on this machine), on the stubs.saas base:
 * HTTPS on 127.0.0.1 with a self-signed certificate naming localhost / 127.0.0.1, HTTP Basic auth checked
 * against the user and password it is started with (401 otherwise), JSON replies:
 *   GET /JSSResource/computers                 {"computers":[{"id","name"}...]}
 *   GET /JSSResource/computers/id/{id}         {"computer":{...}}
 *   GET /JSSResource/mobiledevices             {"mobile_devices":[{"id","name","device_name","udid","serial_number","wifi_mac_address","model"}...]}
 *   GET /JSSResource/mobiledevices/id/{id}     {"mobile_device":{...}}
 *   GET /JSSResource/users                     {"users":[{"id","name"}...]}
 *   GET /JSSResource/users/id/{id}             {"user":{...}}
 * Records come from a JSON data file: {"computers":[<computer>...],"mobile_devices":[<mobile device>...],
 * "users":[<user>...]}, each record as the Classic API's detail reply holds it (computers and mobile devices in
 * sections "general", "hardware" ..., their id is general.id; a user record is flat, its id is id).
 * The list replies are made from the records' general sections (a user's own fields). Unknown ids give 404.
 * Run: java -cp ... stubs.saas.jamf.JamfServer <port> <user> <password> <data file>   (see stubs/saas/run.sh)
 */
package stubs.saas.jamf;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.saas.SaasServer;

public class JamfServer extends SaasServer {

	private static final String[] COMPUTER_LIST_FIELDS = { "id", "name" };
	private static final String[] MOBILE_LIST_FIELDS = { "id", "name", "device_name", "udid", "serial_number",
			"wifi_mac_address", "model" };
	private static final String[] USER_LIST_FIELDS = { "id", "name" };

	public JamfServer(int port, String user, String password, Path dataFile) throws Exception {
		super(port, basic(user, password), dataFile);
		route("GET", "/JSSResource/computers/?", (ex, m) -> list("computers", "computers", COMPUTER_LIST_FIELDS));
		route("GET", "/JSSResource/computers/id/([0-9]+)", (ex, m) -> detail("computers", "computer", m.group(1)));
		route("GET", "/JSSResource/mobiledevices/?", (ex, m) -> list("mobile_devices", "mobile_devices", MOBILE_LIST_FIELDS));
		route("GET", "/JSSResource/mobiledevices/id/([0-9]+)", (ex, m) -> detail("mobile_devices", "mobile_device", m.group(1)));
		route("GET", "/JSSResource/users/?", (ex, m) -> list("users", "users", USER_LIST_FIELDS));
		route("GET", "/JSSResource/users/id/([0-9]+)", (ex, m) -> detail("users", "user", m.group(1)));
	}

	/** {key:[summary...]}: for each record, the named fields of its head section (see head). */
	private JsonNode list(String records, String key, String[] fields) {
		ObjectNode reply = JSON.createObjectNode();
		ArrayNode list = reply.putArray(key);
		for (JsonNode record : records(records)) {
			JsonNode general = head(record);
			ObjectNode summary = list.addObject();
			for (String field : fields) {
				if (general.has(field)) {
					summary.set(field, general.get(field));
				}
			}
		}
		return reply;
	}

	/** {key:record} for the record whose head section's id is id; null (404) when there is none. */
	private JsonNode detail(String records, String key, String id) {
		for (JsonNode record : records(records)) {
			if (head(record).path("id").asText().equals(id)) {
				ObjectNode reply = JSON.createObjectNode();
				reply.set(key, record);
				return reply;
			}
		}
		return null;
	}

	/** The section holding a record's id and list fields: general, or the record itself when flat (users). */
	private static JsonNode head(JsonNode record) {
		return record.has("general") ? record.get("general") : record;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: JamfServer <port> <user> <password> <data file>");
			System.exit(2);
		}
		JamfServer server = new JamfServer(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
		System.out.println("Jamf Classic API stand-in listening on https://127.0.0.1:" + server.port() + "/JSSResource");
	}
}
