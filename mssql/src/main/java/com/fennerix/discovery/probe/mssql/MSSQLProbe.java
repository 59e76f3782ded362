/*
 * Discovers Microsoft SQL Server instances and builds a model of their databases, files, processes
 * and network endpoints; it can also test a single credential against a host. A run reuses a saved
 * QueryCache for the target and port when one exists. Otherwise, an unspecified target spawns new
 * targets from the server browser or from each stored credential. A specified target is connected
 * to, its version-specific query set runs into a QueryCache, and that cache is saved. Connections
 * go through one of two JDBC drivers chosen by a program setting, trying SQL Server authentication
 * and then Windows authentication, while a shared Helper gathers fatal errors and the abort flag
 * across all steps.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.PlatformUtil;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.sql.Drivers;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Fields are filled during wrappedCall and read later in the same run: conn by the credential
 * loop, successfulPort by model building, helper throughout.
 */
public class MSSQLProbe extends CustomizableAbstractProbe implements
        CredentialTester {
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Created only once an instance id is settled or accepted, and handed to the ProbeResult at
     * the end of wrappedCall.
     */
    private CachingModelInstanceImpl mInst;

    /**
     * Opened by the multi-credential connect and wrapped into an ODBCQueryService in wrappedCall;
     * testCredential uses a local connection instead and never sets this field.
     */
    private Connection conn;

    /**
     * Set only when a connection succeeds in the credential loop, together with successfulPort,
     * recording which credential and port won.
     */
    private UserCredential successfulCredential = null;
    /**
     * Stays null on a cache hit, in which case the database system's port attribute falls back to
     * 1433.
     */
    private Integer successfulPort = null;

    /**
     * Passed to version lookup, query factories and component factories; it gathers fatal error
     * messages read back after failures, carries the abort flag and receives the UTC offset once
     * known.
     */
    private Helper helper = new Helper();

    /**
     * Passed to both drivers as loginTimeout, which both read in seconds.
     */
    public static final int TIMEOUT_LOGIN = 10; //seconds
    /**
     * jTDS reads socketTimeout in seconds while the Microsoft driver reads it in milliseconds, so
     * connectMssql multiplies by 1000: 180 becomes 180000.
     */
    public static final int TIMEOUT_QUERY = 180; //seconds

    /**
     * Checks one credential against a host without building a model. It rejects other credential
     * types, registers the driver, resolves the host and connects with the driver chosen by the
     * program setting. The login counts as OK only if the version and authentication scheme
     * queries both succeed. Each stage maps to its own result type, and after resolution every
     * result carries the host address.
     */
    @Override
    public CredentialTestResult testCredential(Credential cred, Target target) {
        // Only username/password credentials can be tested; any other type returns WRONG_TYPE
        // before any network work.
        if (!(cred instanceof UserCredential)) {
            return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE,
                    "Wrong credential type: "
                            + cred.getClass().getSimpleName());
        }

        try {
            // Driver registration must come before any DriverManager use; a failure here is ERROR
            // rather than FAILED because no login was tried.
            Drivers.mssql();
        } catch (Exception e) {
            log.error("Failed to register jdbc driver", e);
            return new CredentialTestResult(CredentialTestResult.Result.ERROR,
                    "Failed to register jdbc driver: " + e.getMessage());
        }

        InetAddress hostAddr;
        try {
            // Resolving first lets an unknown host be reported distinctly, and the resolved
            // address goes into every later result.
            hostAddr = InetAddress.getByName(target.getAddress());
        } catch (UnknownHostException e) {
            return new CredentialTestResult(CredentialTestResult.Result.UNKNOWN_HOST,
                    "Unknown host: " + e.getMessage());
        }

        // Port comes from the credential's option, falling back to the option default when missing
        // or outside 1..65535.
        int port = getPort(cred);
        try {
            // Logs credential and port as one structured debug entry before connecting.
            LogBuilder lb = log.debugp("Connect");
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (cred != null) {
                map.put("cred", cred.toString());
            }
            map.put("port", port);
            lb.p("mssql", map);
            lb.log();

            // Local connection, so the probe's conn field is left untouched by a credential test.
            Connection conn;
            if (ProgramSettings.instance().get(
                    ProgramSettings.DISCOVERY_PROBE_MSSQL_MS_DRIVER)) {
                conn = connect((UserCredential) cred, target, port);
            } else {
                conn = connectJtds((UserCredential) cred, target, port);
            }

            // A fresh Helper keeps fatal messages from this test apart from those collected by the
            // probe's own helper.
            Helper helper = new Helper();
            ODBCQueryService queryService = new ODBCQueryService(conn);
            String version, authority;
            // A successful login alone is not enough; both queries must return for an OK result.
            try {
                version = helper.getVersionString(queryService);
                authority = helper.getAuthScheme(queryService);
            } catch (Exception e) {
                // Fatal messages gathered by the helper are preferred over the bare exception when
                // any exist.
                Set<String> fatalErrorMessages = helper.getFatalErrorMessages();
                if (fatalErrorMessages != null
                        && !fatalErrorMessages.isEmpty()) {
                    return new CredentialTestResult(CredentialTestResult.Result.FAILED, hostAddr,
                            "Failed: " + fatalErrorMessages);
                }
                return new CredentialTestResult(CredentialTestResult.Result.FAILED, hostAddr,
                        "Failed", e);
            } finally {
                // Closing in finally covers both success and query failure; an SQLException from
                // close itself reaches the outer catch and turns the result into FAILED.
                conn.close();
            }

            return new CredentialTestResult(CredentialTestResult.Result.OK, hostAddr,
                    "Login succeeded: " + version + " (" + authority + ")");
        } catch (SQLException e) {
            String errorMsg = "(errorcode: " + e.getErrorCode() + ") "
                    + "(sqlstate: " + e.getSQLState() + ")";
            log.debug("Connect failed " + errorMsg, e);
            if (e.getMessage() != null) {
                return new CredentialTestResult(CredentialTestResult.Result.FAILED, hostAddr,
                        e.getMessage() + " " + errorMsg, e);
            }
            return new CredentialTestResult(CredentialTestResult.Result.FAILED, hostAddr, errorMsg,
                    e);
        }
    }

    /**
     * This method tells the probe to stop. The helper is marked as aborted
     * as well.
     */
    @Override
    public void abort() {
        super.abort();
        if (helper != null) {
            // Passes the abort on to the helper shared with the query and component factories.
            helper.setAborted(true);
        }
    }

    /**
     * Runs in three phases: obtain a QueryService (from the cache, by spawning targets for a
     * broadcast, or by connecting and querying), then derive an instance id, then build the model
     * and its associations. Broadcast targets return early with a count of spawned targets;
     * specified targets continue to model building. Progress moves through 1, 11, 66, 99 and 100
     * across these phases.
     */
    public ProbeResult wrappedCall() throws Exception {
        progress(1);

        ProbeAttributeHandler pat = getPossibleAttributesHandler();

        // Cache key suffix. For a specified target it is its port as text: port 1433 gives 1433,
        // and no port option gives the text null. For a broadcast it stays null.
        String addl = null;
        if (getTarget() instanceof SpecifiedTarget) {
            SpecifiedTarget sTarget = (SpecifiedTarget) getTarget();
            addl = "" + getPort(sTarget);
        }
        // A non-null result means an earlier run's query results are reused and no connection is
        // made.
        QueryService queryService = (QueryService) loadCache(QueryCache.class,
                addl);

        // Credentials keyed by entry id, which spawned targets carry and which feeds the unique
        // credential id at the end.
        Map<Long, UserCredential> creds = getCredentialsWithIds(UserCredential.class);
        TargetCreator creator = new TargetCreator(this, log(),
                getPlatformName(), getTarget(), getAddressResolver(), creds);

        ODBCQueryService con = null;
        if (queryService == null) {
            try {
                // Registers the driver before any DriverManager call on the live path.
                Drivers.mssql();

                // check if this is a broadcast
                if (!(getTarget() instanceof SpecifiedTarget)) {

                    List<MSSQLInstance> instances = null;
                    // An unspecified target is treated as a broadcast, and the server browser is
                    // asked first for instances.
                    instances = creator.instancesFromServerBrowser();
                    if (instances != null) {
                        log.debug("Server browser reported " + instances.size()
                                + " instances: " + instances);

                        // Each found instance becomes a new target labelled with its source.
                        int newTargets = creator.createNewTargets(instances,
                                "Server Browser");

                        // A connectionless cache holding only the instances is saved by the
                        // finally block, so a later run can respawn the same targets from the
                        // cache.
                        queryService = new QueryCache(null);
                        ((QueryCache) queryService).setInstances(instances);

                        return new ProbeResult(ProbeResult.Status.OK, "Spawned "
                                + newTargets + " new targets for found instances");
                    } else {
                        // With no browser reply, one specified target is spawned per credential,
                        // carrying that credential's port, encryption and authentication options.
                        int count = 0;
                        for (Map.Entry<Long, UserCredential> entry : creds
                                .entrySet()) {
                            Long credId = entry.getKey();
                            UserCredential cred = entry.getValue();

                            int port = getPort(cred);
                            boolean useEncryption = getEncryption(cred);
                            // Credentials whose resolved port lies outside 1..65535 are skipped
                            // and not counted.
                            if (port <= 0 || port > 65535) {
                                continue;
                            }

                            count++;

                            // MSSQL_ENFORCE_PORT is resolved with the current target, while the
                            // two authentication options use only the credential and the platform
                            // defaults.
                            Option<?>[] opts = {
                                    OptionDef.MSSQL_PORT.option(port),
                                    OptionDef.MSSQL_USE_ENCRYPTION
                                            .option(useEncryption),
                                    getOption(cred, getTarget(),
                                            OptionDef.MSSQL_ENFORCE_PORT),
                                    getOption(cred, null,
                                            OptionDef.MSSQL_SQL_SERVER_AUTH),
                                    getOption(cred, null,
                                            OptionDef.MSSQL_WINDOWS_AUTH) };
                            SpecifiedTarget t = new SpecifiedTarget(
                                    getTarget(), getPlatformName(), true, cred,
                                    credId, opts);
                            foundTarget(t, null);
                        }
                        // For example, 3 credentials with 2 usable ports give "Spawned 2 new
                        // targets from 3 credentials".
                        return new ProbeResult(ProbeResult.Status.OK, "Spawned " + count
                                + " new targets from " + creds.size()
                                + " credentials");
                    }
                } else {

                    // A specified target needs at least one credential to try.
                    if ((creds.size()) == 0) {
                        return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS);
                    }

                    // Tries credentials in order; on OK the conn field and the successful
                    // credential and port are set.
                    ProbeResult res = connect(creds.values());
                    if (res.getStatus() != ProbeResult.Status.OK) {
                        return res;
                    }

                    // The live connection is wrapped and fronted by a QueryCache, which the
                    // finally block saves under the same key.
                    con = new ODBCQueryService(conn);
                    queryService = new QueryCache(con);
                    queryService.setIP(getTarget().getAddress());

                    progress(11);

                    String version, authority;
                    try {
                        // If version or authentication scheme lookup fails, the run stops before
                        // any bulk queries.
                        version = helper.getVersionString(queryService);
                        authority = helper.getAuthScheme(queryService);
                    } catch (Exception e) {
                        Set<String> fatalErrorMessages = helper
                                .getFatalErrorMessages();
                        if (fatalErrorMessages != null
                                && !fatalErrorMessages.isEmpty()) {
                            return new ProbeResult(ProbeResult.Status.FAILED, "Failed: "
                                    + fatalErrorMessages);
                        }

                        return new ProbeResult(e);
                    }
                    log.debug("Version: " + version + ", " + authority);

                    QueryFactory qf;
                    // SQL Server 2000 gets its own query set; every other version string uses the
                    // default factory.
                    if ("SQL Server 2000".equals(version)) {
                        qf = new QueryFactory2000();
                    } else {
                        qf = new QueryFactory();
                    }
                    // Runs the version's full query set through the caching service with the
                    // shared helper.
                    qf.performQueries(queryService, helper);

                    // Registry-reported instances spawn extra targets; a failure here is only
                    // logged, so the connected instance is still modelled.
                    try {
                        List<MSSQLInstance> instances = creator
                                .instancesFromRegistry(queryService);
                        if ((instances != null) && !instances.isEmpty()) {
                            log.debug("Windows Registry reported instances: "
                                    + instances);

                            creator.createNewTargets(instances, "Registry");
                            ((QueryCache) queryService).setInstances(instances);
                        }
                    } catch (Exception e) {
                        log.warn("Could not read instances from Windows Registry",
                                e);
                    }

                    progress(66);
                } // end else
            } catch (Exception e) {
                // Logged and rethrown; the finally block below still runs.
                log.error("Querying failed", e);
                throw e;
            } finally {
                // On every exit from the live path, including the early broadcast returns and
                // thrown exceptions, the connection is closed and the cache saved, so partial
                // results are kept.
                if (con != null) {
                    con.close();
                }
                if (queryService != null) {
                    saveCache(queryService, addl);
                    if (queryService instanceof QueryCache) {
                        ((QueryCache) queryService)
                                .debugPrintCacheStats(5000);
                    }
                }
            }
        } else {
            // Cache hit: no connection is made, and cached instances are respawned as targets
            // labelled Cache.
            QueryCache cache = (QueryCache) queryService;
            if (cache.getInstances() != null) {
                creator.createNewTargets(
                        (cache.getInstances() != null) ? cache.getInstances()
                                : Collections.<MSSQLInstance>emptyList(),
                        "Cache");
            }
        }

        progress(99);
        // Abort is checked once, after the query data is in hand and before model building.
        if (aborted()) {
            return new ProbeResult(ProbeResult.Status.ABORTED);
        }

        try {
            // Version is re-read through queryService, so the cache path also learns whether it is
            // SQL Server 2000.
            String version = helper.getVersionString(queryService);
            boolean is2k = "SQL Server 2000".equals(version);

            String instanceName = "";
            ResultTable queryInstResult;

            if (is2k) {
                // The local server is the row whose first column (srvid) is 0; SQL Server 2000
                // keeps its name in the third column.
                queryInstResult = helper.makeQuery(queryService,
                        "USE master; " + "SELECT * FROM sysservers");

                if (queryInstResult != null) {
                    for (int i = 0; i < queryInstResult.getRowCount(); i++) {
                        ResultTableRow row = queryInstResult.getRow(i);
                        // Rows with any other first value are linked servers and are passed over;
                        // if none matches, the name stays empty.
                        if (((Integer) row.getObject(0)).intValue() == 0) {
                            instanceName = row.getObjectAsString(2);
                            break;
                        }
                    }
                }
            } else {
                // On later versions sys.servers has server_id first and name second, hence index
                // 1.
                queryInstResult = helper.makeQuery(queryService,
                        "SELECT * FROM sys.servers");
                if (queryInstResult != null) {
                    for (int i = 0; i < queryInstResult.getRowCount(); i++) {
                        ResultTableRow row = queryInstResult.getRow(i);
                        if (((Integer) row.getObject(0)).intValue() == 0) {
                            instanceName = row.getObjectAsString(1);
                            break;
                        }
                    }
                }
            }

            String processId = "";
            // MAC addresses come from the registry on 2000 and from sys.sysprocesses otherwise;
            // the process id is looked up only on the non-2000 path and stays empty on 2000.
            if (is2k) {
                Set<String> macs = helper
                        .getMacsFrom2000Registry(queryService);
                queryService.setMACs(macs);
            } else {
                processId = helper.getProcessId(instanceName,
                        helper.makeQuery(queryService, "SELECT * FROM sys.sysprocesses"),
                        is2k);

                Set<String> macs = helper.findMACs(instanceName, helper.makeQuery(queryService, "SELECT * FROM sys.sysprocesses"));
                queryService.setMACs(macs);
            }

            // The instance id prefers install-date material: instance SRV1 with value X gives
            // mssql.SRV1.X. The fallbacks below are tried in order: MACs, then the server name
            // alone, and otherwise the run fails.
            String installDate = helper.getInstDateAndDbDateHashcode(queryService,
                    is2k);

            if (!installDate.isEmpty()) {
                queryService.setInstanceId("mssql." + instanceName + "." + installDate);
            } else {
                log.warn("Could not find db installation date "
                      + "or db creation dates for instance id generation.");

                // When MACs exist, no instance id is set in this branch, and the run continues
                // with the MACs already stored on the service.
                if (queryService.getMacs() != null && !queryService.getMacs().isEmpty()) {
                    log.warn("Will use MAC address for instance id generation. ("
                       + queryService.getMacs() + ")");
                } else if (instanceName != null && !instanceName.isEmpty()) {
                    // For example, instance SRV1 gives mssql.SRV1.
                    queryService.setInstanceId("mssql." + instanceName);
                    log.warn("Will use server name for instance id generation. ("
                       + instanceName + ")");
                } else if (queryService != null && helper != null &&
                           queryService.isConnectionClosedUnexpectedly()) {
                    String failedMessage = "Connection was closed unexpectedly by the server before"
                       + " enough information was gathered.";

                    Set<String> fatalErrorMessages = helper.getFatalErrorMessages();
                    if (fatalErrorMessages != null && !fatalErrorMessages.isEmpty()) {
                        failedMessage += " Possible reason could be fatal errors that occured during querying: "
                           + fatalErrorMessages;
                    } else {
                        failedMessage += " There are no further details why the connection was closed.";
                    }

                    return new ProbeResult(ProbeResult.Status.FAILED, failedMessage);
                } else {
                    // Includes the server name and process id found so far, either of which may be
                    // empty.
                    return new ProbeResult(ProbeResult.Status.FAILED, "Could not find valid keys "
                       + "to use for instance id generation. Fatal reason: "
                       + "MAC address or server name cannot be used as backup. " +
                       "(Server Name: " + instanceName + ", Process ID: " + processId + ")");
                }
            }

            mInst = new CachingModelInstanceImpl(true);
            ResultTable rs;
            // SQL Server 2000 reads sysdatabases ordered by dbid; later versions read
            // sys.databases.
            if (is2k) {
                rs = helper.makeQuery(  queryService,
                        "USE master; " +
                        "SELECT * FROM sysdatabases ORDER by dbid");
            } else {
                rs = helper.makeQuery(  queryService,
                        "SELECT * FROM sys.databases");
            }

            AssociationFactory af = new AssociationFactory(mInst);

            String[] dbNames = new String[rs.getRowCount()];
            for (int i = 0; i < dbNames.length; i++) {
                ResultTableRow row = rs.getRow(i);
                // The first column of each row is the database name.
                dbNames[i] = row.getObjectAsString(0);
            }

            try {
                // DATEDIFF between UTC and local time gives the server's offset in minutes: a
                // server at UTC+2 yields 120. If several rows are numeric, the last one wins; a
                // failure only logs and leaves setUtcOffSet uncalled.
                rs = helper.makeQuery(queryService,
                        "SELECT DATEDIFF(MINUTE, GETUTCDATE(), GETDATE())");
                if (rs != null) {
                    for (int i = 0; i < rs.getRowCount(); i++) {
                        Object o = rs.getObject(i, 0);
                        if (o instanceof Number) {
                            long utcOffSet = ((Number) o).longValue();
                            helper.setUtcOffSet(utcOffSet);
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to get UTC offset: " + e.getMessage());
            }

            List databases = null;
            List dbFiles = null;

            AbstractComponentFactory cf = null;
            // The 2000 factory receives no attribute handler and offers no cluster info; the
            // default factory has both.
            if (is2k) {
                cf = new ComponentFactory2000(mInst, helper);
            } else {
                cf = new ComponentFactory(mInst, helper, pat);
            }

            try {
                // Databases and their files are built together; on failure either may stay null
                // and model building continues without them.
                databases = cf.makeCommonDatabases(queryService);

                dbFiles = af.makeDatabaseFiles(queryService, databases,
                        cf.makeLogicalFile(queryService));

            } catch (Exception e) {
                log.error("Database and database file building failed", e);
            }

            // Core elements are built independently of the databases, so a failure in the block
            // above does not stop them.
            DatabaseSystem db = cf.makeDatabaseSystem(queryService);
            ComputerSystem cs = cf.makeComputerSystem(queryService);
            com.fennerix.cim.system.processing.Process process = cf.makeProcess(queryService, cs, db);
            IPProtocolEndpoint ipPoint = cf.makeIpProtocolEndPoint(queryService);
            Set end = cf.makeLanEndPoints(queryService);

            // Cluster info is built only with the non-2000 factory.
            if (cf instanceof ComponentFactory) {
                ((ComponentFactory) cf).makeClusterInfo(queryService, cs, db);
            }

            Collection<DatabaseService> databaseServices = cf
                    .makeDatabaseServices(queryService);
            // Every database service is hosted on the computer system.
            for (DatabaseService ds : databaseServices) {
                ds.assocSetHostedServiceAntecedent(cs);
            }

            // Links the elements into one graph: the database system becomes a part of its process
            // and of the computer system, and the process is hosted on the computer system. Files
            // are bound to file systems, databases are tied to the system, and network endpoints
            // are hosted and bound.
            af.makeSystemComponent(db, process);
            cs.assocAddSystemComponentPartComponent(db);
            af.makeHostedDependency(cs, process);
            af.bindFilesToFileSystems(cs, db, dbFiles);
            af.makesAssociatedDatabaseSystems(databases, db);
            af.makeHostedAccessPoints(end, cs);
            af.makeBindToLanEndpoint(cs, ipPoint, end);

            // record the port used to connect, falling back to the default
            db.setCustomAttribute("port",
                    successfulPort != null ? successfulPort : 1433);

            progress(100);

            if (mInst != null) {
                mInst.freeMemory();
            }
            if (pat != null) {
                // Reports the attributes seen while building, through the handler given to the
                // default factory.
                pat.reportAvailableAttributes();
            }

            Map<ProbeResult.ProbeResultProperty, Object> props = new HashMap<ProbeResult.ProbeResultProperty, Object>();
            // A unique credential id ties the result to credential entry, address and port: entry
            // 7 at host H on port 1433 gives 7:H:1433. It is added only when all three are known.
            if (getTarget() instanceof SpecifiedTarget) {
                String ipAddr = getTarget().getAddress();
                Integer port = getPort((SpecifiedTarget) getTarget());
                Long credId = ((SpecifiedTarget) getTarget()).getCredentialEntryId();
                if (ipAddr != null && credId != null && port != null) {
                    String uniqueCredId = credId + ":" + ipAddr + ":" + port;
                    props.put(ProbeResult.ProbeResultProperty.UNIQUE_CREDENTAIL_ID, uniqueCredId);
                }
            }

            return new ProbeResult(mInst, props);
        } catch (Exception e) {
            // Model failures are logged and rethrown; call still prints the helper's errors.
            log.error("Model building failed", e);
            throw e;
        }
    }

    /**
     * Entry point; printing helper errors in finally logs them whether the run returns, fails or
     * throws.
     */
    public ProbeResult call() throws Exception {
        try {
            return wrappedCall();
        } finally {
            if (helper != null) {
                helper.printErrorsToLog();
            }
        }
    }

    /**
     * Resolves one option with the precedence target, then credential, then definition default.
     * For every option the platform defines, a specified target's value wins, otherwise the
     * credential's, otherwise the plain default option. The full list is then turned into nodes
     * from which def is picked. A null target or credential just skips that layer.
     */
    public <T> Option<T> getOption(Credential cred, Target target,
            OptionDef<T> def) {
        List<Option<?>> objs = new ArrayList<Option<?>>();
        for (OptionDef<?> option : getPlatform().getOptions()) {
            Option<?> o = null;
            if (target instanceof SpecifiedTarget) {
                o = ((SpecifiedTarget) target).getOption(option);
            }
            if (o == null && cred != null) {
                o = super.getOption(cred, option);
            }
            if (o == null) {
                o = option.option();
            }
            objs.add(o);
        }

        return PlatformUtil.getOption(PlatformUtil.toNodes(objs, null, true), def);
    }

    /**
     * This method is used to connect to Microsoft SQL Server. It tries each
     * credential in turn and will either connect using the Microsoft jdbc
     * driver or the jtds driver depending on a setting.
     * 
     * @param creds
     *            - the credentials to try
     * @return ProbeResult
     */
    private ProbeResult connect(Collection<UserCredential> creds) {
        // Distinct non-network failure messages, in first-seen order, for the final summary.
        Set<String> exceptions = new LinkedHashSet<String>();
        for (UserCredential cred : creds) {
            // 1433 is kept when the port option is missing or outside 1..65535, such as 0 or
            // 70000.
            int port = 1433;

            try {
                Option<Integer> opt = getOption(cred, getTarget(),
                        OptionDef.MSSQL_PORT);
                if (opt != null && opt.getValue() != null
                        && opt.getValue() > 0 && opt.getValue() <= 65535) {
                    port = opt.getValue();
                }

                if (ProgramSettings.instance().get(
                        ProgramSettings.DISCOVERY_PROBE_MSSQL_MS_DRIVER)) {
                    /*
                     * new Microsoft jdbc driver
                     */
                    log.debug("Using MS jdbc driver");
                    conn = connect(cred, getTarget(), port);
                } else {
                    /*
                     * old jtds driver
                     */
                    conn = connectJtds(cred, getTarget(),
                            port);
                }

                // Recorded only after a connection succeeds; model building later reads
                // successfulPort.
                this.successfulCredential = cred;
                this.successfulPort = port;
                // A per-credential outcome is reported for OK and for every failure branch below.
                credentialResult(cred, new CredentialResult(CredentialResult.Status.OK));

                LogBuilder lb = log.debugp("OK");
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (successfulCredential != null) {
                    map.put("cred", successfulCredential.toString());
                }
                map.put("port", successfulPort);
                lb.p("mssql", map);
                lb.log();

                return new ProbeResult(ProbeResult.Status.OK);
            } catch (SQLException e) {
                LogBuilder lb = log.debugp("Failed");
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (cred != null) {
                    map.put("cred", cred.toString());
                }
                map.put("port", port);
                map.put("errorCode", e.getErrorCode());
                map.put("sqlState", e.getSQLState());
                map.put("msg", e.getMessage());
                lb.p("mssql", map);
                lb.log();

                // Network-level failures end the whole loop at once with a refused or no-response
                // status, so no further credentials are tried against that host.
                if (e.getCause() instanceof ConnectException) {
                    if (e.getMessage() != null
                            && e.getMessage().toLowerCase()
                                    .contains("connection refused")) {
                        credentialResult(cred,
                                new CredentialResult(
                                        CredentialResult.Status.CONNECTION_REFUSED,
                                        e.getCause().getMessage()));
                        return new ProbeResult(
                                ProbeResult.Status.CONNECTION_REFUSED, e
                                        .getCause().getMessage());
                    } else {
                        credentialResult(cred,
                                new CredentialResult(
                                        CredentialResult.Status.NO_RESPONSE, e
                                                .getCause().getMessage()));
                        return new ProbeResult(ProbeResult.Status.NO_RESPONSE,
                                e.getCause().getMessage());
                    }
                } else if (e.getCause() instanceof SocketException) {
                    // Other socket errors likewise end the loop, as FAILED.
                    credentialResult(cred, new CredentialResult(
                            CredentialResult.Status.FAILED, e.getCause()
                                    .getMessage()));
                    return new ProbeResult(ProbeResult.Status.FAILED, e
                            .getCause().getMessage());
                } else {
                    // Login-type failures are recorded, and the loop moves on to the next
                    // credential.
                    credentialResult(
                            cred,
                            new CredentialResult(
                                    CredentialResult.Status.FAILED, "Code: "
                                            + e.getErrorCode()
                                            + ", sqlstate: "
                                            + e.getSQLState()
                                            + ", message: "
                                            + e.getMessage()));

                    if (e.getMessage() != null) {
                        exceptions.add(e.getMessage());
                    }
                }
            }

        }

        // Messages A and B give "No valid credentials: [A], [B]" once the trailing comma and space
        // are stripped; with no messages the text is empty.
        String errorMsg = "";
        if (!exceptions.isEmpty()) {
            errorMsg = "No valid credentials: ";
            for (String e : exceptions) {
                errorMsg += "[" + e + "], ";
            }
            errorMsg = errorMsg.replaceAll(", $", "");
        }
        return new ProbeResult(ProbeResult.Status.NO_VALID_CREDENTIALS, errorMsg);
    }

    /**
     * Tries the Microsoft driver first and falls back to jTDS only when encryption is off and the
     * error text matches one of two messages; with encryption on, or any other error, the original
     * exception is thrown.
     */
    private Connection connect(UserCredential cred, Target target, int port)
            throws SQLException {
        try {
            return connectMssql(cred, target, port);
        } catch (SQLException e) {
            Option<Boolean> useEncryption = getOption(cred, target,
                    OptionDef.MSSQL_USE_ENCRYPTION);
            if (useEncryption != null && useEncryption.getValue()) {
                /*
                 * encryption was enabled, don't try anything else, just throw
                 * exception.
                 */
                throw e;
            }

            /*
             * if an exception occurs and encryption is false, try the legacy
             * driver.
             */
            String msg = e.getMessage();
            if (msg != null) {
                // Matching is case-insensitive because the message is lowercased first.
                msg = msg.toLowerCase();
                if ((msg.contains("unexpected rethrowing"))
                        || (msg.contains("sql server version 8 is not supported by this driver"))) {
                    log.warn("Using legacy JTDS driver for exception: " + msg);
                    return connectJtds(cred, target, port);
                }
            }

            /*
             * If chain fails, throw the original exception
             */
            throw e;
        }
    }

    /**
     * This is the main way of connecting to a MSSQL server.
     * 
     * @param cred
     *            - The credentials to connect with.
     * @param target
     *            - The target to go against.
     * @param port
     *            - Typically 1433 unless set to some other value
     * @return This returns a connection to a SQL server instance, based on
     *         the address of the target.
     */
    private Connection connectMssql(UserCredential cred, Target target, int port)
            throws SQLException {
        Properties props = new Properties();
        props.setProperty("progName", "vScope");

        String domain = cred.getUsername();
        if (domain != null) {
            int idx = domain.indexOf('\\');
            if (idx > 0) {
                props.setProperty("domain", domain.substring(0, idx));
                props.setProperty("user", domain.substring(idx + 1));
            } else {
                props.setProperty("user", domain);
            }
        }

        props.setProperty("password", cred.getPassword());

        Option<Boolean> useEncryption = getOption(cred, target,
                OptionDef.MSSQL_USE_ENCRYPTION);
        // Encryption is always set explicitly, to true or false.
        if (useEncryption != null && useEncryption.getValue()) {
            props.setProperty("encrypt", "true");
        } else {
            props.setProperty("encrypt", "false");
        }

        props.setProperty("loginTimeout", "" + TIMEOUT_LOGIN);
        props.setProperty("socketTimeout", "" + (TIMEOUT_QUERY * 1000));

        // Don't validate the SQL Server Certs for username and password login.
        // This will prevent failure on connection with a self-signed ssl cert.
        props.setProperty("trustServerCertificate", "true");

        // Only host and port are in the URL; credentials and flags travel in props.
        String url = "jdbc:sqlserver://" + target.getAddress() + ":" + port;

        // SQL Server authentication is tried first. Its failure is swallowed only when Windows
        // authentication is also enabled, which then gets a second attempt with the same props.
        if (useSQLServerAuthentication(cred, target)) {
            try {
                log.debug("Attempting SQL Server Authentication");
                return DriverManager.getConnection(url, props);
            } catch (SQLException e) {
                if (!useWindowsAuthentication(cred, target)) {
                    throw e;
                }
                log.debug("SQL Server Authentication failed: " + e.getMessage());
            }
        }

        if (useWindowsAuthentication(cred, target)) {
            // Integrated security with NTLM makes the driver log in with the domain, user and
            // password props.
            props.setProperty("integratedSecurity", "true");
            props.setProperty("authenticationScheme", "NTLM");
            log.debug("Attempting Windows Authentication");
            return DriverManager.getConnection(url, props);
        }

        // Reached only when both authentication options are off.
        throw new SQLException(
                "Neither SQL Server Authentication or Windows Authentication "
                        + "has been enabled. Please select one.");
    }

    /**
     * @return the value of the option to use windows authentication, or the
     * option's default value if there is no option set
     */
    private boolean useWindowsAuthentication(UserCredential cred, Target target) {
        Option<Boolean> windowsAuth = getOption(cred, target,
                OptionDef.MSSQL_WINDOWS_AUTH);
        
        return (windowsAuth != null) 
                ? windowsAuth.getValue() 
                : OptionDef.MSSQL_WINDOWS_AUTH.getDefaultValue();
    }

    /**
     * @return the value of the option to use sql server auth, or the
     * option's default value if there is no option set
     */
    private boolean useSQLServerAuthentication(UserCredential cred,
            Target target) {
        Option<Boolean> sqlAuth = getOption(cred, target,
                OptionDef.MSSQL_SQL_SERVER_AUTH);
        
        return (sqlAuth != null) 
                ? sqlAuth.getValue() 
                : OptionDef.MSSQL_SQL_SERVER_AUTH.getDefaultValue();
    }

    /**
     * Builds a jTDS connection with the same credential split and authentication order as
     * connectMssql, but without an encryption property and with socketTimeout in seconds.
     */
    private Connection connectJtds(UserCredential cred, Target target, int port)
            throws SQLException {

        Properties props = new Properties();
        props.setProperty("progName", "vScope");

        /*
         * If no target is given, the probe's own target is used.
         */
        target = (target == null) ? getTarget() : target;

        String domain = cred.getUsername();
        if (domain != null) {
            /* if a domain is configured, we'll handle this below */
            int idx = domain.indexOf('\\');
            if (idx > 0) {
                props.setProperty("domain", domain.substring(0, idx));
                props.setProperty("user", domain.substring(idx + 1));
            } else {
                props.setProperty("user", domain);
            }
        }
        props.setProperty("password", cred.getPassword());

        props.setProperty("loginTimeout", "" + TIMEOUT_LOGIN);
        props.setProperty("socketTimeout", "" + TIMEOUT_QUERY);

        String url = "jdbc:jtds:sqlserver://" + target.getAddress() + ":"
                + port;

        // The warning states that with jTDS a domain in the credential leads to Windows
        // authentication even on this path, and it goes to both loggers.
        if (useSQLServerAuthentication(cred, target)) {
            if (props.getProperty("domain") != null) {
                log.warn("SQL Server Authentication selected but credential contains a domain "
                        + "'"
                        + props.getProperty("domain")
                        + "' "
                        + "so Windows Authentication is being used");
                log().warn("SQL Server Authentication selected but credential contains a domain "
                        + "'"
                        + props.getProperty("domain")
                        + "' "
                        + "so Windows Authentication is being used");
            }

            /*
             * will return with an open conn if auth succeeds
             */
            try {
                log.debug("Attempting SQL Server Authentication");
                return DriverManager.getConnection(url, props);
            } catch (SQLException e) {
                if (!useWindowsAuthentication(cred, target)) {
                    throw e;
                }
                log.debug("SQL Server Authentication failed: " + e.getMessage());
            }
        }

        if (useWindowsAuthentication(cred, target)) {
            if (props.getProperty("domain") == null) {
                log.warn("Windows Authentication selected but credential does not contain a domain "
                        + "so SQL Server Authentication is being used");
                log().warn("Windows Authentication selected but credential does not contain a domain "
                        + "so SQL Server Authentication is being used");
            }
            // NTLMv2 is requested for the Windows attempt; without a domain, the warning above
            // says it proceeds as SQL Server authentication.
            props.setProperty("useNTLMv2", "true");
            log.debug("Attempting Windows Authentication");
            return DriverManager.getConnection(url, props);
        }

        throw new SQLException(
                "Neither SQL Server Authentication or Windows Authentication "
                        + "has been enabled. Please select one.");
    }

    /**
     * Reads the port from the credential alone, ignoring any target option; values outside
     * 1..65535 yield the definition default.
     */
    int getPort(Credential cred) {
        Option<Integer> opt = getOption(cred, OptionDef.MSSQL_PORT);
        if (opt != null && opt.getValue() != null
                && opt.getValue() > 0 && opt.getValue() <= 65535) {
            return opt.getValue();
        }
        return OptionDef.MSSQL_PORT.getDefaultValue();
    }

    boolean getEncryption(Credential cred) {
        // The credential's encryption flag, or the definition default when no option is set.
        Option<Boolean> opt = getOption(cred, OptionDef.MSSQL_USE_ENCRYPTION);
        if (opt != null) {
            return opt.getValue();
        }
        return OptionDef.MSSQL_USE_ENCRYPTION.getDefaultValue();
    }

    /**
     * Port set on the specified target itself, or null when it has none, as the cache key and
     * unique id code above allow for.
     */
    Integer getPort(SpecifiedTarget target) {
        Option<Integer> opt = null;
        if (target != null) {
            opt = target.getOption(OptionDef.MSSQL_PORT);
        }
        
        return (opt != null) ? opt.getValue() : null;
    }
    
    /**
     * Package-visible pass-through to foundTarget for collaborators that hold this probe.
     */
    void reportFoundTarget(Target target, PlatformTargetSpec probeSpec,
            Option<?>... options) {
        foundTarget(target, probeSpec, options);
    }
}
