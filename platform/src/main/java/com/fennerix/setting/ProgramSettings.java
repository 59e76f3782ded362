/*
 * Each Setting constant describes one key. get resolves it on every call: first
 * System.getProperty, then the overrides loaded once from the settings file when instance() first
 * runs, and finally Setting.getDefaultValue. That last step calls back into shippedValue for the
 * bundled properties and then the declared default. Text is trimmed and converted by parse. A
 * value that fails to convert is logged and replaced by the default, never thrown to the caller.
 */
package com.fennerix.setting;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Program settings. A value is looked up, in this order, as a system property named by the
 * setting's key, in the file named by the system property {@value #SETTINGS_FILE_PROPERTY}, and in
 * the discovery.properties shipped with this module; the setting's declared default comes last.
 */
public class ProgramSettings {

	/**
	 * Names the system property whose value is the settings file path; it is read only once, when
	 * the singleton is created.
	 */
	public static final String SETTINGS_FILE_PROPERTY = "discovery.settings";

	/**
	 * A null declared default, as in DISCOVERY_THREADS_DYNAMIC, makes get return null when no
	 * source sets the key.
	 */
	public static final Setting<Integer> DISCOVERY_THREADS = new Setting<>("DISCOVERY_THREADS", Integer.class, 4);
	public static final Setting<Integer> DISCOVERY_THREADS_DYNAMIC = new Setting<>("DISCOVERY_THREADS_DYNAMIC", Integer.class, null);
	public static final Setting<Integer> DISCOVERY_SCANTHREADS = new Setting<>("DISCOVERY_SCANTHREADS", Integer.class, 2);
	public static final Setting<Boolean> VSCOPE4_MODE_DISCOVERY = new Setting<>("VSCOPE4_MODE_DISCOVERY", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_RESOLVE_TARGETS = new Setting<>("DISCOVERY_RESOLVE_TARGETS", Boolean.class, true);
	public static final Setting<Boolean> DISCOVERY_STICHER_ACTOR_FQDN = new Setting<>("DISCOVERY_STICHER_ACTOR_FQDN", Boolean.class, false);

	public static final Setting<Integer> DISCOVERY_PROBE_ADOBE_THREADS = new Setting<>("DISCOVERY_PROBE_ADOBE_THREADS", Integer.class, 4);
	public static final Setting<String> DISCOVERY_PROBE_ADOBE_IMS_URL = new Setting<>("DISCOVERY_PROBE_ADOBE_IMS_URL", String.class, "https://ims-na1.adobelogin.com/ims/exchange/jwt");
	public static final Setting<String> DISCOVERY_PROBE_ADOBE_UMAPI_URL = new Setting<>("DISCOVERY_PROBE_ADOBE_UMAPI_URL", String.class, "https:usermanagement.adobe.io");
	public static final Setting<Integer> DISCOVERY_PROBE_JAMF_THREADS = new Setting<>("DISCOVERY_PROBE_JAMF_THREADS", Integer.class, 4);
	public static final Setting<Integer> DISCOVERY_PROBE_DESKTOP_CENTRAL_THREADS = new Setting<>("DISCOVERY_PROBE_DESKTOP_CENTRAL_THREADS", Integer.class, 4);
	public static final Setting<Integer> DISCOVERY_PROBE_GSUITE_THREADS = new Setting<>("DISCOVERY_PROBE_GSUITE_THREADS", Integer.class, 4);
	public static final Setting<String> DISCOVERY_PROBE_GSUITE_TOKEN_SERVER_URI = new Setting<>("DISCOVERY_PROBE_GSUITE_TOKEN_SERVER_URI", String.class, "https://oauth2.googleapis.com/token");
	public static final Setting<String> DISCOVERY_PROBE_GSUITE_ROOT_URL = new Setting<>("DISCOVERY_PROBE_GSUITE_ROOT_URL", String.class, "https://www.googleapis.com/");
	public static final Setting<String> DISCOVERY_PROBE_HTTP_PORTS = new Setting<>("DISCOVERY_PROBE_HTTP_PORTS", String.class, null);
	public static final Setting<String> DISCOVERY_PROBE_HTTP_SECURE_PORTS = new Setting<>("DISCOVERY_PROBE_HTTP_SECURE_PORTS", String.class, null);
	public static final Setting<Boolean> DISCOVERY_PROBE_LDAP_QUERY_ALLOBJECTS = new Setting<>("DISCOVERY_PROBE_LDAP_QUERY_ALLOBJECTS", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_LDAP_DEBUGGING = new Setting<>("DISCOVERY_PROBE_LDAP_DEBUGGING", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_MSSQL_MS_DRIVER = new Setting<>("DISCOVERY_PROBE_MSSQL_MS_DRIVER", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_MSSQL_SKIP_ERROR_LOG = new Setting<>("DISCOVERY_PROBE_MSSQL_SKIP_ERROR_LOG", Boolean.class, false);
	public static final Setting<String> DISCOVERY_PROBE_ORACLE_JDBC_URL = new Setting<>("DISCOVERY_PROBE_ORACLE_JDBC_URL", String.class, "");
	public static final Setting<Boolean> DISCOVERY_PROBE_SCCM_DEBUG_SKIPPED_ROWS = new Setting<>("DISCOVERY_PROBE_SCCM_DEBUG_SKIPPED_ROWS", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_SCCM_FETCH_EXTRA_TABLES = new Setting<>("DISCOVERY_PROBE_SCCM_FETCH_EXTRA_TABLES", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_SSH_DEBUGGING = new Setting<>("DISCOVERY_PROBE_SSH_DEBUGGING", Boolean.class, false);
	public static final Setting<Boolean> DISCOVERY_PROBE_SSH_READ_ETC_SHADOW = new Setting<>("DISCOVERY_PROBE_SSH_READ_ETC_SHADOW", Boolean.class, false);
	public static final Setting<String> DISCOVERY_PROBE_SSH_AWS_METADATA_ADDRESS = new Setting<>("DISCOVERY_PROBE_SSH_AWS_METADATA_ADDRESS", String.class, "169.254.169.254");

	public static final Setting<Boolean> LOGGING_DISCOVERY_JOB_MESSAGES = new Setting<>("LOGGING_DISCOVERY_JOB_MESSAGES", Boolean.class, false);
	public static final Setting<Boolean> LOGGING_DISCOVERY_PROXY_MESSAGES = new Setting<>("LOGGING_DISCOVERY_PROXY_MESSAGES", Boolean.class, false);
	public static final Setting<Boolean> LOGGING_PROXY_MESSAGES_INCOMING = new Setting<>("LOGGING_PROXY_MESSAGES_INCOMING", Boolean.class, false);
	public static final Setting<Boolean> LOGGING_PROXY_MESSAGES_OUTGOING = new Setting<>("LOGGING_PROXY_MESSAGES_OUTGOING", Boolean.class, false);

	public static final Setting<BackendMode> BACKEND_MODE = new Setting<>("BACKEND_MODE", BackendMode.class, BackendMode.STANDALONE);
	/** Identifies this installation towards a central server; empty means none. */
	public static final Setting<String> INSTALL_ID = new Setting<>("INSTALL_ID", String.class, "");

	/** An empty host means no proxy. A user turns on proxy authentication. */
	public static final Setting<String> PROXY_HOST = new Setting<>("PROXY_HOST", String.class, "");
	/**
	 * The declared default equals ProxyUtil's fallback port. An empty value parses to null, and
	 * ProxyUtil then applies the same number.
	 */
	public static final Setting<Integer> PROXY_PORT = new Setting<>("PROXY_PORT", Integer.class, 3128);
	public static final Setting<String> PROXY_USER = new Setting<>("PROXY_USER", String.class, "");
	public static final Setting<String> PROXY_PASSWORD = new Setting<>("PROXY_PASSWORD", String.class, "");

	/** File holding the key of CryptUtil's global encryption; empty means ~/.discovery/global.key. */
	public static final Setting<String> CRYPT_GLOBAL_KEY_FILE = new Setting<>("CRYPT_GLOBAL_KEY_FILE", String.class, "");

	/**
	 * Must stay above shipped: static fields initialise in text order, and load() logs through
	 * this field when reading fails.
	 */
	private static final Logger log = LoggerFactory.getLogger(ProgramSettings.class);

	/**
	 * The bundled properties are read once, when the class is initialised; a missing resource
	 * leaves them empty.
	 */
	private static final Properties shipped = load();

	/**
	 * Created lazily under the class lock and never replaced, so a settings file edited after the
	 * first call is not reread.
	 */
	private static ProgramSettings instance;

	/**
	 * Holds the settings file's keys; empty when the file property is unset or the file can't be
	 * read.
	 */
	private final Properties overrides = new Properties();

	private ProgramSettings() {
		final String file = System.getProperty(SETTINGS_FILE_PROPERTY);
		if (file != null && !file.isBlank()) {
			try (InputStream in = new FileInputStream(file)) {
				overrides.load(in);
			} catch (IOException e) {
				// A missing or unreadable file is only logged; lookups then go straight from
				// system properties to the bundled defaults.
				log.warn("Failed to read settings file " + file, e);
			}
		}
	}

	public static synchronized ProgramSettings instance() {
		if (instance == null)
			instance = new ProgramSettings();
		return instance;
	}

	public <T> T get(Setting<T> setting) {
		// System properties are read on every call, so one set at runtime takes precedence at once
		// over the file and the defaults.
		String value = System.getProperty(setting.getKey());
		if (value == null)
			value = overrides.getProperty(setting.getKey());
		// Only an absent key reaches the defaults. A key that is present but empty is parsed,
		// which gives "" for text and null for other types.
		if (value == null)
			return setting.getDefaultValue();
		try {
			// Example: DISCOVERY_THREADS=" 8 " gives 8 after trimming. DISCOVERY_THREADS=eight
			// throws NumberFormatException, an IllegalArgumentException, so the warning is logged
			// and the bundled or declared value 4 is returned.
			return parse(setting.getType(), value);
		} catch (IllegalArgumentException e) {
			log.warn("Invalid value '" + value + "' for setting " + setting.getKey() + ": " + e.getMessage());
			return setting.getDefaultValue();
		}
	}

	/** The install id, or null when none is set. */
	public String getInstallId() {
		final String id = get(INSTALL_ID);
		// Blank counts as unset, so callers only need to test for null.
		return id == null || id.isBlank() ? null : id.trim();
	}

	/**
	 * Called by Setting.getDefaultValue and parsed afresh on each call; a missing or unparsable
	 * key gives the declared default.
	 */
	static <T> T shippedValue(Setting<T> setting) {
		final String value = shipped.getProperty(setting.getKey());
		if (value == null)
			return setting.getDeclaredDefault();
		try {
			return parse(setting.getType(), value);
		} catch (IllegalArgumentException e) {
			log.warn("Invalid value '" + value + "' for setting " + setting.getKey() + " in discovery.properties: " + e.getMessage());
			return setting.getDeclaredDefault();
		}
	}

	/** An empty value is null, except for text settings. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T parse(Class<T> type, String raw) {
		final String value = raw.trim();
		if (type == String.class)
			return type.cast(value);
		// Checked after the String case, so text settings keep "" while an empty number, flag or
		// enum becomes null.
		if (value.isEmpty())
			return null;
		if (type == Integer.class)
			return type.cast(Integer.valueOf(value));
		if (type == Boolean.class) {
			// Stricter than Boolean.valueOf alone, which would quietly read "yes" or "1" as false.
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				throw new IllegalArgumentException("not true or false");
			return type.cast(Boolean.valueOf(value));
		}
		// Upper-casing lets "proxy" select BackendMode.PROXY. An unknown name makes Enum.valueOf
		// throw IllegalArgumentException, which the callers handle like any other bad value.
		if (type.isEnum())
			return type.cast(Enum.valueOf((Class) type, value.toUpperCase()));
		// Reached for a Setting declared with any other type; callers catch it and fall back to
		// the default.
		throw new IllegalArgumentException("unsupported setting type " + type.getName());
	}

	private static Properties load() {
		final Properties props = new Properties();
		// The resource is looked up at the class path root, and Properties.load(InputStream) reads
		// it as ISO 8859-1.
		try (InputStream in = ProgramSettings.class.getResourceAsStream("/discovery.properties")) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			log.warn("Failed to read discovery.properties", e);
		}
		return props;
	}
}
