/*
 * Reads computer, user and mobile-device records from a Jamf server's Classic API under
 * /JSSResource over HTTPS with Basic authentication, and stores each parsed result in the shared
 * JamfCache. Each of the six getters checks the cache first. It sends a GET only when the cache
 * returns null and an HTTP client is present. List calls return the JSON array found under a
 * plural key, and detail calls wrap the single object found under a singular key in a one-element
 * list. A getter returns null when the cache misses without a client, when the response is
 * unsuccessful, or when reading or parsing fails.
 */
package com.fennerix.discovery.probe.jamf;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.JamfCredential;
import com.fennerix.discovery.cred.JamfTargetCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RequestClassicAPI {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final JamfCache cache;
	private final String domain;
	private final String basicAuth;
	/**
	 * A null client puts every getter in cache-only mode: a cache miss is logged as a warning and
	 * null is returned.
	 */
	private OkHttpClient httpClient;

	/**
	 * The domain argument is used only for JamfTargetCredential; JamfCredential supplies its own
	 * domain.
	 */
	public RequestClassicAPI(JamfCache cache, OkHttpClient httpClient, Credential credential, String domain) {
		this.cache = cache;
		this.httpClient = httpClient;
		if (credential != null && credential instanceof JamfCredential) {
			this.domain = ((JamfCredential) credential).getDomain();
			// The header value is "Basic " followed by the Base64 of "username:password", built
			// once and sent unchanged on every request.
			this.basicAuth = "Basic " +
					new String(Base64.getEncoder().encode((((JamfCredential) credential).getUsername() + ":" +
							((JamfCredential) credential).getPassword()).getBytes()));
		} else if (credential != null && credential instanceof JamfTargetCredential) {
			this.domain = domain + ":" +
					((JamfTargetCredential) credential).getPortNumber();
			this.basicAuth = "Basic " +
					new String(Base64.getEncoder().encode((((JamfTargetCredential) credential).getUsername() +
							":" + ((JamfTargetCredential) credential).getPassword()).getBytes()));
		} else {
			// Null or any other credential type leaves both fields empty; the getters still run,
			// but their requests have no host or credentials.
			this.domain = "";
			this.basicAuth = "";
		}
	}

	/**
	 * Retrieve all id numbers and returns them as a List, null if not successful
	 * 
	 * @return list of JSONObject
	 * @throws IOException
	 * @throws ParseException
	 * 
	 */
	public List<JSONObject> getComputerID() throws IOException, ParseException {
		// A non-null cached list is returned as is, even if it is empty, and no request is made.
		List<JSONObject> response = cache.getListComputerID();
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/computers").build();
				// The call is synchronous. An IOException thrown here is outside the try block, so
				// it reaches the caller instead of being logged.
				Response res = httpClient.newCall(request).execute();
				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						// The body is joined line by line and the line terminators are dropped,
						// which leaves valid JSON intact because JSON strings cannot hold raw line
						// breaks.
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// This expects a top-level object with a "computers" array. A missing key
						// or a different shape throws inside the try block, so nothing is cached
						// and null is returned.
						data.addAll((JSONArray) ((JSONObject) new JSONParser().parse(out.toString())).get("computers"));
						// The list is cached only after it parses, so a failed call leaves the
						// cache empty and the next call tries again.
						cache.setListComputerID(data);
						response = data;
						res.close();
					} catch (Exception e) {
						// Read, parse and cast failures all end here. The response is closed and
						// the method returns null.
						log.error("Failed to get computer id");
						res.close();
					}
				} else {
					// On an unsuccessful status the response is closed and null is returned, with
					// nothing cached.
					res.close();
				}
			} else {
				log.warn("Cache miss for computerIDs");
			}
		}
		return response;
	}

	/**
	 * Retrieve computer information using ID computer and returns them as a
	 * list of JSONObject, null if not successful
	 * 
	 * @param id
	 *            Devices DeviceNumber in Jamf
	 * @return list of JSONObject
	 * @throws IOException
	 * 
	 */
	public List<JSONObject> getComputers(Long id) throws IOException {
		// The cache is keyed by id, so each computer's detail is fetched at most once while its
		// entry stays cached.
		List<JSONObject> response = cache.getListComputers(id);
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/computers/id/" + id).build();
				Response res = httpClient.newCall(request).execute();
				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// The record under "computer" is wrapped in a one-element list. If the key
						// is absent, the list holds one null element and is still cached.
						data.add((JSONObject) ((JSONObject) new JSONParser().parse(out.toString())).get("computer"));
						cache.setListComputers(id, data);
						response = data;
						res.close();
					} catch (Exception e) {
						log.error("Failed to get computers");
						res.close();
					}
				} else {
					// The HTTP status code is logged so that authorization and routing errors can
					// be told apart.
					log.error("Failed connection to Jamf. Responsecode: " + res.code());
					res.close();
				}
			} else {
				log.warn("Cache miss for computer with id: " + id);
			}
		}
		return response;
	}

	/**
	 * Retrieve all id numbers and returns them as a List, null if not successful
	 * 
	 * @return list of JSONObject
	 * @throws IOException
	 * 
	 */
	public List<JSONObject> getUserID() throws IOException {
		// Follows the same cache-then-request flow as getComputerID, but for the user list.
		List<JSONObject> response = cache.getListUserID();
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/users").build();
				Response res = httpClient.newCall(request).execute();

				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// This expects a top-level "users" array; its entries are what FetchUserID
						// passes to FetchUsers.
						data.addAll((JSONArray) ((JSONObject) new JSONParser().parse(out.toString())).get("users"));
						cache.setListUserID(data);
						response = data;
						res.close();
					} catch (Exception e) {
						log.error("Failed to get user id");
						res.close();
					}
				} else {
					log.error("Failed connection to Jamf. Responsecode: " + res.code());
					res.close();
				}
			} else {
				log.warn("Cache miss for users");
			}
		}
		return response;
	}

	/**
	 * Retrieve user information using ID user and returns them as a list of
	 * JSONObject, null if not successful
	 * 
	 * @param id
	 *            User number in Jamf
	 * @return list of JSONObject
	 * @throws IOException
	 * 
	 */
	public List<JSONObject> getUsers(Long id) throws IOException {
		// Cached per user id, in the same way as getComputers.
		List<JSONObject> response = cache.getListUsers(id);
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/users/id/" + id).build();
				Response res = httpClient.newCall(request).execute();
				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// The single record under "user" becomes a one-element list, or a list
						// holding one null if the key is absent.
						data.add((JSONObject) ((JSONObject) new JSONParser().parse(out.toString())).get("user"));
						cache.setListUsers(id, data);
						response = data;
						res.close();
					} catch (Exception e) {
						log.error("Failed to get devices");
						res.close();
					}
				} else {
					log.error("Failed connection to Jamf. Responsecode: " + res.code());
					res.close();
				}
			} else {
				log.warn("Cache miss for user with id: " + id);
			}
		}
		return response;
	}

	/**
	 * Retrieve all id numbers and returns them as a List, null if not successful
	 * 
	 * @return list of JSONObject
	 * @throws IOException
	 * 
	 */
	public List<JSONObject> getMobileID() throws IOException {
		// Follows the same cache-then-request flow for the mobile-device list.
		List<JSONObject> response = cache.getListMobileID();
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/mobiledevices").build();
				Response res = httpClient.newCall(request).execute();

				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// This expects a top-level "mobile_devices" array; any other shape ends in
						// the catch block and returns null.
						data.addAll(
								(JSONArray) ((JSONObject) new JSONParser().parse(out.toString())).get("mobile_devices"));
						cache.setListMobileID(data);
						response = data;
						res.close();
					} catch (Exception e) {
						log.error("Failed to get mobile device id");
						res.close();
					}
				} else {
					log.error("Failed connection to Jamf. Responsecode: " + res.code());
					res.close();
				}
			} else {
				log.warn("Cache miss for mobile device IDs");
			}
		}
		return response;
	}

	/**
	 * Retrieve mobile device information using ID mobile device and returns them as
	 * a list of JSONObject, null if not successful
	 * 
	 * @param id
	 *            Devices DeviceNumber in Jamf
	 * @return list of JSONObject
	 * @throws IOException
	 * 
	 */
	public List<JSONObject> getMobiles(Long id) throws IOException {
		// Cached per mobile-device id; only a cache miss with a client present goes to the
		// network.
		List<JSONObject> response = cache.getListMobiles(id);
		if (response == null) {
			if (httpClient != null) {
				Request request = new Request.Builder().addHeader("authorization", basicAuth)
						.addHeader("Accept", "application/json").get()
						.url("https://" + domain + "/JSSResource/mobiledevices/id/" + id).build();
				Response res = httpClient.newCall(request).execute();
				if (res.isSuccessful() && res.body() != null) {
					try {
						List<JSONObject> data = new ArrayList<JSONObject>();
						BufferedReader bReader = new BufferedReader(
								new InputStreamReader(res.body().source().inputStream(), "UTF-8"));
						StringBuffer out = new StringBuffer();
						String line;
						while ((line = bReader.readLine()) != null) {
							out.append(line);
						}
						bReader.close();
						// The record under "mobile_device" is wrapped in a one-element list before
						// it is cached.
						data.add((JSONObject) ((JSONObject) new JSONParser().parse(out.toString()))
								.get("mobile_device"));
						cache.setListMobiles(id, data);
						response = data;
						res.close();
					} catch (Exception e) {
						log.error("Failed to get mobile devices");
						res.close();
					}
				} else {
					log.error("Failed connection to Jamf. Responsecode: " + res.code());
					res.close();
				}
			} else {
				log.warn("Cache miss for mobile device with id: " + id);
			}
		}
		return response;
	}
}
