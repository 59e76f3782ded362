/*
 * Discovers a Veeam server by logging into its SQL Server database, loading the needed tables into
 * a VeeamCache and turning them into model instances. call tries each Veeam credential through
 * testCredential, which probes the ports the SQL Server Browser reports and then the configured or
 * default port, and remembers the one that connected. It then detects the Veeam version, fills and
 * saves the cache, and parses it through Root into a CachingModelInstanceImpl. A cache returned by
 * loadCache skips the login and SQL steps. abort is passed on to the SQL service so that long
 * fetches can stop.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.sql.Drivers;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProbeVeeam extends CustomizableAbstractProbe implements CredentialTester {
	
	 Logger log = LoggerFactory.getLogger(getClass());
	SQLService sql;
	private Integer succsessfulPort;
	private ProbeAttributeHandler paHandler;
	
	private static List<String> blacklistedTypes = new ArrayList<>(); 
	
	static {
		// getVersion ignores host component rows with these type codes.
		blacklistedTypes.add("17"); //To exclude Backup Enterprise Manager
	}
	
	@Override
 	public void abort(){
		super.abort();
		// sql is only set after a credential succeeds with no loaded cache, so an earlier abort
		// reaches only the superclass.
		if (sql != null){
			sql.setAborted(true);
		}
	}
	
	@Override
    public ProbeResult call() throws Exception {			    	
		int i = 0;
		
    	List<UserCredential> creds = getCredentials("Veeam", UserCredential.class);
    	if (creds.size() <= 0) {
    		return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No credentials");
    	}
    	
		progress(++i);		
		// A null result makes the probe connect and query; a non-null cache goes straight to the
		// checks and parsing below.
		VeeamCache cache = loadCache(VeeamCache.class, null);
		UserCredential okCred = null;
		paHandler = getPossibleAttributesHandler();
		
		
		if (cache == null){
			boolean loginOk = false;
			CredentialTestResult res = null;
			try {
				for (UserCredential cred : creds) {
					res = testCredential(cred, getTarget());
					if (res != null && res.getResult().equals(CredentialTestResult.Result.OK)) {
						log.debug("Login succeeded with credential: " + cred);
						loginOk = true;
						okCred = cred;
						break;
					}
				}
				
				// res holds the result of the last credential tried, so its message explains the
				// final failure.
				if (!loginOk) {
					return new ProbeResult(ProbeResult.Status.FAILED, res.getMessage());
				}
				
				Integer port = null;
				
				// testCredential stores the port that connected; the credential's port option is
				// used only when no port was recorded.
				if (succsessfulPort == null) {
					Option portOption = getOption(okCred, OptionDef.PORT);
					port = (Integer)portOption.getValue();
				} else {
					port = succsessfulPort;
				}
				
				sql = new SQLService(okCred, getTarget(), port);
				cache = new VeeamCache(sql);
				
				Integer ver = getVersion(cache);
				
				if (ver == -1) {
					return new ProbeResult(ProbeResult.Status.FAILED, "Failed to find veeam version");
				}
				
				LiveFetcher live = new LiveFetcher(cache);
				log.debug("Filling cache");
				live.fillCache(ver);
				log.debug("Cache filled");
			} finally {
				log.debug("Saving cache");
				saveCache(cache, null);
				log.debug("Cache saved");
				
				if (sql != null)
					sql.close();
			}
			
			// Detaches the closed SQL service from the cache before parsing.
			cache.removeSQLService();
		}
				
		if(aborted()) {
			return new ProbeResult(ProbeResult.Status.ABORTED);
		}		
		
		// Any failed query fails the whole probe instead of yielding a partial model.
		if (cache.failedQueriesCount() > 0) {
			return new ProbeResult(ProbeResult.Status.FAILED, cache.failedQueriesCount() + " SQL queries failed");
		}
		
		// The version is read again here because a loaded cache skipped the lookup above.
		int version = getVersion(cache);
		if (version == -1) {
			return new ProbeResult(ProbeResult.Status.FAILED, "Failed to find veeam version");
		}
		Root root;
		
		log.debug("Parsing data");
		root = parseData(cache, version);
		
		CachingModelInstanceImpl modelInst = new CachingModelInstanceImpl(false);
		
		root.populateModel(modelInst, paHandler);
		log.debug("Data parsed");

		
		if (paHandler != null) {
			paHandler.reportAvailableAttributes();
		}
		
		if (modelInst != null) {
		    modelInst.freeMemory();
		}
		
		
		return new ProbeResult(modelInst);
	}
	
	
	/**
	 * Get the TCP port which SQL Server is listening on<br>
	 * or<br>
	 * Return <code>null</code> if a single instance is specified
	 * in the Target.
	 * 
	 * @param target
	 * @return
	 * @throws UnknownHostException
	 */
	private List<Integer> getPorts(Target target) throws UnknownHostException {
		//If the target is a specified target then we want null
		if(getTarget() instanceof SpecifiedTarget)
			return null;
		
		
		InetAddress address = null;
		
		// Resolves the target through the address resolver, then asks the SQL Server Browser for
		// instance ports. Every failure, including a timeout or a "host is down" message, yields
		// null, so the caller falls back to the configured port.
		try {
			address = InetAddress.getByName(
					getAddressResolver().getHostAddress(
							target.getAddress()
					)
			);
			List<Integer> ports = new MSSQLServerBrowser(address).request();
			
			return ports;
		} catch(SocketTimeoutException e) {
			log.debug("No answer from Server Browser Service" + e);
			return null;
		} catch(IOException e) {
			if(e.getMessage() != null  && e.getMessage().toLowerCase().contains("host is down")) {
				log.debug(e.getMessage()+" : "+address);
				return null;
			} else {
				log.warn("Failed talking to Server Browser Service", e);
				return null;
			}
		} catch (Exception e) {
			log.warn("Failed talking to Server Browser Service", e);
			return null;
		}
	}
	
	/**
	 * Scans host component rows, skipping rows that are untyped or blacklisted, and returns the
	 * major number of the first version that is 7 or above. For example "9.5.4" gives 9, and "6.5"
	 * is passed over. An unparsable string counts as 0 and is skipped. Returns -1 when the table
	 * is missing or no row qualifies.
	 */
	private int getVersion(VeeamSource sql){
		ResultTable table = sql.getTable(TableSpec.HOSTCOMPONENTS);	
		
		if (table == null) {
			log.error("Failed to fetch Veeam version");
			log().info("Failed to fetch Veeam version, this could be an access issue");
			return -1;
		}
		
		int typeColInd = table.getColumnIndex("type");
		int versionColInd = table.getColumnIndex("version");		
		for (ResultTableRow row : table.getRows()) {			
			String type = row.getString(typeColInd);
			
			if (type != null &&  !blacklistedTypes.contains(type)) {
				String str = row.getString(versionColInd);
				if (str != null && !str.isEmpty()) {
					int ver = 0;
					int ind = str.indexOf(".");
					try {
						if (ind > 0) {
							ver = Integer.parseInt(str.substring(0,ind));
						} else {
							ver = Integer.parseInt(str);
						}
					} catch (Exception e) {
						log.error("Failed to parse Veeam version from str '" + str +"'", e);
					}
					
					if (ver >= 7) {
						log.debug("Found Veeam version " + str);
						log().info("Found Veeam version " + str);
						return ver;
					}					
				}
			}
		}
		
		log.error("Failed to find version of Veeam, discovery will not continue");
		log().info("Failed to find version of Veeam, discovery will not continue");
		return -1;		
	}
	
	/**
	 * Populates the entity tree from the source before call maps it into the model.
	 */
	private Root parseData(VeeamSource src, Integer version) {		
		Root root = new Root(src, version);
		root.populate();		
		return root;
	}
	
	public Integer getSuccsessfulPort() {
		return succsessfulPort;
	}

	public void setSuccsessfulPort(Integer succsessfulPort) {
		this.succsessfulPort = succsessfulPort;
	}

	@SneakyThrows
	public CredentialTestResult testCredential(Credential credential, Target target){
		if (!(credential instanceof UserCredential)) {
			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE, "Wrong credential type: " + credential.getClass().getSimpleName());
		}
		
		try {
			Drivers.mssql();
		} catch (Exception e) {
			log.error("Failed to register jdbc driver", e);
			return new CredentialTestResult(CredentialTestResult.Result.ERROR, "Failed to register jdbc driver: " + e.getMessage());
		}
		
		InetAddress address;
		
		try {
			address = InetAddress.getByName(target.getAddress());
		} catch (UnknownHostException e) {
			return new CredentialTestResult(CredentialTestResult.Result.UNKNOWN_HOST, "Unknown host: " + e.getMessage());
		}
		
		List<Integer> ports = null;
		
		try {
			ports = getPorts(target);
		} catch (UnknownHostException e) {
			log.warn("Could not get ports from SQL Browser: " + e);
		}
		
		if(ports != null && !ports.isEmpty()) {
			for(Integer port : ports) {
				// Opening the service is itself the login test. It is closed at once, and only the
				// port is kept; a failed port is logged and the next one is tried.
				try (SQLService c = new SQLService((UserCredential)credential, target, port)) {
					setSuccsessfulPort(port);
					return new CredentialTestResult(CredentialTestResult.Result.OK, address, "Login succeeded");
				} catch (SQLException e) {
					log.debug("Connect failed (code: " + e.getErrorCode() + ") (sqlstate: " + e.getSQLState() + ")", e);					
				}
			}
		}
		
		int port = 1433;
		Option portOption = getOption(credential, OptionDef.PORT);
		// For example, an option value of 0 or 70000 is ignored, and 1433 is used.
		if (portOption != null && portOption.getValue() != null && (Integer)portOption.getValue() > 0 && (Integer)portOption.getValue() <= 65535) {
			port = (Integer)portOption.getValue();			
		}
		try (SQLService c = new SQLService((UserCredential)credential, target, port)) {
			setSuccsessfulPort(port);
			return new CredentialTestResult(CredentialTestResult.Result.OK, address, "Login succeeded");
		} catch (SQLException e) {
			log.debug("Connect failed (code: " + e.getErrorCode() + ") (sqlstate: " + e.getSQLState() + ")", e);			
			return new CredentialTestResult(CredentialTestResult.Result.FAILED, address, e.getMessage());
		}		
	}
}
