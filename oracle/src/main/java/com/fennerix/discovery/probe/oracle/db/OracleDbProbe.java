/*
 * Discovers an Oracle database on a target and builds a model of its hosting system and schemas.
 * call() first sorts out credentials: when there are several unbound ones, each is turned into its
 * own specified target carrying its port, role and empty-schema options, and nothing is scanned in
 * this run. With one credential, call() reuses a saved OracleCache for the connect descriptor if
 * one exists. Otherwise it logs in with each credential in turn until one succeeds and wraps that
 * connection in a new cache. The cache feeds ModelElementsFactory, and a freshly built cache is
 * saved afterwards; testCredential uses the same connection path for a single login check.
 */
package com.fennerix.discovery.probe.oracle.db;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeLogLine;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.DatabaseCredential;
import com.fennerix.discovery.probe.oracle.cache.OracleCache;
import com.fennerix.discovery.probe.oracle.modelfactory.ModelElementsFactory;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.sql.Drivers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDbProbe extends AbstractProbe implements CredentialTester {

	public static String DEFAULT_INSTANCE_NAME = "XE";
	public static String DEFAULT_SERVICE_NAME = "XE";
	public static String DEFAULT_PROTOCOL = "tcp";
	public static String DEFAULT_ROLE = "default";
	public static int DEFAULT_PORT = 1521;
	private static Logger logger = LoggerFactory.getLogger(OracleDbProbe.class);
	/**
	 * Warnings gathered while connecting. They are cleared after a successful login and written to
	 * the probe log in call()'s finally block.
	 */
	private List<ProbeLogLine> logLines = new ArrayList<ProbeLogLine>();
	/**
	 * The greedy leading .* makes group 1 the last ORA code in the message, and DOTALL lets the
	 * match span line breaks.
	 */
	private static Pattern oraPattern = Pattern.compile(".*(ORA-[0-9]+).*", Pattern.DOTALL);
	/**
	 * ORA codes that abort the whole probe instead of moving on to the next credential;
	 * createConnection rethrows these as SQLException.
	 */
	private static Set<String> fatalConnectErrors = new HashSet<String>();
	static {
		fatalConnectErrors.add("ORA-12505");
	}
	
	public OracleDbProbe() {
		
	}

	/**
	 * A SpecifiedTarget's own option wins, and only when it has none does the lookup fall back to
	 * the superclass's credential-based option. Example: a generated target carrying PORT 1522
	 * yields 1522 even if the credential's own setting differs.
	 */
	public <T> Option<T> getOption(Credential cred, OptionDef<T> def) {
		Option option = null;
		if(getTarget() instanceof SpecifiedTarget) {
			option = ((SpecifiedTarget) getTarget()).getOption(def);
		} 
		if (option == null){
			option = super.getOption(cred, def);
		}
		return option;
	}

	
	@Override
	public ProbeResult call() throws Exception {
		String ipAddress = getTarget().getAddress();
		int port = DEFAULT_PORT;
		String protocol = DEFAULT_PROTOCOL;

		
		// Get list of Oracle credentials and log back in to target.
		Set<DatabaseCredential> credentials = new LinkedHashSet<DatabaseCredential>();
		// A target already bound to a database credential, such as one generated below, is scanned
		// with that credential alone.
		if ((getTarget() instanceof SpecifiedTarget) && (((SpecifiedTarget) getTarget()).getCredential() instanceof DatabaseCredential)) {
			credentials.add((DatabaseCredential) ((SpecifiedTarget) getTarget()).getCredential());
		} else {
			credentials.addAll(getCredentials(DatabaseCredential.class));
			// With several credentials each gets its own target, and the empty model returned
			// below only reports how many were generated. Zero or one credential falls through to
			// the scan.
			if (credentials.size() > 1) {
				logger.debug(credentials.size() + " credentials found for " + getTarget() + ". Generating specified targets.");
				for (DatabaseCredential cred : credentials) {
					List<Option> options = new ArrayList<Option>();
					Option portOpt = getOption(cred, OptionDef.PORT);
					Option roleOpt = getOption(cred, OptionDef.ROLE);
					Option ignoreEmptySchemasOpt = getOption(cred, OptionDef.IGNORE_EMPTY_SCHEMAS);
					if (portOpt != null) {
						options.add(portOpt);
					}
					if (roleOpt != null) {
						options.add(roleOpt);
					}
					if (ignoreEmptySchemasOpt != null) {
						options.add(ignoreEmptySchemasOpt);
					}
					foundTarget(new SpecifiedTarget(getTarget(), getPlatformName(), true, cred, options.toArray(new Option[0])), null);
				}
				return new ProbeResult(new ModelInstanceImpl(), Status.OK, "Generated " + credentials.size() + " new targets to scan.");
			}
		}

		boolean ignoreEmptySchemas = false;
		String instanceName = DEFAULT_INSTANCE_NAME, serviceName = DEFAULT_INSTANCE_NAME;
		OracleConnection oraConnection = null;
		OracleCache cache = null;
		
		for (DatabaseCredential cred : credentials) {
			Option ignoreEmtpySchemasOpt = getOption(cred, OptionDef.IGNORE_EMPTY_SCHEMAS);
			if (ignoreEmtpySchemasOpt != null && ignoreEmtpySchemasOpt.getValue() != null) {
				ignoreEmptySchemas = (Boolean) ignoreEmtpySchemasOpt.getValue();
			}
			// A cache is looked up by the connect descriptor, or by the default instance name when
			// there is none. The first credential with a saved cache ends the search, and the
			// empty-schemas option last read stays in effect.
			String instanceKey = cred.getConnectDescriptor() != null ? cred.getConnectDescriptor() : DEFAULT_INSTANCE_NAME;
			cache = loadCache(OracleCache.class, instanceKey);
			if (cache != null) {
				break;
			}
		}
		boolean newCache = false;
		
		if (cache == null) {
			if (credentials.size() > 0) {
				// Log into Oracle at most one time for each credential until we succeed.
				// Log back in using valid credentials without trying the rest of the possible credentials.
				String loginErrorMsgs = "";
				for (DatabaseCredential cred : credentials) {
					Option portOpt = getOption(cred, OptionDef.PORT);
					// A port option is used only when it lies between 1 and 65535; otherwise the
					// current port is kept.
					if (portOpt != null && portOpt.getValue() != null && (Integer) portOpt.getValue() > 0 && (Integer) portOpt.getValue() <= 65535) {
						port = (Integer) portOpt.getValue();
					}
					
					String role = DEFAULT_ROLE;
					Option roleOpt = getOption(cred, OptionDef.ROLE);
					if (roleOpt != null && roleOpt.getValue() != null) {
						role = (String) roleOpt.getValue();
					}

					Option ignoreEmtpySchemasOpt = getOption(cred, OptionDef.IGNORE_EMPTY_SCHEMAS);
					if (ignoreEmtpySchemasOpt != null && ignoreEmtpySchemasOpt.getValue() != null) {
						ignoreEmptySchemas = (Boolean) ignoreEmtpySchemasOpt.getValue();
					}
					
					try {
						oraConnection = createConnection(ipAddress, port, protocol, role, cred);
					} catch (SQLException | ClassNotFoundException e) {
						credentialResult(cred, new CredentialResult(CredentialResult.Status.EXCEPTION, e.getMessage()));
						return new ProbeResult(ProbeResult.Status.EXCEPTION, e.getMessage());
					} catch (OracleDbException e) {
						credentialResult(cred, new CredentialResult(CredentialResult.Status.FAILED, e.getMessage()));
						loginErrorMsgs += "User: '" + cred.getUsername() + "': " + e.getMessage() + "\n";
					}
					
					if (oraConnection == null) {
						continue;
					}
					
					instanceName = oraConnection.getInstanceName();
					serviceName = oraConnection.getServiceName();
					credentialResult(cred, new CredentialResult(CredentialResult.Status.OK));
					// Warnings from earlier failed credentials are dropped once a login succeeds,
					// so only later warnings are replayed.
					logLines.clear();
					logger.debug("Connected to " + ipAddress + ":" + port + "/" + protocol + ":" + ((instanceName != null) ? "instance name: " + instanceName : "service name: " + serviceName) + " using " + cred);
					break;
				}

				if (oraConnection == null) {
					return new ProbeResult(Status.NO_VALID_CREDENTIALS, loginErrorMsgs);
				}

				// Only a freshly built cache is saved in the finally block; a loaded one is not
				// written back.
				cache = new OracleCache(oraConnection);
				newCache = true;
			} else {
				return new ProbeResult(Status.NO_CREDENTIALS, "No credentials");
			}
		}
		
		
		try {
			if (cache != null) {
				ModelInstance modelInstance = process(cache, ignoreEmptySchemas, logLines);
				
				if (modelInstance != null) {
					return new ProbeResult(modelInstance);
				}
			}
		} catch (SQLException e) {
			return new ProbeResult(Status.FAILED, "Failed to populate model instance: " + e.getMessage());
		} finally {
			if (cache != null && newCache) {
				// The key is the instance name when set, else the service name. When the
				// credential gave a descriptor, either one equals it, matching the key used for
				// loading above.
				saveCache(cache, (instanceName != null) ? instanceName : serviceName);
			}

			for (ProbeLogLine line : logLines) {
				// Every line is logged at debug, and WARN lines are also logged as warnings first.
				switch (line.getLevel()) {
				case WARN:
					log().warn(line.getMessage(), line.getThrowable());
					break;
				default:
				}
				log().debug(line.getMessage(), line.getThrowable());
			}

			// Only a connection opened in this call is closed; when the cache was loaded, no
			// connection was opened.
			if (oraConnection != null) {
				oraConnection.close();
			}
		}
		
		return new ProbeResult(Status.FAILED, "Failed to populate model instance");
	}
	
	private OracleConnection createConnection(String host, int port, String protocol, String role, DatabaseCredential credential) throws OracleDbException, SQLException, ClassNotFoundException {
		// Driver setup runs before each attempt, and its ClassNotFoundException passes straight to
		// the caller.
		Drivers.oracle();
		
		OracleConnection sc = null;
		try {
			sc = new OracleConnection(host, port, protocol, role, credential);
		} catch (SQLException e) {
			// Newlines become spaces before matching. Example: a message containing ORA-12505
			// matches, finds that code in fatalConnectErrors, and throws a SQLException naming
			// host, port and credential. A message with any other code, or with no code, is logged
			// and becomes an OracleDbException.
			String eMsg = (e.getMessage() != null ? e.getMessage().replace('\n', ' ').trim() : "Unknown error");
			String dblist = host + ":" + port + " using " + credential;
			Matcher matcher = oraPattern.matcher(eMsg);
			if (matcher.matches()) {
				if (fatalConnectErrors.contains(matcher.group(1))) {
					throw new SQLException(dblist + ": " + eMsg + ". See http://" + matcher.group(1) + ".ora-code.com for more information.", e);
				}
			}
			// Non-fatal failures are both queued for the probe log and logged right away.
			logLines.add(new ProbeLogLine(ProbeLogger.Level.WARN, "Connection to " + dblist + " failed", e));
			logger.warn("Connection to " + dblist + " failed", e);
			throw new OracleDbException(e.getMessage(), e);
		}
		
		return sc;
	}
		
	private ModelInstance process(OracleCache source, boolean ignoreEmptySchemas, List<ProbeLogLine> logLines) throws SQLException {		
		CachingModelInstanceImpl modelInstance = new CachingModelInstanceImpl(true);
		String ipAddress = getTarget().getAddress();
		// The hostname is resolved through the cache before the hosting system and schemas are
		// added to the model, and the model's memory is freed before it is returned.
		String hostname = source.lookUp(ipAddress);
		
		ModelElementsFactory.createHostingSystem(source, modelInstance, hostname);
		ModelElementsFactory.processSchemas(modelInstance, ignoreEmptySchemas);
		
		if (modelInstance != null) {
			modelInstance.freeMemory();
		}
		
		return modelInstance;
	}
	
	
	/**
	 * Makes one login using the credential's port and role options, then closes it. Any exception,
	 * including fatal ORA codes and driver failures, becomes FAILED with its message, and a
	 * non-database credential gives ERROR.
	 */
	@Override
	public CredentialTestResult testCredential(Credential credential, Target target) {
		if (credential instanceof DatabaseCredential) {
			int port = DEFAULT_PORT;
			Option portOpt = getOption(credential, OptionDef.PORT);
			if (portOpt != null && portOpt.getValue() != null && (Integer) portOpt.getValue() > 0 && (Integer) portOpt.getValue() <= 65535) {
				port = (Integer) portOpt.getValue();
			}
			
			String role = DEFAULT_ROLE;
			Option roleOpt = getOption(credential, OptionDef.ROLE);
			if (roleOpt != null && roleOpt.getValue() != null) {
				role = (String) roleOpt.getValue();
			}
			
			try {
				OracleConnection oraConnection = createConnection(target.getAddress(), port, DEFAULT_PROTOCOL, role, ((DatabaseCredential) credential));
				oraConnection.close();				
			} catch (Exception e) {
				return new CredentialTestResult(CredentialTestResult.Result.FAILED, e.getMessage());
			}
			
			return new CredentialTestResult(CredentialTestResult.Result.OK, "Login successful");
		} else {
			return new CredentialTestResult(CredentialTestResult.Result.ERROR, "Credential of wrong type: " + credential.getClass());
		}
		
	}
}
