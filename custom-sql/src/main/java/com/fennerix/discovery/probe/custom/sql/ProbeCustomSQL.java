/*
 * Runs a table-style discovery probe whose data comes from SQL queries defined in a custom
 * credential. call() first loads a CacheCustomSQL. For a specified target the cache is keyed by
 * the credential's hash code; otherwise it is loaded without a key. A generic target without a
 * cache is split into one specified target per "Custom" credential. A specified target without a
 * cache gets its credential tested, then its queries run into the cache, which is saved. Cached
 * results are then fed through TableProbeProcessor into a model instance. testCredential and
 * storeResultsInCache share the cache field, which testCredential reads right after filling it.
 */
package com.fennerix.discovery.probe.custom.sql;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cache.CacheException;
import com.fennerix.discovery.connector.ConnectorException;
import com.fennerix.discovery.connector.sql.SQLConnector;
import com.fennerix.discovery.connector.sql.SQLEntry;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.CustomSQLCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.table.TableAssetVerifier;
import com.fennerix.discovery.probe.custom.table.TableProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableITServiceVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstanceImpl;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ProbeCustomSQL extends CustomizableAbstractProbe implements
		CredentialTester {

	protected static transient Logger log = LoggerFactory
			.getLogger(ProbeCustomSQL.class);

	/**
	 * Model instance (results of Probe will be placed here).
	 */
	private CachingModelInstanceImpl mInst;

	/**
	 * Cache used be this Probe.
	 */
	private CacheCustomSQL cache = null;

	/**
	 * Main method.
	 */
	@Override
	public ProbeResult call() throws Exception {
		long startT = System.currentTimeMillis();
		int startProg = 0;
		if (getTarget() instanceof SpecifiedTarget) {
			// The key is the credential's hash code as a string, the same key saveCache uses
			// below, so a later run for the same credential finds what this run stored.
			cache = loadCache(CacheCustomSQL.class,
					String.valueOf((((SpecifiedTarget) getTarget())
							.getCredential()).hashCode()));
		} else {
			try {
				cache = loadCache(CacheCustomSQL.class, null);
			} catch (Exception e) {
				// Only a CacheException whose message starts with this exact text counts as "no
				// cache yet" and leaves cache null, which leads to the target fan-out below; any
				// other failure is rethrown wrapped.
				if (e instanceof CacheException
						&& e.getMessage()
								.startsWith(
										"Failed loading required cache: No cache found for target")) {
					cache = null;
				} else {
					throw new Exception(e);
				}
			}
		}
		progress(++startProg);
		ProbeAttributeHandler patPH = getPossibleAttributesHandler();
		ProbeResult result = null;
		// A null cache here means either the specified target still has to be queried, or a
		// generic target has to be split into per-credential targets.
		if (cache == null) {
			result = null;
			if (getTarget() instanceof SpecifiedTarget) {
				// Test credential
				CustomSQLCredential credential = (CustomSQLCredential) ((SpecifiedTarget) getTarget())
						.getCredential();
				if (credential == null) {
					return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS,
							"No credential");
				}
				// testCredential already connects, runs the queries and fills the cache field, so
				// storeResultsInCache below only queries entries the cache has no result for yet.
				CredentialTestResult res = testCredential(credential,
						getTarget());
				if ((res == null)
						|| (!res.getResult().equals(
								CredentialTestResult.Result.OK))) {
					log.warn("Probe returned after "
							+ (int) ((System.currentTimeMillis() - startT) / 1000.)
							+ " seconds");
					log().info(
							"Custom failed to login for " + getTarget());
					return new ProbeResult(
							ProbeResult.Status.NO_VALID_CREDENTIALS,
							res.getMessage());
				} else {
					log.debug("Login succeded with credential "
							+ credential);
					log().info(
							"Login succeeded with credential: " + credential);
				}
				SQLConnector conn = null;
				try {
					Integer port = null;
					// A port is used only when it lies in 1..65535; for example 0 or 70000 leaves
					// port null when the connector is built.
					Option option = getOption(credential, OptionDef.PORT);
					if (option != null && option.getValue() != null
							&& ((Integer) option.getValue()).intValue() > 0
							&& ((Integer) option.getValue()).intValue() <= 65535) {
						port = ((Integer) option.getValue());
					}
					// Perform queries
					conn = new SQLConnector(getTarget(),
							credential, port);
					conn.connect();
					// Cache results
					storeResultsInCache(conn, credential);
				} catch (Exception e) {
					// The failure is only recorded in result; execution continues to the
					// processing below, where a still-null cache ends in FAILED.
					result = new ProbeResult(ProbeResult.Status.EXCEPTION,
								e.getLocalizedMessage());
				} finally {
					if (conn != null)
						conn.close();
					// Saving runs in finally, so whatever was cached before a failure is kept
					// under the same key used for loading.
					if (getTarget() instanceof SpecifiedTarget) {
						saveCache(cache,
								String.valueOf((((SpecifiedTarget) getTarget())
										.getCredential()).hashCode()));
					} else {
						saveCache(cache, null);
					}
				}
			} else {
				// Each credential becomes a SpecifiedTarget carrying the soft-remove option and,
				// when its port is in range, the port option too. With three credentials the probe
				// returns an empty model with PARTIAL_OK and "Generated 3 new targets to scan."
				List<CustomSQLCredential> credentials = getCredentials(
						"Custom", CustomSQLCredential.class);

				for (CustomSQLCredential c : credentials) {
					Option option = null;
					option = getOption(c, OptionDef.PORT);
					Option optOption = getOption(c,
							OptionDef.SOFT_REMOVE_IT_SERVICES);
					if ((option != null && option.getValue() != null
							&& ((Integer) option.getValue()).intValue() > 0
							&& ((Integer) option.getValue()).intValue() <= 65535)) {
						foundTarget(
								new SpecifiedTarget(getTarget(),
										getPlatformName(), true, c,
										new Option[] { optOption, option }),
								null, new Option[] {});
					} else {
						foundTarget(
								new SpecifiedTarget(getTarget(),
										getPlatformName(), true, c,
										new Option[] { optOption }), null,
								new Option[] {});
					}
				}
				return new ProbeResult(new ModelInstanceImpl(),
						ProbeResult.Status.PARTIAL_OK, "Generated "
								+ credentials.size()
								+ " new targets to scan.");
			}
		}
		// The model instance is created before the checks below, so every early return disposes it
		// first.
		mInst = new CachingModelInstanceImpl(true);
		TableProbeProcessor processor = new TableProbeProcessor(log(), patPH);
		Collection<TableConnectorResult> cResults = null;
		if (cache == null) {
			mInst.dispose();
			result = new ProbeResult(ProbeResult.Status.FAILED,
					"There are no results from the cache");
			log.warn("Probe returned after "
					+ (int) ((System.currentTimeMillis() - startT) / 1000.)
					+ " seconds");
			return result;
		} else {
			// The double cast through raw Collection retypes the cache's stored results as
			// TableConnectorResult.
			cResults = (Collection<TableConnectorResult>) (Collection) cache.getResults();
			if (cResults.isEmpty()) {
				mInst.dispose();
				result = new ProbeResult(ProbeResult.Status.FAILED,
						"There are no results from the query");
				log.warn("Probe returned after "
						+ (int) ((System.currentTimeMillis() - startT) / 1000.)
						+ " seconds");
				return result;
			}
		}
		// Abort is checked before each result, so an abort stops the run between results. Null or
		// empty results are logged and skipped, and a CustomProbeException on one result is logged
		// without stopping the others.
		for (TableConnectorResult cResult : cResults) {
			if (aborted()) {
				mInst.dispose();
				result = new ProbeResult(ProbeResult.Status.ABORTED);
				log.warn("Probe returned after "
						+ (int) ((System.currentTimeMillis() - startT) / 1000.)
						+ " seconds");
				return result;
			}
			if (cResult == null) {
				log.warn("Probe got a null result");
			} else {
				if (cResult.isEmpty()) {
					log.warn("Probe result "
							+ cResult.toString()
							+ " returned no data after "
							+ (int) ((System.currentTimeMillis() - startT) / 1000.)
							+ " seconds");
				} else {
					try {
						// Extract data from result into the Model Instance
						// object
						processor.processResult(mInst, cResult);
					} catch (CustomProbeException e) {
						log.warn("Probe result "
								+ cResult.toString()
								+ " failed to process data after "
								+ (int) ((System.currentTimeMillis() - startT) / 1000.)
								+ " seconds");
					}
				}
			}
		}

		if (patPH != null) {
			// Available attributes are reported only after every result has been processed.
			patPH.reportAvailableAttributes();
		}
		progress(100);
		log.info("Probe returned successfully after "
				+ (int) ((System.currentTimeMillis() - startT) / 1000.)
				+ " seconds");
		// The result carries the cache's copy of the credential, which setCredential stripped of
		// username, password and connect info, plus the stored option values such as the
		// soft-remove setting.
		return new ProbeResult(mInst, cache.getCredential(),
				cache.getOptionDefValues());
	}

	/**
	 * Aborts the Probe (if ongoing).
	 */
	@Override
	public void abort() {
		// Only delegates; the loop in call() notices the abort through aborted().
		super.abort();
	}

	/**
	 * Returns WRONG_TYPE for non-custom-SQL credentials, UNKNOWN_HOST without a target and
	 * UNREACHABLE when the address cannot be resolved. Otherwise it connects, fills the cache
	 * field and verifies every cached result; any exception becomes ERROR with its message.
	 */
	public CredentialTestResult testCredential(Credential c, Target t) {
		SQLConnector conn = null;
		try {
			if (c instanceof CustomSQLCredential) {
				if (t == null) {
					return new CredentialTestResult(
							CredentialTestResult.Result.UNKNOWN_HOST,
							"Can't test credential because there is no target selected");
				}
				InetAddress addr;
				try {
					// Name resolution happens before any connection, and its resolved address is
					// returned with an OK result.
					addr = InetAddress.getByName(t.getAddress());
				} catch (Exception e) {
					return new CredentialTestResult(
							CredentialTestResult.Result.UNREACHABLE,
							t.getAddress() + " address is not reachable.");
				}
				CustomSQLCredential cred = (CustomSQLCredential) c;
				Option option = getOption(c, OptionDef.PORT);
				conn = null;
				// Same 1..65535 port rule as in call(); outside it the two-argument connector
				// constructor is used.
				if (option != null && option.getValue() != null
						&& ((Integer) option.getValue()).intValue() > 0
						&& ((Integer) option.getValue()).intValue() <= 65535) {
					conn = new SQLConnector(t, cred,
							(Integer) option.getValue());
				} else {
					conn = new SQLConnector(t, cred);
				}
				conn.connect();
				// Runs before any query, so an exception here ends the test as ERROR without
				// touching the cache.
				conn.minOneQueryExist();
				storeResultsInCache(conn, cred);
				// All cached results are verified, including any loaded from an earlier run.
				Collection<TableConnectorResult> cResults = (Collection<TableConnectorResult>) (Collection) cache.getResults();
				Iterator<TableConnectorResult> iter = cResults.iterator();
				while (iter.hasNext()) {
					TableConnectorResult tableConnectorResult = iter
							.next();
					TableAssetVerifier verifier = TableAssetVerifier
							.toVerifier(tableConnectorResult);
					// IT service results also get their link checked against this credential
					// before the general result check.
					if (verifier instanceof TableITServiceVerifier) {
						((TableITServiceVerifier) verifier).verifyLink(
								tableConnectorResult,
								cred);
					}
					verifier.verifyResult(tableConnectorResult);
				}
				return new CredentialTestResult(
						CredentialTestResult.Result.OK, addr, "Login succeeded");
			}
		} catch (Exception e) {
			log.error(this.getClass() + "-Target:" + getTarget().toString()
					+ "-Credential:" + c.toString(), e.getCause());
			return new CredentialTestResult(CredentialTestResult.Result.ERROR,
					e.getMessage());
		} finally {
			// Closing in finally covers every return inside the try, including the early error
			// results.
			if (conn != null)
				conn.close();
		}
		return new CredentialTestResult(
				CredentialTestResult.Result.WRONG_TYPE,
				"Unsupported credential type.");
	}

	/**
	 * Performs create/load of the cache.
	 * 
	 * @param conn
	 * @param credential
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void storeResultsInCache(SQLConnector conn,
			CustomSQLCredential credential) throws ConnectorException,
			SQLException {

		// Runs the credential's queries that have no cached result yet and stores them in the
		// cache field, creating the cache if needed; the credential's settings are stored last.
		TableConnectorResult cResult;

		// Creates the cache lazily, so both call() and testCredential can run this method without
		// a loaded cache.
		if (cache == null) {
			cache = new CacheCustomSQL();
		}
		SQLEntry entry;
		// Each of the eleven query kinds follows the same pattern. A null or empty query is
		// skipped; otherwise an SQLEntry is named by asset type and holds the database and query
		// text. It runs only when the cache has no result for it, so a second call with the same
		// credential executes nothing new.
		if (!((credential.getComputerQuery() == null) || (credential
				.getComputerQuery().isEmpty()))) {
			entry = new SQLEntry("ComputerSystem",
					credential.getSqlDatabase(),
					credential.getComputerQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getMobileDeviceQuery() == null) || (credential
				.getMobileDeviceQuery().isEmpty()))) {
			entry = new SQLEntry("MobileDevice", credential.getSqlDatabase(),
					credential.getMobileDeviceQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getPhysicalSwitchQuery() == null) || (credential.getPhysicalSwitchQuery().isEmpty()))) {
			entry = new SQLEntry("PhysicalSwitch", credential.getSqlDatabase(), credential.getPhysicalSwitchQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getAccessPointQuery() == null) || (credential.getAccessPointQuery().isEmpty()))) {
			entry = new SQLEntry("AccessPoint", credential.getSqlDatabase(), credential.getAccessPointQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getFirewallsQuery() == null) || (credential.getFirewallsQuery().isEmpty()))) {
			entry = new SQLEntry("Firewalls", credential.getSqlDatabase(), credential.getFirewallsQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getDisplayDeviceQuery() == null) || (credential
				.getDisplayDeviceQuery().isEmpty()))) {
			entry = new SQLEntry("DisplayDevice", credential.getSqlDatabase(),
					credential.getDisplayDeviceQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getRouterQuery() == null) || (credential
				.getRouterQuery().isEmpty()))) {
			entry = new SQLEntry("Router", credential.getSqlDatabase(),
					credential.getRouterQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getDockingStationQuery() == null) || (credential
				.getDockingStationQuery().isEmpty()))) {
			entry = new SQLEntry("DockingStation", credential.getSqlDatabase(),
					credential.getDockingStationQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}

		if (!((credential.getITServiceQuery() == null) || (credential
				.getITServiceQuery().isEmpty()))) {
			entry = new SQLEntry("ITService", credential.getSqlDatabase(),
					credential.getITServiceQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getLoadBalancersQuery() == null) || (credential
				.getLoadBalancersQuery().isEmpty()))) {
			entry = new SQLEntry("LoadBalancer", credential.getSqlDatabase(),
					credential.getLoadBalancersQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		if (!((credential.getUserAccountQuery() == null) || (credential
				.getUserAccountQuery().isEmpty()))) {
			entry = new SQLEntry("UserAccount", credential.getSqlDatabase(),
					credential.getUserAccountQuery());
			if (cache.getResult(entry) == null) {
				cResult = conn.execute(entry);
				cache.storeResult(entry, cResult);
			}
		}
		// Reached only when every query succeeded, because an exception from execute leaves the
		// method before this point and the cache then keeps its previous credential.
		cache.setCredential(this, credential);
	}
}
