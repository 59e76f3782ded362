/*
 * Discovers SCCM inventory by reading its SQL Server database and building a model instance from
 * it. call() first tries a saved SccmCache; when none loads, it tests each credential until one
 * logs in, opens an SQLService, copies the credential's ignore options into a new cache, finds
 * databases that hold a Sites table, and fills the cache with the query sets for every database at
 * version 12 or newer. The saved cache is stripped of its SQL connection, and the query sets then
 * turn cached rows into the model, with an abort check after each one. abort() also marks the live
 * SQL service as aborted.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.sccm.querysets.QuerySet;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetApplications;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetCollections;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetComputerSystems;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetDeployments;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetGetDatabaseNames;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetHotFixes;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetNetworkAdapters;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetOperatingSystems;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetProcessors;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetSites;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetSoftwareLicensing;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetUpdates;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetUsers;
import com.fennerix.discovery.probe.sccm.querysets.QuerySetVolumes;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.Setting;
import com.fennerix.sql.Drivers;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProbeSCCM extends CustomizableAbstractProbe implements CredentialTester {
	protected static transient Logger log = LoggerFactory.getLogger(ProbeSCCM.class);
	/**
	 * Held in a field so abort() can reach it; it stays null until a live fetch opens it, and the
	 * finally block in call() closes it.
	 */
	SQLService sql;
	
	/**
	 * Model filled by the query sets; every non-success return from call() disposes it, and a
	 * successful run frees its cached memory and returns it.
	 */
	private CachingModelInstanceImpl mInst = null;
	/**
	 * Loaded at the start of call(); a null result selects the live fetch, which builds it.
	 * getQuerySets reads its ignore flags, so it must be set first.
	 */
	private SccmCache cache = null;
	
	@Override
	public void abort() {
		super.abort();
		if (sql != null) {
			sql.setAborted(true);
		}
	}
	
	/**
	 * Builds the query sets for one database, and call() processes them in this order. For
	 * example, ignoreUsers false, ignoreDisks true and the extra-tables setting off give 9 sets:
	 * the six unconditional ones, then users, collections and deployments, with no volumes.
	 */
	private List<QuerySet> getQuerySets(SccmProcessor processor, String sccmDatabaseName, int sccmVersion, long sccmTimeOffset) {
		List<QuerySet> querySets = new ArrayList<QuerySet>();

		querySets.add(new QuerySetComputerSystems(processor, sccmDatabaseName, sccmTimeOffset));
		querySets.add(new QuerySetOperatingSystems(processor, sccmDatabaseName));
		querySets.add(new QuerySetProcessors(processor, sccmDatabaseName));
		querySets.add(new QuerySetNetworkAdapters(processor, sccmDatabaseName));
		querySets.add(new QuerySetApplications(processor, sccmDatabaseName));
		querySets.add(new QuerySetHotFixes(processor, sccmDatabaseName));
		if (!cache.getIgnoreUsers()) {
			querySets.add(new QuerySetUsers(processor, sccmDatabaseName));
		}
		querySets.add(new QuerySetCollections(processor, sccmDatabaseName, sccmTimeOffset));
		querySets.add(new QuerySetDeployments(processor, sccmDatabaseName, sccmVersion, sccmTimeOffset));
		if (!cache.getIgnoreDisks()) {
			querySets.add(new QuerySetVolumes(processor, sccmDatabaseName));
		}
		
		// A failure reading this setting falls back to its default through GetSetting.
		if (GetSetting(ProgramSettings.DISCOVERY_PROBE_SCCM_FETCH_EXTRA_TABLES))
		{
			querySets.add(new QuerySetUpdates(processor, sccmDatabaseName, sccmVersion));
			querySets.add(new QuerySetSoftwareLicensing(processor, sccmDatabaseName, sccmVersion));
		}
		return querySets;
	}

	/**
	 * Progress is set to 1 once credentials exist, 50 after data is fetched or reloaded, and 100
	 * on success. The exit checks run in a fixed order: abort, failed queries, unreadable Sites,
	 * no query sets, then caught errors.
	 */
	@Override
	public ProbeResult call() throws Exception {
		long t1 = System.currentTimeMillis();
		
		int progress = 0;
		boolean errorOccured = false;
		UserCredential userCredential = null;
		CredentialTestResult testResult = null;
		boolean foundValidCredential = false;
		int sccmVersion = 0;
		List<QuerySet> querySets = new ArrayList<QuerySet>();
		
		// Without SCCM user credentials the probe stops before it loads or changes any cache.
		List<UserCredential> userCredentials = getCredentials("SCCM", UserCredential.class);
		if (userCredentials.size() <= 0) {
			return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No credentials");
		}
		
		progress += 1;
		progress(progress);
		
		cache = loadCache(SccmCache.class, null);
		mInst = new CachingModelInstanceImpl(true);
		
		ProbeAttributeHandler patHandler = getPossibleAttributesHandler();
		SccmProcessor processor = new SccmProcessor(patHandler);

		//Setup sql connection
		QuerySetGetDatabaseNames querySetGetDatabaseNames = new QuerySetGetDatabaseNames();
		// Live path: nothing was saved, so log in, query the server and build a fresh cache.
		if (cache==null) {
			try {
				// Try to log into SCCM server
				for (UserCredential uc : userCredentials) {
					// Only the first credential whose test returns OK is used, and the rest are
					// not tried.
					testResult = testCredential(uc, getTarget());
					if ((testResult != null) && (testResult.getResult().equals(Result.OK))) {
						log.debug("Login succeeded with credential: " + uc);
						log().info("Login succeeded with credential: " + uc);
						foundValidCredential = true;
						userCredential = uc;
                        break;
					}
				}
				if (!foundValidCredential) {
					t1 = System.currentTimeMillis() - t1;
					log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
					log().info("SCCM failed to login for " + this.getTarget());
					// testResult holds the last credential's result, so that message is the one
					// reported. The finally block still runs on this return and saves the
					// still-null cache.
					return new ProbeResult(Status.NO_VALID_CREDENTIALS, testResult.getMessage());
				}
				
				Option portOption = this.getOption(userCredential, OptionDef.PORT);
				// Port 1433 is used when the credential has no port option or the option has no
				// value.
				int dbServerPort = (portOption != null && portOption.getValue() != null) ? (Integer) portOption.getValue() : 1433;
				sql = new SQLService(userCredential, getTarget(), dbServerPort);
				cache = new SccmCache(sql);
				
                // Defaults when the credential has no matching option: disks, computers without an
                // OS, computers without a client and decommissioned computers are ignored;
                // clients, servers, applications and users are kept.
                boolean ignoreClients = false;
                boolean ignoreServers = false;
                boolean ignoreInstalledApplications = false;
                boolean ignoreUsers = false;
                boolean ignoreDisks = true;
                boolean ignoreComputersWithoutOS = true;
                boolean ignoreComputersWithoutClient = true;
                boolean ignoreDecommissionedComputers = true;
        		
				Option ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_WIN_CLIENT_SCCM);
				if (ignoreOption!=null) {
					ignoreClients = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_WIN_SERVER_SCCM);
				if (ignoreOption!=null) {
					ignoreServers = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_INSTALLED_APPLICATION);
				if (ignoreOption!=null) {
					ignoreInstalledApplications = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_USERS);
				if (ignoreOption!=null) {
					ignoreUsers = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_DISKS);
				if (ignoreOption!=null) {
					ignoreDisks = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_COMPUTERS_WITHOUT_OS);
				if (ignoreOption!=null) {
					ignoreComputersWithoutOS = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_COMPUTERS_WITHOUT_CLIENT);
				if (ignoreOption!=null) {
					ignoreComputersWithoutClient = (boolean)ignoreOption.getValue();
				}
				ignoreOption = this.getOption(userCredential, OptionDef.IGNORE_DECOMMISSIONED_COMPUTERS);
				if (ignoreOption!=null) {
					ignoreDecommissionedComputers = (boolean)ignoreOption.getValue();
				}
				
				// The flags are stored in the cache, so a reloaded cache on a later run keeps
				// them, and getQuerySets reads them from there.
				cache.setIgnoreClients(ignoreClients);
				cache.setIgnoreServers(ignoreServers);
				cache.setIgnoreInstalledApplications(ignoreInstalledApplications);
				cache.setIgnoreUsers(ignoreUsers);
				cache.setIgnoreDisks(ignoreDisks);
				cache.setIgnoreComputersWithoutOS(ignoreComputersWithoutOS);
				cache.setIgnoreComputersWithoutClient(ignoreComputersWithoutClient);
				cache.setIgnoreDecommissionedComputers(ignoreDecommissionedComputers);
				
				LiveFetcher fetcher = new LiveFetcher(cache);
				// The database-name query is fetched on its own first, because the sites and all
				// other query sets need the names.
				fetcher.fillCache(querySetGetDatabaseNames);

				// A null model is passed because this step only collects database names from the
				// cached rows.
				querySetGetDatabaseNames.process(null, cache, log());
				Set<String> databaseNames = querySetGetDatabaseNames.getDatabaseNames();
				
				if (!databaseNames.isEmpty()) {
					// sccmVersion keeps only the last database's value. For example, with versions
					// 12 then -1, querySets is non-empty but sccmVersion ends at -1, and the later
					// unreadable-Sites check still passes because it needs both.
					for (String databaseName : databaseNames) {
						
						QuerySetSites querySetSites = new QuerySetSites(databaseName);
						fetcher.fillCache(querySetSites);
						querySetSites.process(mInst, cache, log());
						sccmVersion = querySetSites.getSccmVersion();
						// The processor holds one primary site code at a time and is shared with
						// every query set built in this loop.
						processor.setPrimarySiteCode(querySetSites.getPrimarySiteCode());

						if (sccmVersion >= 12) {
							querySets.addAll(getQuerySets(processor, databaseName, sccmVersion, querySetSites.getSccmTimeOffset()));
						} else if (sccmVersion == -1) {
							log.warn("The table Sites could not be read");
							log().info("The table Sites could not be read, this could be an access issue");
						} else {
							log.warn("Unsupported version of SCCM scanned");
							log().info("Unsupported SCCM version, vScope only supports SCCM 12 or newer");
						}
					}
				} else {
					//No sccm databases
					sccmVersion = -1;
					log.warn("The table Sites could not be read");
					log().info("The table Sites could not be read, this could be an access issue");
				}
				
				// All gathered query sets are fetched in one batch, after every database's Sites
				// table has been read.
				fetcher.fillCache(querySets, log());
				
				progress(50);
				
			} catch (Exception e) {
				// The error only sets a flag, so the later checks for abort, failed queries and
				// empty query sets can still return a different status first. For example, an
				// exception before any database is read leaves sccmVersion at 0 with no query
				// sets, which gives SYSTEM_NOT_SUPPORTED.
				errorOccured = true;
				log.warn("The probe was interupted because of: ", e);
				
			} finally {
				// The cache is saved even after an exception, so the next run reloads whatever was
				// fetched.
				saveCache(cache, null);
				if (sql!=null) sql.close();
			}
			// A null cache here means the failure came before the SccmCache was created. Otherwise
			// the SQL service is removed from the cache, because that connection has just been
			// closed.
			if (cache == null) {
				mInst.dispose();
				return new ProbeResult(Status.FAILED);
			}
			//the cache must be cleared from any SQLService object
			cache.removeSQLService();
		} else {
			// Cached path: the same database and site steps are replayed from saved rows, with no
			// fetch and a null log.
			querySetGetDatabaseNames.process(null, cache, null);
			Set<String> databaseNames = querySetGetDatabaseNames.getDatabaseNames();
			if (!databaseNames.isEmpty()) {
				for (String databaseName : databaseNames) {
					
					QuerySetSites querySetSites = new QuerySetSites(databaseName);
					querySetSites.process(mInst, cache, null);
					sccmVersion = querySetSites.getSccmVersion();
					processor.setPrimarySiteCode(querySetSites.getPrimarySiteCode());
					
					if (sccmVersion >= 12) {
						querySets.addAll(getQuerySets(processor, databaseName, sccmVersion, querySetSites.getSccmTimeOffset()));
					} else if (sccmVersion == -1) {
						log.warn("The table Sites could not be read");
						log().info("The table Sites could not be read, this could be an access issue");
					} else {
						log.warn("Unsupported version of SCCM scanned");
						log().info("Unsupported SCCM version, vScope only supports SCCM 12 or newer");
					}
				}
			} else {
				//No sccm databases
				sccmVersion = -1;
				log.warn("The table Sites could not be read");
				log().info("The table Sites could not be read, this could be an access issue");
			}
			
			progress(50);
		}

    	
    	// This abort check covers both paths before any query set writes to the model.
    	if (aborted()) {
    		mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
    		return new ProbeResult(Status.ABORTED);
    	} 
    	
		// One failed SQL query fails the whole probe, and the message gives the count. On the
		// cached path the count comes from the saved cache.
		if (cache.failedQueriesCount() > 0) {
    		mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
			return new ProbeResult(ProbeResult.Status.FAILED, cache.failedQueriesCount() + " SQL queries failed");
		}
    	
		// An unreadable Sites table is reported as a credential problem when no database gave query sets.
		if (sccmVersion == -1 && querySets.isEmpty()) {
			mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
			return new ProbeResult(ProbeResult.Status.NO_VALID_CREDENTIALS);
		}
		
		// Reached when every database reported a version other than -1 but below 12, for example
		// 11, so nothing is supported.
		if (querySets.isEmpty()) {
			mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
    		return new ProbeResult(ProbeResult.Status.SYSTEM_NOT_SUPPORTED);
		}

		// Checked after the other exits, so an abort or a failed query takes precedence over a
		// caught exception.
		if (errorOccured) {
			mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
	    	return new ProbeResult(Status.FAILED);
        } 

		QuerySet qs;
		// Query sets run one at a time against the shared model and cache; an abort stops the loop
		// after the current set finishes.
		for (int i = 0; i < querySets.size(); i++) {
			qs = querySets.get(i);
			qs.process(mInst, cache, log());
			if (aborted()) {
				log.warn("SCCM processed " + i + " out of " + querySets.size() + " QuerySets before being aborted");
				break;
			}		
		}	

		if (aborted()) {
			mInst.dispose();
    		t1 = System.currentTimeMillis() - t1;
    		log.warn("Probe returned after " + ((int)(t1/1000d)) + " seconds");
    		return new ProbeResult(Status.ABORTED);
		} else {
			// Available attributes are reported only after every query set has finished.
			if (patHandler!=null) {
				patHandler.reportAvailableAttributes();
			}
			progress(100);
		}
		
		t1 = System.currentTimeMillis() - t1;
		log.warn("Probe returned successfully after " + ((int)(t1/1000d)) + " seconds");
		
		//Frees cached memory of the model instance before returning it.
		if (mInst!=null) mInst.freeMemory();
		
		// The model is returned even if some databases were skipped as unsupported, as long as one
		// database gave query sets.
		return new ProbeResult(mInst);
	}

	@Override
	@SneakyThrows
	public CredentialTestResult testCredential(Credential credential, Target target) {
		InetAddress ip;
		if (!(credential instanceof UserCredential)) 
			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE, "Unsupported credential type: " + credential);
		//See if we can register the driver
		try {
			Drivers.mssql(); 
        } catch (final Exception e) {
        	log.error("Failed to register jdbc driver", e);
        	return new CredentialTestResult(CredentialTestResult.Result.ERROR, "Failed to register jdbc driver: "+e.getMessage());
        } 
		try {
			ip = InetAddress.getByName(target.getAddress());
		} catch (UnknownHostException e) {
			return new CredentialTestResult(CredentialTestResult.Result.UNKNOWN_HOST, "Unknown host: "+e.getMessage());
		}

        UserCredential uc = (UserCredential) credential;
        //PORT 
        int dbServerPort = 1433;
        Option opt = this.getOption(credential, OptionDef.PORT);
		if (opt!=null && opt.getValue()!=null) {
			// Only ports from 1 to 65535 replace the default. For example, 0 or 70000 leaves the
			// port at 1433.
			if ((Integer)opt.getValue()>0 && (Integer)opt.getValue()<=65535)
				dbServerPort = (int)opt.getValue();
		}
        SQLService sql = null;
		try {
            sql = new SQLService(uc, target, dbServerPort);
			// The CASE evaluates OBJECT_ID only for ONLINE databases; any other state gives NULL
			// and drops the row. A login therefore passes only if it can see at least one online
			// database with a dbo.Sites user table.
			ResultTable rt = sql.executeQuery("sys.databases", "SELECT name FROM sys.databases WHERE CASE WHEN state_desc = 'ONLINE' THEN OBJECT_ID(QUOTENAME(name) + '.[dbo].[Sites]', 'U') END IS NOT NULL", 1);
			if (rt!=null && rt.getRowCount()>0) {
				return new CredentialTestResult(CredentialTestResult.Result.OK, ip, "Login succeeded");
			} else {
				return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED, ip, "Insufficient read access to SCCM database");
			}

		} catch (SQLException e) {
			log.debug("Connect failed (code: "+e.getErrorCode()+") (sqlstate: "+e.getSQLState()+")", e);
			return new CredentialTestResult(CredentialTestResult.Result.FAILED, ip, e.getMessage());
		} finally {
			// The connection is closed on every return from the try block, including the
			// SQLException path.
			if (sql!=null) sql.close();
		}
	}
	
	/**
	 * Any exception from reading program settings is swallowed, and the setting's default value is
	 * returned instead.
	 */
	private static boolean GetSetting(Setting<Boolean> setting) {
		try {
			return ProgramSettings.instance().get(setting);
		} catch (Exception e) {
			return setting.getDefaultValue();
		}
	}
}
