/*
 * Builds CIM model elements for one Microsoft SQL Server instance out of query results. The
 * elements cover the database system, its service, databases, logical files, failover cluster
 * nodes, Agent jobs, client sessions and master keys. Each public make method runs its queries
 * through helper.makeQuery or the QueryService and creates elements in the shared model instance
 * mInst. Many elements are first looked up by a derived instance ID so that an existing one is
 * reused instead of duplicated. makeDatabaseSystem finishes by calling processJobs, which links
 * job steps only to CommonDatabase elements already present in mInst. makeCommonDatabases builds
 * session collections for each database, first from the default trace and otherwise from live
 * sessions.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.redundancy.RedundancySet;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.logs.LogEntry;
import com.fennerix.cim.system.logs.RecordLog;
import com.fennerix.cim.system.processing.JobSettingData;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.identity.Identity;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.validation.ip.IPAddressValidator;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Concrete factory for the SQL Server probe; the model instance, helper and probe-attribute
 * handler it uses are handed to the superclass by the constructor.
 */
public class ComponentFactory extends AbstractComponentFactory {
	/**
	 * Job-history columns that are not copied onto a history LogEntry; the match is exact and
	 * case-sensitive against the keys returned by SQLUtil.rowToMap, while run date, time and
	 * duration are stored in derived forms instead.
	 */
	private final static Set<String> skippedLogEntryPropKeys = Set.of("instance_id","last_run_date","last_run_duration",
			"last_run_time","next_run_date","next_run_time","operator_id_emailed","operator_id_netsent",
			"operator_id_paged","reserved","retries_attempted","run_date","run_duration","run_time","sql_message_id",
			"sql_severity","step_name","server");
	
	/**
	 * Scans every association of me and reports whether one of the requested class, or of any
	 * class when assocClass is null, has checkEndPoint as its other end; callers use it to avoid
	 * adding the same link twice when an element is reused.
	 */
	public static boolean doesAssocExist(ManagedElement me, ManagedElement checkEndPoint, Class<? extends AssociationClass> assocClass) {
		for(AssociationClass ac: me.getAssociations()) {
			// The match is on the exact runtime class, so a subclass of assocClass does not count.
			if(assocClass == null || assocClass.equals(ac.getClass())) {
				// Objects.equals keeps the test null-safe, so a null endpoint matches an
				// association whose other end is also null.
				if(Objects.equals(ac.getOtherEnd(me), checkEndPoint)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 *  Returns the IDs of all sessions that share a host process with the current
	 *  connection's session (@@SPID), so that these sessions can be skipped.
	 */
	private static Set<String> getVscopeSessionIDs(Helper helper, QueryService queryService) {
		// Stays null when the @@SPID query fails or returns no row; an empty set is then returned.
		String spid = null;
		// Maps each host_process_id to the set of session IDs opened by that client process.
		Map<String, Set<String>> sessionMap = new HashMap<>();
		
		try {			
			// @@SPID is the session ID of the connection the probe itself is using.
			ResultTable spidQuery = helper.makeQuery(queryService,"SELECT @@SPID as SPID");
			if(spidQuery != null && spidQuery.getRowCount() > 0) {
				spid = spidQuery.getObjectAsString(0, "spid");
			}
			// Without our own session ID there is nothing to compare against, so no session is
			// excluded.
			if(spid == null || spid.isEmpty())
				return new HashSet<>();
			
			// Only sessions with a host name are read, which leaves out sessions that have no
			// client host.
			ResultTable sessionQuery = helper.makeQuery(queryService,"SELECT * FROM sys.dm_exec_sessions WHERE host_name IS NOT NULL");
			if(sessionQuery != null) {
				for(int i = 0; i < sessionQuery.getRowCount(); i++) {
					String session_id = sessionQuery.getObjectAsString(i, "session_id");
					String host_process_id = sessionQuery.getObjectAsString(i, "host_process_id");

					// Rows missing either ID cannot be grouped and are dropped.
					if(session_id == null || session_id.isEmpty() || host_process_id == null || host_process_id.isEmpty())
						continue;
					
					Set<String> sessions = sessionMap.get(host_process_id);
					if(sessions == null) {
						sessions = new HashSet<>();
						sessionMap.put(host_process_id, sessions);
					}
					sessions.add(session_id);
				}
			}
		} catch (Exception e) {}
		
		Set<String> vScopeSessions = new HashSet<>();
		// Example: if @@SPID is 57 and host process 4120 owns sessions 57 and 58, the result is
		// {57, 58}, so both of the probe's own sessions are skipped later.
		if(spid != null) {
			for(Entry<String, Set<String>> entry: sessionMap.entrySet()) {
				if(entry.getValue().contains(spid)) {
					vScopeSessions.addAll(entry.getValue());
				}
			}
		}
		return vScopeSessions;
	}
	
	public ComponentFactory(CachingModelInstanceImpl mInst, Helper helper, ProbeAttributeHandler paHandler) {
		super(mInst, helper, paHandler);
	}
	
	/**
	 * Creates a DatabaseSession collection for each distinct client seen in the default trace rows
	 * for db. It also builds SystemDatabaseSession and UserDatabaseSession collections and links
	 * them with hosted-dependency associations. Only newly created DatabaseSession elements go
	 * into the returned set, so an empty result tells the caller to fall back to live sessions.
	 */
	private Set<ConcreteCollection> createDatabaseSessionsFromTrace(CommonDatabase db, QueryService queryService, ResultTable traceTable) {
		Set<ConcreteCollection> sessions = new HashSet<>();
		String currentHost = null;
		String currentUser = null;
		
		try {
			// Reads the probe's own host and login so that the probe's own connections can be
			// dropped from the trace rows further down.
			ResultTable connTest = queryService.query("SELECT HOST_NAME() AS host_name, SUSER_NAME() user_name");
			if(connTest != null) {									
				// When several rows come back, the last row's values are kept.
				for(int i = 0; i < connTest.getRowCount(); i++) {
					currentHost = connTest.getObjectAsString(i, "host_name");						
					currentUser = connTest.getObjectAsString(i, "user_name");
				}
			}
		}catch(Exception e) {}
		
		if(traceTable != null) {
			for(int i = 0; i < traceTable.getRowCount(); i++) {
				String applicationName = traceTable.getObjectAsString(i, "ApplicationName");
				String hostName = traceTable.getObjectAsString(i, "HostName");
				String loginName = traceTable.getObjectAsString(i, "LoginName");
				String loginSid = null;
				try {
					// LoginSid arrives as varbinary; only a byte array is converted to the textual
					// SID form, and a conversion failure leaves loginSid null.
					if(traceTable.getObject(i, "LoginSid") instanceof byte[]) {
						loginSid = SIDConverter.hexSIDtoStringSID((byte[])traceTable.getObject(i, "LoginSid")); 
					}
				}catch(Exception e) {}
				String ntUserName = traceTable.getObjectAsString(i, "NTUserName");
				String ntDomainName = traceTable.getObjectAsString(i, "NTDomainName");
				String databaseID = traceTable.getObjectAsString(i, "DatabaseID");
				String databaseName = traceTable.getObjectAsString(i, "DatabaseName");
			
				// The key joins seven trace columns with dots; String.valueOf and
				// StringBuilder.append write a null column as "null", so rows that differ only in
				// null columns still yield distinct keys.
				String key = new StringBuilder(String.valueOf(applicationName))
						.append(".").append(hostName)
						.append(".").append(loginName)
						.append(".").append(ntUserName)
						.append(".").append(ntDomainName)
						.append(".").append(databaseID)
						.append(".").append(databaseName)
						.toString();
				
				// The session ID part is hostName plus the key's hashCode, e.g. "WS01.-123456789";
				// trace rows with identical columns therefore map to one session.
				String hash = new StringBuilder(String.valueOf(hostName)).append(".").append(key.hashCode()).toString();
							
				// Rows for other databases are skipped, which means the whole trace table is
				// rescanned once per database.
				if(!Objects.equals(databaseName,db.getName()))
					continue;
				
				if(loginName == null)
					continue;
				
				// An empty host or "." has no usable client host, so such rows are ignored.
				if(hostName == null || hostName.isEmpty() || Objects.equals(hostName,"."))
					continue;
				
				// The comparison is case-insensitive and applies only when both values of the
				// probe's own connection were read.
				if(currentHost != null && currentUser != null) {
					// skip the current connection's own sessions
					if(loginName.equalsIgnoreCase(currentUser) && hostName.equalsIgnoreCase(currentHost))
						continue;
				}
				
				// Example: database instance ID "srv.a.CommonDatabase" and hash "WS01.42" give
				// "srv.a.CommonDatabase.session.WS01.42".
				String databaseSessionID = new StringBuilder(String.valueOf(db.getInstanceID()))
						.append(".session.")
						.append(hash).toString();
				
				ConcreteCollection databaseSession = mInst.getElement(ConcreteCollection.class, databaseSessionID);
				// Only a newly created session gets its attributes, its system-session link and a
				// place in the returned set.
				if(databaseSession == null) {
					databaseSession = new ConcreteCollection(mInst);
					databaseSession.setInstanceID(databaseSessionID);
					databaseSession.setElementName("DatabaseSession");
					databaseSession.setCustomAttribute("loginSID", loginSid);
					// Every other trace column is copied as a custom attribute; LoginSid is
					// skipped because its converted form is already stored as loginSID.
					for(String columnName: traceTable.getColumnNames()) {
						//get all attributes in the trace table for reporting as well.
						if(columnName.toLowerCase().equals("loginsid"))
							continue;
						
						String overrideValue = traceTable.getObjectAsString(i, columnName);
						
						// An attribute that is already set is kept, and null column values are
						// never written.
						if(databaseSession.getCustomAttribute(columnName) == null) {
							if(overrideValue != null)
								databaseSession.setCustomAttribute(columnName, overrideValue);
						}
					}
					databaseSession.setCaption(new StringBuilder(String.valueOf(databaseName)).append(":").append(hostName).append(":").append(loginName).toString());
					databaseSession.setDescription(applicationName);
					sessions.add(databaseSession);
				
					// Links the session to the database it was seen on.
					if(!doesAssocExist(databaseSession,db,null)) {
						databaseSession.assocSetHostedDependencyAntecedent(db);
					}
					
					// One SystemDatabaseSession per client host, shared by every database session
					// that comes from that host.
					String dbSystemSessionID = new StringBuilder("SystemDatabaseSession.").append(hostName).toString();
					ConcreteCollection dbSystemSession =  mInst.getElement(ConcreteCollection.class, dbSystemSessionID);
					if(dbSystemSession == null) {
						dbSystemSession = new ConcreteCollection(mInst);
						dbSystemSession.setInstanceID(dbSystemSessionID);
						dbSystemSession.setElementName("SystemDatabaseSession");
						dbSystemSession.setCustomAttribute("host_name",hostName);
						dbSystemSession.setCaption(hostName);
						dbSystemSession.setDescription(applicationName);
					}
					
					// The session is made the antecedent of the host-level collection, and the
					// association is added only once.
					if(!doesAssocExist(databaseSession,dbSystemSession,null)) {
						dbSystemSession.assocSetHostedDependencyAntecedent(databaseSession);
					}
				}
				
				// This block also runs for sessions that already existed, so the login-level link
				// is still checked on every row.
				if(loginName != null) {
					// One UserDatabaseSession per host and login pair, e.g.
					// "UserDatabaseSession.WS01:sa".
					String dbUserSessionID = new StringBuilder("UserDatabaseSession.").append(hostName).append(":").append(loginName).toString();
					ConcreteCollection dbUserSession =  mInst.getElement(ConcreteCollection.class, dbUserSessionID);
					if(dbUserSession == null) {
						dbUserSession = new ConcreteCollection(mInst);
						dbUserSession.setInstanceID(dbUserSessionID);
						dbUserSession.setElementName("UserDatabaseSession");
						dbUserSession.setCustomAttribute("loginSID", loginSid);
						dbUserSession.setCustomAttribute("login", loginName);
						dbUserSession.setCustomAttribute("nt_user_name", ntUserName);
						dbUserSession.setCustomAttribute("nt_domain", ntDomainName);
						dbUserSession.setCustomAttribute("host_name",hostName);
						dbUserSession.setCaption(new StringBuilder(hostName).append(":").append(loginName).toString());
						dbUserSession.setDescription(applicationName);
						
					}
					
					// databaseSession here is either the element just created or the one found by
					// its ID.
					if(!doesAssocExist(databaseSession,dbUserSession,null)) {
						dbUserSession.assocSetHostedDependencyAntecedent(databaseSession);
					}
				}
			}
			
			return sessions;
		}
		
		return sessions;
	}
	
	/**
	 * Fallback that builds the session collections from the live sessions in sessionMap when the
	 * trace gave no sessions for db. Sessions belonging to the probe's own client process are left
	 * out. The returned set holds only newly created DatabaseSession elements.
	 */
	private Set<ConcreteCollection> createDatabaseSessions(CommonDatabase db, QueryService queryService, Map<String, SQLSession> sessionMap){
		// Computed once per call, so both session queries run again for every database processed.
		Set<String> vScopeSessions = getVscopeSessionIDs(helper, queryService);
		Set<ConcreteCollection> dbSessions = new HashSet<>();
		
		for(Entry<String,SQLSession> entry: sessionMap.entrySet()) {
			String spid = entry.getKey();
			SQLSession session = entry.getValue();
			String status = session.getObjectAsString("status");
			String login = session.getObjectAsString("login");
			String hostname = session.getObjectAsString("hostname");
			String dbName = session.getObjectAsString("dbname");
			String programName = session.getObjectAsString("program_name");
			String session_id = session.getObjectAsString("spid");
		
			// Only sessions whose current database is db are considered.
			if(!Objects.equals(dbName,db.getName())) {
				continue;
			}
		
			if(hostname == null || hostname.isEmpty() || Objects.equals(hostname,".")) {
				continue;
			}
			
			// Drops the probe's own sessions and any other session of the same client process.
			if(vScopeSessions.contains(session_id))
				continue;
			
			/*
			 * The status is not part of the instance ID, so a session whose status string
			 * differs is not added a second time.
			 */
			String databaseSessionID = new StringBuilder(String.valueOf(db.getInstanceID()))
					.append(".session.")
					.append(session_id).toString();
			
			ConcreteCollection databaseSession =  mInst.getElement(ConcreteCollection.class, databaseSessionID);
			// A session that already exists is skipped completely, so its system and user links
			// are not revisited.
			if(databaseSession == null) {
				databaseSession = new ConcreteCollection(mInst);
				databaseSession.setInstanceID(databaseSessionID);
				databaseSession.setElementName("DatabaseSession");
			
				for(String columnName: session.getColumnNames()) {
					// Values keep their preferred type from the session rather than being turned
					// into strings.
					Object value = session.getObjectAsPrefferedType(columnName);
					
					if(databaseSession.getCustomAttribute(columnName) == null) {
						if(value != null)
							databaseSession.setCustomAttribute(columnName, value);
					}
				}
				// Caption example: "sales:WS01:sa:sleeping".
				databaseSession.setCaption(new StringBuilder(String.valueOf(dbName)).append(":").append(hostname).append(":").append(login).append(":").append(status).toString());
				databaseSession.setDescription(programName);
				dbSessions.add(databaseSession);
			}
			else
				continue;
			
			if(!doesAssocExist(databaseSession,db,null)) {
				databaseSession.assocSetHostedDependencyAntecedent(db);
			}
			
			String userLogin = session.getObjectAsString("login");
			String clientAddress = session.getObjectAsString("client_net_address");
			// A system-level collection is made only for a client address that IPAddressValidator
			// accepts as an IP address.
			if(clientAddress != null) {
				if(IPAddressValidator.get().isValidAddressIP(clientAddress)) {
					// Keyed by client address, e.g. "SystemDatabaseSession.10.0.0.5", so all
					// sessions from one address share it.
					String dbSystemSessionID = new StringBuilder("SystemDatabaseSession.").append(clientAddress).toString();
					ConcreteCollection dbSystemSession =  mInst.getElement(ConcreteCollection.class, dbSystemSessionID);
					if(dbSystemSession == null) {
						dbSystemSession = new ConcreteCollection(mInst);
						dbSystemSession.setInstanceID(dbSystemSessionID);
						dbSystemSession.setElementName("SystemDatabaseSession");
						dbSystemSession.setCustomAttribute("client_net_address", session.getObjectAsString("client_net_address"));
						dbSystemSession.setCustomAttribute("host_name", session.getObjectAsString("host_name"));
						dbSystemSession.setCaption(clientAddress);
						dbSystemSession.setDescription(programName);
					}
				
					if(!doesAssocExist(databaseSession,dbSystemSession,null)) {
						dbSystemSession.assocSetHostedDependencyAntecedent(databaseSession);
					}
				}
			}
			
			// The user-level collection only needs a non-null address, so it is also built for
			// addresses that failed the IP check.
			if(userLogin != null && clientAddress != null) {
				// With this replacement a local client address becomes e.g.
				// "UserDatabaseSession.localhost:sa".
				clientAddress = clientAddress.replace("<local machine>", "localhost");
				String dbUserSessionID = new StringBuilder("UserDatabaseSession.").append(clientAddress).append(":").append(userLogin).toString();
				ConcreteCollection dbUserSession =  mInst.getElement(ConcreteCollection.class, dbUserSessionID);
				if(dbUserSession == null) {
					dbUserSession = new ConcreteCollection(mInst);
					dbUserSession.setInstanceID(dbUserSessionID);
					dbUserSession.setElementName("UserDatabaseSession");
					dbUserSession.setCustomAttribute("login", session.getObjectAsString("login"));
					dbUserSession.setCustomAttribute("nt_user_name", session.getObjectAsString("nt_user_name"));
					dbUserSession.setCustomAttribute("nt_domain", session.getObjectAsString("nt_domain"));
					dbUserSession.setCustomAttribute("client_net_address", session.getObjectAsString("client_net_address"));
					dbUserSession.setCustomAttribute("host_name", session.getObjectAsString("host_name"));
					dbUserSession.setCaption(new StringBuilder(clientAddress).append(":").append(userLogin).toString());
					dbUserSession.setDescription(programName);
				}
				
				if(!doesAssocExist(databaseSession,dbUserSession,null)) {
					dbUserSession.assocSetHostedDependencyAntecedent(databaseSession);
				}
			}
		}
		return dbSessions;
	}
	
	@Override
	public String getServerNameProperty() {
		// Name of the SERVERPROPERTY that the superclass uses for the server name.
		return "ComputerNamePhysicalNetBIOS";
	}
	
	/**
	 * Reads the failover cluster node list and records each node's failover status on a
	 * ComputerSystem. It then groups compSys and the other nodes into one RedundancySet, with
	 * dbSys added as a member. Nothing is created when the query fails or returns no named node.
	 */
	public void makeClusterInfo(QueryService queryService, ComputerSystem compSys, DatabaseSystem dbSys) {
		ResultTable clusterInfo = helper.makeQuery(queryService, "SELECT * FROM sys.dm_os_cluster_nodes");
		if(clusterInfo == null)
			return;
		
		// A TreeSet keeps the node names sorted, so the set's instance ID does not depend on row
		// order.
		Set<String> clusterNodeIds = new TreeSet<>();
		Set<ComputerSystem> compSysCluster = new HashSet<>();
		compSysCluster.add(compSys);
		
		for(int i = 0; i < clusterInfo.getRowCount(); i++) {
			// Get mssqlfailover data and add them to the computer Node	
			String node_Name = clusterInfo.getObjectAsString(i, "NodeName");
			Long failOverStatus = clusterInfo.getObjectAsLong(i, "status");
			String failOverStatusDescription = clusterInfo.getObjectAsString(i, "status_description");
			Boolean is_current_owner = clusterInfo.getObjectAsBoolean(i,  "is_current_owner");
			
			if(node_Name == null)
				continue;
			
			clusterNodeIds.add(node_Name);
			
			ComputerSystem computerNode;
			// The node that matches the local computer system (compared case-insensitively) reuses
			// compSys; every other name gets a new ComputerSystem that is linked to dbSys as a
			// system component.
			if(node_Name.equalsIgnoreCase(compSys.getName())) 
				computerNode = compSys;
			else {
				computerNode = new ComputerSystem(mInst);
				computerNode.setName(node_Name.trim());
				// A node's instance ID is "MSSQL" plus its trimmed name, passed through fixString.
				computerNode.setInstanceID(fixString(new StringBuilder("MSSQL").append(computerNode.getName()).toString()));
				computerNode.assocAddSystemComponentPartComponent(dbSys);
				compSysCluster.add(computerNode);
			}
			
			// The failover status, its description and the current-owner flag are stored even when
			// null.
			computerNode.setCustomAttribute("mssqlFailOverStatus", failOverStatus);
			computerNode.setCustomAttribute("mssqlFailOverStatusDescription", failOverStatusDescription);
			computerNode.setCustomAttribute("mssqlFailOverCurrentOwner", is_current_owner);
		}
		
		// Example: nodes "NODEB" and "NODEA" give "MSSQLFailOverCluster.NODEA.NODEB"; with no
		// named node the ID stays null and the method returns.
		String rSetInstanceID = clusterNodeIds.isEmpty() ? null : "MSSQLFailOverCluster";		
		if(clusterNodeIds != null) {
			for(String s: clusterNodeIds) {
				rSetInstanceID = new StringBuilder(rSetInstanceID).append(".").append(s).toString();
			}
		}
		
		if(rSetInstanceID == null)
			return;
		
		// A new RedundancySet is created each time; it is not looked up by instance ID first.
		RedundancySet rSet = new RedundancySet(mInst);
		rSet.setElementName("MSQLFailOverCluster");
		rSet.setInstanceID(rSetInstanceID);
		for(ComputerSystem compNode: compSysCluster)
			rSet.assocAddConcreteComponentPartComponent(compNode);
		
		rSet.assocAddMemberOfCollectionMember(dbSys);
	}
	
	@Override
	public List<CommonDatabase> makeCommonDatabases(QueryService mssqlQScanner) throws SQLException, UnknownHostException {
		ResultTable commonDatabaseRT = helper.makeQuery(mssqlQScanner, "SELECT * FROM sys.databases");
		
		if(commonDatabaseRT == null) {
			log.debug("SELECT * FROM sys.databases returned null. No databases in cache.");
			return null;
		}
		
		List<CommonDatabase> databases = new ArrayList<CommonDatabase>();
		
		// Pairs each database name with the physical path of its file_id 1; that path is the
		// preferred basis of the database's instance ID.
		ResultTable commonDatabaseDbFile = helper.makeQuery(mssqlQScanner, "SELECT sys.databases.name, sys.master_files.physical_name FROM sys.master_files "
				+ "LEFT OUTER JOIN sys.databases ON sys.databases.database_id=sys.master_files.database_id WHERE sys.master_files.file_id=1");
		
		// Size per database is the sum of sys.master_files.size, which counts 8 KB pages; it is
		// used only when sp_spaceused gives no database_size.
		ResultTable commonDatabaseDbSize = helper.makeQuery(mssqlQScanner, "SELECT database_id, SUM(size) AS [Total disk space] " + 
				"FROM sys.master_files" + " GROUP BY sys.master_files.database_id ORDER BY sys.master_files.database_id");
		
		// Newest full backup ('D') and newest differential ('Q') per database name, both read from
		// msdb backup history.
		ResultTable commonDbBackupsFull = helper.makeQuery(mssqlQScanner, "SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'D' GROUP BY database_name");
		ResultTable commonDbBackupsDiff = helper.makeQuery(mssqlQScanner, "SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'Q' GROUP BY database_name");
		ResultTable masterSystemTables = helper.makeQuery(mssqlQScanner, "SELECT * FROM master.sys.tables");
		ResultTable msdbSystemTables = helper.makeQuery(mssqlQScanner, "SELECT * FROM msdb.sys.tables");
		ResultTable modelSystemTables = helper.makeQuery(mssqlQScanner, "SELECT * FROM model.sys.tables");
		// Requests with a non-zero blocking_session_id, i.e. requests that are currently blocked.
		ResultTable dmExecRequestsRows = helper.makeQuery(mssqlQScanner, "SELECT * FROM sys.dm_exec_requests where blocking_session_id <> 0");
		ResultTable transactionLocksRows = helper.makeQuery(mssqlQScanner,"SELECT TOP 100000 MIN(transaction_begin_time) AS oldest_lock_time,L.resource_database_id, L.resource_type, case when resource_type = 'database' then db_name(L.resource_database_id) when resource_type = 'object' then object_name(L.resource_associated_entity_id, L.resource_database_id) else 'n/a' end [LockedObjectName], ES.host_name AS HostName FROM sys.dm_tran_locks L JOIN sys.dm_exec_sessions ES ON ES.session_id = L.request_session_id JOIN sys.dm_tran_session_transactions TST ON ES.session_id = TST.session_id JOIN sys.dm_tran_active_transactions AT ON TST.transaction_id = AT.transaction_id JOIN sys.dm_exec_connections CN ON CN.session_id = ES.session_id CROSS APPLY sys.dm_exec_sql_text(CN.most_recent_sql_handle) AS ST GROUP BY L.resource_database_id, L.resource_type, ES.host_name, L.resource_associated_entity_id ORDER BY oldest_lock_time ASC");
		// Reads the default trace for distinct logins, hosts and databases with a start time in
		// the last 30 days; a null result leaves session building to the live-session fallback.
		ResultTable dbAccessNonMSShippedTables = helper.makeQuery(mssqlQScanner, 
										"DECLARE @Path VARCHAR(250) " +
										"SELECT @Path = [path] FROM sys.traces " +
										"WHERE is_default = 1 " +
										"AND [status] = 1; " +
										"SELECT DISTINCT LoginName, CAST([LoginSid] AS VARBINARY(1024)) AS [LoginSID], ApplicationName, HostName, NTUserName, NTDomainName, DatabaseID, DatabaseName " +
										"FROM sys.fn_trace_gettable(@Path, DEFAULT) " +
										"WHERE " +
										"StartTime > CONVERT(VARCHAR, DATEADD(day, -30, GETDATE()), 112) AND StartTime < CONVERT(VARCHAR, GETDATE()) AND HostName IS NOT NULL;");
		
		// Live sessions keyed by session ID; used only for databases that get no session from the
		// trace.
		Map<String, SQLSession> sessions = SQLSession.createSessions(helper,mssqlQScanner);
		
		for(Entry<String,SQLSession> entry: sessions.entrySet()) {
			SQLSession session = entry.getValue();
		}
		
		int rows = commonDatabaseRT.getRowCount();
		// File-based instance IDs already handed out in this call, so that two databases sharing a
		// file path still get distinct IDs.
		Set<String> usedDBInstanceIDs = new HashSet<>();
		for (int i = 0; i < rows; i++) {
			ResultTableRow row = commonDatabaseRT.getRow(i);
			//Useful for joining on other tables.
			Long row_database_id = commonDatabaseRT.getObjectAsLong(i,"database_id");
			
			String searchName =  null;
			// Column 0 of the row is the database name; the untrimmed value is kept in rawName for
			// exact matching and for USE statements.
			String row_dbName = row.getObjectAsString(0,false);
			String rawName = row_dbName;
			if(row_dbName != null) {
				row_dbName = row_dbName.trim();
				if(row_dbName.isEmpty())
					row_dbName = null;
			}
			
			// The file lookup compares the untrimmed name exactly and takes the first match.
			for (int j = 0; commonDatabaseDbFile != null && j < commonDatabaseDbFile.getRowCount(); j++) {
				if (rawName != null && rawName.equals(commonDatabaseDbFile.getRow(j).getObjectAsString(0,false))) {
					// Example: instance "srv\SQL1" and path "C:\Data\sales.mdf" give
					// fixString("srv\SQL1.C:\Data\sales.mdf.CommonDatabase").
					searchName = fixString(new StringBuilder(String.valueOf(mssqlQScanner.getInstanceId())).append(".").append(commonDatabaseDbFile.getRow(j).getObjectAsString(1)).append(".CommonDatabase").toString());
					break;
				}
			}
			
			if(searchName != null) {
				// A second database on the same file path gets ".dbName.<name>" appended, which
				// keeps every ID unique within this call.
				if(usedDBInstanceIDs.contains(searchName)) {
					LoggerFactory.getLogger(getClass()).warn("Two databases are referring the same DB file: " + searchName);
					searchName = new StringBuilder(searchName).append(".dbName.").append(rawName).toString();
				}
				usedDBInstanceIDs.add(searchName);
			}
			
			// Without a matching file, the name-based ID "<instance>.<name>.CommonDatabase" is
			// used; a database whose trimmed name is empty cannot get an ID and is skipped.
			if (searchName == null) {
				if(row_dbName == null) {
					log.error("Failed to generate instanceID for database without name");
					continue;
				}
				searchName = fixString(new StringBuilder(String.valueOf(mssqlQScanner.getInstanceId())).append(".").append(rawName).append(".CommonDatabase").toString());
			}
			
			CommonDatabase commonDb = new CommonDatabase(mInst);
			commonDb.setInstanceID(searchName);
			commonDb.setElementName("MSSQL Database");
			databases.add(commonDb);
			
			String isEncryptedByServer = commonDatabaseRT.getObjectAsString(i,"is_master_key_encrypted_by_server");
			if(isEncryptedByServer != null)
				commonDb.setCustomAttribute("isMasterKeyEncryptedByServer", Boolean.parseBoolean(isEncryptedByServer));
			
			String recovery = commonDatabaseRT.getObjectAsString(i, "recovery_model_desc");
			if(recovery != null && !recovery.trim().isEmpty())
				commonDb.setCustomAttribute("recoveryModel", recovery.trim());
				
			Boolean auto_shrink = commonDatabaseRT.getObjectAsBoolean(i, "is_auto_shrink_on");
			if(auto_shrink != null)
				commonDb.setCustomAttribute("is_auto_shrink_on", auto_shrink);
			
			Boolean auto_close = commonDatabaseRT.getObjectAsBoolean(i, "is_auto_close_on");
			if(auto_close != null)
				commonDb.setCustomAttribute("is_auto_close_on", auto_close);
			
			Long compatibility_level = commonDatabaseRT.getObjectAsLong(i, "compatibility_level");
			if(compatibility_level != null)
				commonDb.setCustomAttribute("compatibility_level", compatibility_level);
			
			if(row_dbName != null)
				commonDb.setName(row_dbName);
			
			String query;
			
			try {
				// Placeholder substitution of the raw name into USE [...] switches the connection
				// to this database before reading its master keys.
				query = SQLQueries.prepare("USE [%DATABASENAME%]; " + "SELECT TOP 10000 * FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##' OR name = '##MS_ServiceMasterKey##'", "%DATABASENAME%",rawName);
				ResultTable keyData;
				keyData = mssqlQScanner.query(query);
				// Keys are looked up or created by toKeys and then made members of the database
				// collection, each only once.
				Set<ConcreteCollection> keys = this.toKeys(mssqlQScanner.getInstanceId(), keyData);
				for (ConcreteCollection key : keys) {
					if(!doesAssocExist(key,commonDb,null))
						key.assocAddMemberOfCollectionMember(commonDb);
				}
			} catch (Exception e) {
				// A failure here only skips the keys; the database element is still built.
				log.warn("Non fatal: " + e);	
			}
			
			if (dmExecRequestsRows != null) {
				// count is the number of blocked requests in this database; oldestBlocked is their
				// earliest start time.
				int count = 0;
				Long oldestBlocked = null;
				for (int index = 0; index < dmExecRequestsRows.getRowCount(); index++) {
					Long startTime = dmExecRequestsRows.getObjectAsTimeStamp(index,"start_time");
					Long resourceDatabaseID = dmExecRequestsRows.getObjectAsLong(index, "database_id");
					
					if(startTime == null || resourceDatabaseID == null)
						continue;
					// row_database_id is the database_id of the current sys.databases row.
					if (row_database_id.equals(resourceDatabaseID)) {
						if(oldestBlocked == null || oldestBlocked > startTime) {
							oldestBlocked = startTime;
						}
						count += 1;
					}
				}
				
				// -1 stands for "no blocked request" in oldestBlockedSession.
				if(oldestBlocked == null) 
					oldestBlocked = (long) -1;
				
				commonDb.setCustomAttribute("numBlockedSessions", count);
				commonDb.setCustomAttribute("oldestBlockedSession", oldestBlocked);	
			}
			
			if (transactionLocksRows != null) {
				Long oldestLock = null;
				// Distinct client hosts holding transaction locks in this database.
				Set<String> hosts = new HashSet<>();
				
				for (int index = 0; index < transactionLocksRows.getRowCount(); index++) {
					Long resourceDatabaseID = transactionLocksRows.getObjectAsLong(index, "resource_database_id");
					
					if(resourceDatabaseID == null)
						continue;
					
					// Only rows of the current database contribute; the lock query already groups
					// rows and returns them oldest first.
					if (resourceDatabaseID.equals(row_database_id)) {
						String resourceType = transactionLocksRows.getObjectAsString(index, "resource_type");
						String objectName = transactionLocksRows.getObjectAsString(index, "LockedObjectName");
						Long lockTime = transactionLocksRows.getObjectAsLong(index, "oldest_lock_time");
						
						if(lockTime != null) {
							if(oldestLock == null || oldestLock > lockTime) {
								oldestLock = lockTime;
							}
						}
						
						String host = transactionLocksRows.getObjectAsString(index, "HostName");
						if (resourceType != null && objectName != null) {
							// has_transaction_locks is set only by a lock whose resource_type is
							// "DATABASE" and whose object name is non-null; it is never set to
							// false.
							if(resourceType.equals("DATABASE")) {
								commonDb.setCustomAttribute("has_transaction_locks", true);
							}
						}
						
						if(host != null) {
							hosts.add(host);
						}
					}
					
					// These two attributes are rewritten on every row, so after the loop they hold
					// the earliest lock time and all hosts collected.
					if (oldestLock != null)
						commonDb.setCustomAttribute("transaction_locks_first_timestamp", oldestLock);
					
					if(!hosts.isEmpty())
						commonDb.setCustomAttribute("transaction_locks_hosts", new ArrayList<String>(hosts));	
				}
			}
			
			// Column 1 of the sys.databases row is cast to Integer and stored as database_id;
			// later steps compare against and cast this value.
			commonDb.setCustomAttribute("database_id", (Integer) commonDatabaseRT.getRow(i).getObject(1));
			
			try {
				// Counts the tables through information_schema in the database named by the
				// trimmed name; a failure only leaves number_of_tables unset.
				ResultTable tables = mssqlQScanner.query(SQLQueries.prepare("USE [%DATABASENAME%]; " + "SELECT COUNT(table_name) FROM information_schema.tables", "%DATABASENAME%",commonDb.getName()));
				if(tables!= null)
					commonDb.setCustomAttribute("number_of_tables", (Integer) tables.getRow(0).getObject(0));
			}catch (Exception e) {
				log.warn("Non fatal: " + e);	
			}
			
			// Remaining sys.databases values are read by column position, so these indexes depend
			// on the server's column order.
			commonDb.setCustomAttribute("creation_date", helper.parseTime(row.getObjectAsString(4)));
			
			if (row.getObjectCount() > 54) {
				// is_encrypted is not always present, depending on the column count
				commonDb.setCustomAttribute("is_encrypted", row.getObject(54));
			}

			
			// Database space usage
			try {
				if (row_dbName != null) {
				    // sp_spaceused returns more than one result set, which is why queryMultiple is
				    // used.
				    String builtQuery = SQLQueries.prepare("USE [%DATABASENAME%]; " + "exec sp_spaceused", "%DATABASENAME%",rawName);
				    List<ResultTable> tables = mssqlQScanner.queryMultiple(builtQuery);
				    if(tables != null) {
				    	for(ResultTable resultTable: tables) {
			    			// For each column only the value from the last row is kept, and only
			    			// the listed columns are read.
			    			for(String columnName: resultTable.getColumnNames()) {
			    				Object value = null;				    				
			    				for (int j = 0; j < resultTable.getRowCount(); j++) {					
			    					if(columnName.equals("database_name"))
			    						value = resultTable.getObjectAsString(j, columnName);
			    					else if(columnName.equals("unallocated space")) {
			    						// Size columns arrive as text with a unit suffix and are
			    						// converted by SQLUtil.stringWithSuffixToLong.
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));	
			    					}
			    					else if(columnName.equals("database_size")) {
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));
			    					}
			    					else if(columnName.equals("data")) {
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));
			    					}
			    					else if(columnName.equals("reserved")) {
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));
			    					}
			    					else if(columnName.equals("index_size")) {
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));
			    					}
			    					else if(columnName.equals("unused")) {
			    						value = SQLUtil.stringWithSuffixToLong(resultTable.getObjectAsString(j, columnName));
			    					}
			    				}
			    				// Spaces become underscores, e.g. "unallocated space" is stored as
			    				// unallocated_space; a database_size set here stops the page-based
			    				// fallback further down.
			    				if(value != null)
			    					commonDb.setCustomAttribute(columnName.replace(' ', '_'), value);
			    			}
					    }
				    }	
				}
			}catch (Exception e) {
				log.warn("Non fatal: " + e);	
			}
			
			try {
				// Counts indexes by type_desc in the database named by row column 0.
				ResultTable indexInfo = mssqlQScanner.query(SQLQueries.prepare("USE [%DATABASENAME%]; " + "SELECT type_desc, COUNT(*) as row_count FROM sys.indexes GROUP BY type_desc",
						"%DATABASENAME%", row.getObject(0)));
				
				if(indexInfo != null) {
					int numIndexes = 0;
					for (int j = 0; j < indexInfo.getRowCount(); j++) {
						String indexType = indexInfo.getObjectAsString(j,"type_desc");
						Long indexCount = indexInfo.getObjectAsLong(j, "row_count");
						
						if(indexType == null || indexCount == null)
							continue;

						// Every type adds to the total, including types without a separate
						// attribute; the long count is narrowed into the int total by the compound
						// assignment.
						numIndexes += indexCount;
						
						if (indexType.equalsIgnoreCase("CLUSTERED"))
							commonDb.setCustomAttribute("number_of_clustered_index", indexCount.intValue());
						else if (indexType.equalsIgnoreCase("HEAP"))
							commonDb.setCustomAttribute("number_of_heap_index", indexCount.intValue());
						else if (indexType.equalsIgnoreCase("NONCLUSTERED"))
							commonDb.setCustomAttribute("number_of_nonclustered_index", indexCount.intValue());
						else if (indexType.equalsIgnoreCase("XML"))
							commonDb.setCustomAttribute("number_of_xml_index", indexCount.intValue());
					}
					commonDb.setCustomAttribute("number_of_indexes", numIndexes);	
				}
			}catch (Exception e) {
				log.warn("Non fatal: " + e);	
			}
			commonDb.setCustomAttribute("state", row.getObjectAsString(13).trim());
			commonDb.setCustomAttribute("read_only", row.getObjectAsString(9));
			commonDb.setCustomAttribute("is_distributor", row.getObjectAsString(46));
			commonDb.setCustomAttribute("is_published", row.getObjectAsString(43));
			
			// Lists the user-created statistics; the number of rows is stored only when it is
			// greater than zero.
			String builtQuery = SQLQueries.prepare("USE [%DATABASENAME%]; " + "SELECT st.name AS TableName, ss.name AS StatisticName FROM sys.stats ss JOIN sys.tables st ON ss.object_id=st.object_id WHERE ss.user_created = 1 ORDER BY st.name, ss.name;", "%DATABASENAME%",rawName);
			ResultTable tables = helper.makeQuery(mssqlQScanner, builtQuery);
			if(tables != null) {
				int numRows = tables.getRowCount();
				if (numRows > 0) {
					commonDb.setCustomAttribute("user_created_stats", numRows);
				}
			}
			
			try {
				// Extended properties of the current database, read only when a probe-attribute
				// handler is present.
				String sysExtPropQuery = SQLQueries.prepare("USE [%DATABASENAME%]; SELECT name, value FROM sys.extended_properties", "%DATABASENAME%", rawName);
				ResultTable sysExtPropRT = helper.makeQuery(mssqlQScanner, sysExtPropQuery);
				if(paHandler != null && sysExtPropRT != null) {
					Map<String, Object> extendedProperties = new LinkedHashMap<>();
					for(int j = 0; j < sysExtPropRT.getRowCount(); j++) {
						String sysXPName = sysExtPropRT.getObjectAsString(j, "name");
						
						if(sysXPName == null)
							continue;
						
						Object value = sysExtPropRT.getObject(j, "value");
						if(value == null)												
							continue;
						
						// Each property is recorded and also reported as an available attribute
						// under "Extended Properties", so users can pick it for later reads.
						extendedProperties.put(sysXPName,value);
						paHandler.reportAvailableAttribute(ProbeAttributeTarget.DATABASE, sysXPName, new MSSQLAttributeReader(value), "Extended Properties");
					}
				

					// For each configured DATABASE attribute, its value is looked up by name,
					// converted to the configured type and stored under the configured custom
					// name.
					for(ProbeAttribute pa: paHandler.getProbeAttributesToRead(ProbeAttributeTarget.DATABASE)) {
						Object value = extendedProperties.get(pa.getAttributeName());
						AttributeType targetType = pa.getAttributeType();							
						Object managedValue = new MSSQLAttributeReader(value).readAttribute(targetType);
						
						String customAttributeName = pa.getCustomAttributeName().strip();
						// An entry whose custom name is blank after stripping is not stored.
						if(customAttributeName.isBlank())
							continue;
					
						// setCustom skips null and blank values, so a configured attribute absent
						// from this database leaves nothing behind.
						this.setCustom(commonDb, customAttributeName, managedValue);
					}
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).debug("Failed to report Extended Properties attributes",e);
			}
			
			
			if(commonDbBackupsFull != null){
				// Backup rows are matched by database name without regard to letter case.
				String dbName = commonDb.getName().toLowerCase();
				// Defaults to false whenever the full-backup query ran, and the first matching row
				// overrides it.
				commonDb.setCustomAttribute("has_backup", false);
				long lastBackupTime = 0;
				for (int j = 0; j < commonDbBackupsFull.getRowCount(); j++) {
					String name = null;
					if(commonDbBackupsFull.getRow(j).getObject(0) instanceof String)
						name = ((String) commonDbBackupsFull.getRow(j).getObject(0)).toLowerCase();
					if (Objects.equals(name,dbName)) {
						// Column 1 is the newest full backup time, parsed by helper.parseTime.
						long backupTime = helper.parseTime(commonDbBackupsFull.getRow(j).getObjectAsString(1));
						commonDb.setCustomAttribute("has_backup", true);
						commonDb.setCustomAttribute("last_backup", backupTime);
						commonDb.setCustomAttribute("backup_type", "FULL");
						break;
					}
				}
			}
			
			// Runs after the full-backup block and keeps the has_backup it set. A matching row of
			// type 'Q' sets has_backup true and is reported with backup_type PARTIAL and a
			// last_diff_backup time.
			if(commonDbBackupsDiff != null){
				String dbName = commonDb.getName().toLowerCase();
				if(commonDb.getCustomAttribute("has_backup") == null)
					commonDb.setCustomAttribute("has_backup", false);
				long lastBackupTime = 0;
				for (int j = 0; j < commonDbBackupsDiff.getRowCount(); j++) {
					String name = null;
					if(commonDbBackupsDiff.getRow(j).getObject(0) instanceof String)
						name = ((String) commonDbBackupsDiff.getRow(j).getObject(0)).toLowerCase();
					if (Objects.equals(name,dbName)) {
						long backupTime = helper.parseTime(commonDbBackupsDiff.getRow(j).getObjectAsString(1));
						commonDb.setCustomAttribute("has_backup", true);
						commonDb.setCustomAttribute("last_diff_backup", backupTime);
						commonDb.setCustomAttribute("backup_type", "PARTIAL");
			
						break;
					}
				}
			}
			
			// Fallback size: pages times 8 * 1024, e.g. 1280 pages give 10,485,760 bytes.
			if (commonDb.getCustomAttribute("database_size") == null && commonDatabaseDbSize != null) {
				for (int j = 0; j < commonDatabaseDbSize.getRowCount(); j++) {
					// database_id from the size query is compared with the stored Integer via
					// equals, so a match also needs the same boxed type.
					if (commonDatabaseDbSize.getRow(j).getObject(0).equals(commonDb.getCustomAttribute("database_id"))) {
						commonDb.setCustomAttribute("database_size",
							Double.parseDouble(commonDatabaseDbSize.getRow(j).getObjectAsString(1)) * 8 * 1024);
						commonDb.setSizeUnits(3);
					}
				}
			}
			
			commonDb.setCustomAttribute("type", "Microsoft SQL Server");
			
			// Database IDs 1 through 4 are flagged as system databases.
			if(((Integer)commonDb.getCustomAttribute("database_id")) <= 4)
				commonDb.setCustomAttribute("is_system_database", true);
			else
				commonDb.setCustomAttribute("is_system_database", false);
			
			// Only master, msdb and model have a list of user tables read for them; the comparison
			// is case-sensitive on the trimmed name.
			ResultTable sysTable = null;
			if(row_dbName.equals("master"))
				sysTable = masterSystemTables;
			else if(row_dbName.equals("msdb"))
				sysTable = msdbSystemTables;
			else if(row_dbName.equals("model"))
				sysTable = modelSystemTables;
			
			if(sysTable != null) {
				List<String> nonMSShippedTables = new ArrayList<>();
				for(int j = 0; j < sysTable.getRowCount(); j++) {
					String sysTableName = sysTable.getObjectAsString(j,"name");
					Boolean sysTableIsMSShipped = sysTable.getObjectAsBoolean(j, "is_ms_shipped");
					// Rows missing a name or the is_ms_shipped flag are ignored.
					if(sysTableName != null && sysTableIsMSShipped != null) {
						if(!sysTableIsMSShipped)
							nonMSShippedTables.add(sysTableName);
					}
				}
				
				// Tables not shipped by Microsoft are stored only when there is at least one.
				if(!nonMSShippedTables.isEmpty())
					commonDb.setCustomAttribute("non_ms_shipped_tables", nonMSShippedTables);			
			}
			
			// Trace-based sessions are tried first; the live-session list is used only when the
			// trace yields no new session for this database.
			Set<ConcreteCollection> sessions2 = createDatabaseSessionsFromTrace(commonDb, mssqlQScanner, dbAccessNonMSShippedTables);
			if(sessions2 == null || sessions2.isEmpty())
				createDatabaseSessions(commonDb, mssqlQScanner, sessions);
		}
		return databases;
	}
	
	@Override
	public Set<DatabaseService> makeDatabaseServices(QueryService mssqlQScanner) throws SQLException {
		Set<DatabaseService> databaseServices = new HashSet<>();
		String builtQuery = "select @@servername";
		ResultTable serverNameTable = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "select @@servicename";
		ResultTable serviceNameTable = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY('ProcessID')";
		ResultTable processIDTable = helper.makeQuery(mssqlQScanner, builtQuery);
		
		if (serverNameTable == null || serverNameTable.getRowCount() < 1 || serviceNameTable == null || serviceNameTable.getRowCount() < 1 || processIDTable == null || processIDTable.getRowCount() < 1) {
			return databaseServices;
		}
		
		String serverName = serverNameTable.getObjectAsString(0, 0);
		String serviceName = serviceNameTable.getObjectAsString(0, 0);
		String processID = processIDTable.getObjectAsString(0, 0);
		
		if(serverName == null || processID == null || serviceName == null)
			return databaseServices;
		// sanitized
		serverName = serverName.trim().toLowerCase();
		processID = processID.trim().toLowerCase();
		serviceName = serviceName.trim().toLowerCase();
		// Keeps the text before the first dot, so "db01.corp.local" becomes "db01"; a name that
		// starts with a dot is kept whole.
		int lastIndexOfDot = serverName.indexOf(".");
		if (lastIndexOfDot > 0) {
			serverName = serverName.substring(0, lastIndexOfDot);
		}
		
		// Example: "db01", "mssqlserver" and process 4120 give
		// "sqlservice.hs.db01.sn.mssqlserver.pid.4120".
		String databaseServiceInstanceID = "sqlservice.hs." + serverName + ".sn." + serviceName + ".pid." + processID;
		DatabaseService databaseService = mInst.getElement(DatabaseService.class, databaseServiceInstanceID);
		if (databaseService == null) {
			databaseService = new DatabaseService(mInst);
			databaseService.setInstanceID(databaseServiceInstanceID);
			databaseService.setElementName("MSSQLService");
			databaseService.setCustomAttribute("hostName", serverName);
			databaseService.setCustomAttribute("processId", processID);
			databaseService.setCustomAttribute("serviceName", serviceName);
			databaseServices.add(databaseService);
		}
		return databaseServices;
	}
	
	/**
	 * Reads one SERVERPROPERTY value as trimmed text; returns null when the query fails or the
	 * value is null.
	 */
	private String readServerProperty(QueryService queryService, String property) {
		String query = new StringBuilder("SELECT SERVERPROPERTY('")
				.append(property)
				.append("')")
				.toString();
		ResultTable resultTable = helper.makeQuery(queryService,query);
		String value = resultTable != null ? resultTable.getObjectAsString(0, 0) : null;
		if(value != null)
			value = value.trim();
		
		return value;
	}
	
	@Override
	public DatabaseSystem makeDatabaseSystem(QueryService mssqlQScanner) throws SQLException, UnknownHostException {
		String builtQuery = "SELECT * FROM sys.servers";
		ResultTable serverRT = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY('productversion') AS product_version";
		ResultTable version = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY('Edition')";
		ResultTable edition = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY ('InstanceName')";
		ResultTable instanceName = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY('ProcessID')";
		ResultTable processID = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT SERVERPROPERTY('IsClustered')";
		ResultTable isClustered = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT * FROM sys.server_principals";
		ResultTable roles = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT * FROM sys.configurations WHERE name like '%max server memory%' ORDER BY name OPTION (RECOMPILE)";
		ResultTable systemMemory = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT * FROM sys.syslanguages";
		ResultTable syslang = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT @@version";
		ResultTable osVersion = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT sqlserver_start_time FROM sys.dm_os_sys_info";
		ResultTable sqlserverStartTimeRT = helper.makeQuery(mssqlQScanner, builtQuery);
		
		builtQuery = "SELECT crdate FROM sysdatabases WHERE name='tempdb'";
		ResultTable unixStartTime = helper.makeQuery(mssqlQScanner, builtQuery);
		ResultTable masterKeyData = mssqlQScanner.query(SQLQueries.prepare("USE [%DATABASENAME%]; " + "SELECT TOP 10000 * FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##' OR name = '##MS_ServiceMasterKey##'", 
				"%DATABASENAME%", "master"));
		
		builtQuery = "EXEC xp_enumerrorlogs";
		ResultTable errLogsRT = helper.makeQuery(mssqlQScanner, builtQuery);
		
		builtQuery = "SELECT createdate FROM sys.syslogins WHERE sid = 0x010100000000000512000000";
		ResultTable timeInfo = helper.makeQuery(mssqlQScanner, builtQuery);
		
		if (timeInfo != null && timeInfo.getRowCount() >= 1) {
			Object timeInfoFirst = timeInfo.getRow(0).getObject(0);
			if (timeInfoFirst instanceof Timestamp) {
				Timestamp timeInfoTimestamp = (Timestamp) timeInfoFirst;
				timeInfoFirst = timeInfoTimestamp.getTime() + "";
			} else if (timeInfoFirst != null) {
				timeInfoFirst = timeInfoFirst.toString();
			}
			
		}
		builtQuery = "SELECT MIN(crdate) FROM sys.sysdatabases WHERE dbid > 4";
		ResultTable recentStartTime = helper.makeQuery(mssqlQScanner, builtQuery);
				
		if (recentStartTime != null && recentStartTime.getRowCount() >= 1) {
			Object recentStartTimeFirst = recentStartTime.getRow(0).getObject(0);
			if (recentStartTimeFirst instanceof Timestamp) {
				Timestamp recentStartTimeTimestamp = (Timestamp) recentStartTimeFirst;
				recentStartTimeFirst = recentStartTimeTimestamp.getTime() + "";
			} else if (recentStartTimeFirst != null) {
				recentStartTimeFirst = recentStartTimeFirst.toString();
			}
		}
		
		if (serverRT == null || serverRT.getRowCount() == 0) {
			this.log.debug("SELECT * FROM sys.servers returned null, or no Servers in cache.");
			return null;
		}
		
		// The array is as long as sys.servers, but only element 0 is built; the other rows only
		// provide linked-server names.
		DatabaseSystem[] systems = new DatabaseSystem[serverRT.getRowCount()];
		systems[0] = new DatabaseSystem(mInst);
		// Column 1 of the first sys.servers row is the server name, which later becomes part of
		// the instance ID.
		systems[0].setName(serverRT.getRow(0).getObjectAsString(1));
		
		if (instanceName != null) {
			String tempInstanceName = instanceName.getObjectAsString(0, 0);
			if (tempInstanceName != null) {
				systems[0].setCustomAttribute("instanceName", tempInstanceName);
			}
		}
		if (processID != null) {
			Object tempProcessId = processID.getObject(0, 0);
			// The process ID is stored only when the driver returns a number.
			if (tempProcessId instanceof Number) {
				systems[0].setCustomAttribute("processId", ((Number)tempProcessId).longValue());
			}
		}
		
		// Master keys read from the master database become members of the system collection, each
		// only once.
		for (ConcreteCollection key : this.toKeys(mssqlQScanner.getInstanceId(), masterKeyData)) {
			if(!doesAssocExist(key, systems[0],null))
				key.assocAddMemberOfCollectionMember(systems[0]);
		}
		
		// populate the database system
		if (version != null)
			systems[0].setCustomAttribute("version_number", version.getRow(0).getObjectAsString(0).trim());
		
		if (edition != null) {
			systems[0].setCustomAttribute("edition", edition.getRow(0).getObjectAsString(0).trim());
		}
		
		systems[0].setCustomAttribute("type", "Microsoft SQL Server");
		systems[0].setProperty("elementLabel", "MicrosoftSQLDbSys");
		// last_modified is read only when the sys.servers row has more than 24 columns.
		if (serverRT.getRow(0).getObjectCount() > 24)
			systems[0].setCustomAttribute("last_modified", helper.parseTime(serverRT.getRow(0).getObjectAsString(24)));
		
		systems[0].setCustomAttribute("connect_timeout", serverRT.getRow(0).getObjectAsString(8));
		ResultTable sysprocesses = helper.makeQuery(mssqlQScanner, "SELECT * FROM sys.sysprocesses");
		if (sysprocesses != null) {
			// Defaults to false once the process list is readable and becomes true at the first
			// program name that contains "sqlagent" in any letter case.
			systems[0].setCustomAttribute("sqlAgentRunning", false);
			for (int i = 0; i < sysprocesses.getRowCount(); i++) {
				String programName = sysprocesses.getObjectAsString(i, "program_name");
				if (programName != null && programName.toLowerCase().contains("sqlagent")) {
					systems[0].setCustomAttribute("sqlAgentRunning", true);
					break;
				}
			}
		}
		
		String collation = readServerProperty(mssqlQScanner, "Collation");
		if(collation != null) {
			systems[0].setCustomAttribute("collation", collation);
		}
		
		String ishadr = readServerProperty(mssqlQScanner, "IsHadrEnabled");
		if(ishadr != null) {
			try {
				// Only 1 and 0 set isHadrEnabled; other numbers set nothing, and text that does
				// not parse is ignored.
				switch(Integer.valueOf(Integer.parseInt(ishadr))) {
					case 1:
						systems[0].setCustomAttribute("isHadrEnabled", true);
						break;
					case 0:
						systems[0].setCustomAttribute("isHadrEnabled", false);
						break;
				}	
			} catch(Exception e) {}
		}
		
		String hadrManagerStatus = readServerProperty(mssqlQScanner, "HadrManagerStatus");
		if(hadrManagerStatus != null) {
			try {
				// Status codes 0, 1 and 2 are turned into readable text; any other value leaves
				// the attribute unset.
				switch(Integer.valueOf(Integer.parseInt(hadrManagerStatus))) {
				case 0:
					systems[0].setCustomAttribute("hadrManagerStatus", "Not started, pending communication");
					break;
				case 1:
					systems[0].setCustomAttribute("hadrManagerStatus", "Started and running");
					break;
				case 2:
					systems[0].setCustomAttribute("hadrManagerStatus", "Not started and failed");
					break;
				}
			} catch(Exception e) {}
		}
		
		String instanceDefaultDataPath = readServerProperty(mssqlQScanner, "InstanceDefaultDataPath");
		if(instanceDefaultDataPath != null) {
			systems[0].setCustomAttribute("instanceDefaultDataPath", instanceDefaultDataPath);
		}
		
		String instanceDefaultLogPath = readServerProperty(mssqlQScanner, "InstanceDefaultLogPath");
		if(instanceDefaultLogPath != null) {
			systems[0].setCustomAttribute("instanceDefaultLogPath", instanceDefaultLogPath);
		}
		
		String isIntegratedSecurityOnly = readServerProperty(mssqlQScanner, "IsIntegratedSecurityOnly");
		if(isIntegratedSecurityOnly != null) {
			try {
				// 0 means mixed authentication and 1 means Windows-only, as the stored texts
				// state.
				switch(Integer.valueOf(Integer.parseInt(isIntegratedSecurityOnly))) {
				case 0:
					systems[0].setCustomAttribute("isIntegratedSecurityOnly", "SQL Server & Windows Authentication");
					break;
				case 1:
					systems[0].setCustomAttribute("isIntegratedSecurityOnly",  "Windows Authentication");
					break;
				}
			} catch(Exception e) {}			
		}
		
		systems[0].setCustomAttribute("query_timeout", serverRT.getRow(0).getObjectAsString(9));
		ResultTable configs = helper.makeQuery(mssqlQScanner, "SELECT * FROM sys.configurations");
		if (configs != null) {
			for (int i = 0; i < configs.getRowCount(); i++) {
				String configNum = configs.getObjectAsString(i, "configuration_id");
				String name = configs.getObjectAsString(i, "name");
				Object value = configs.getObject(i, "value");
				if (configNum != null && name != null && value != null) {
					// Every configuration with an ID, name and value is stored as sysConfig<id>,
					// e.g. sysConfig1544.
					systems[0].setCustomAttribute("sysConfig" + configNum, value);
					// priority_boost is set only from a numeric value of 1 or 0.
					if (name.toLowerCase().contains("priority boost")) {
						if (value instanceof Number) {
							if (((Number)value).longValue() == 1) {
								systems[0].setCustomAttribute("priority_boost", true);
							} else if (((Number) value).longValue() == 0) {
								systems[0].setCustomAttribute("priority_boost", false);
							}
						}
					}
				}
			}
		}
		ResultTable resourceGovernor = helper.makeQuery(mssqlQScanner, "SELECT * FROM sys.resource_governor_configuration");
		if (resourceGovernor != null) {
			for (int i = 0; i < resourceGovernor.getRowCount(); i++) {
				String enabled = resourceGovernor.getObjectAsString(i, "is_enabled");
				if (enabled != null) {
					// Accepts "1" or "true" as enabled and "0" or "false" as disabled; other text
					// leaves governor_status unset.
					if (enabled.equals("1") || enabled.toLowerCase().equals("true")) {
						systems[0].setCustomAttribute("governor_status", true);
					} else if (enabled.equals("0") || enabled.toLowerCase().equals("false")) {
						systems[0].setCustomAttribute("governor_status", false);
					}
				}
			}
		}
		
		if (isClustered != null) {
			String temp = isClustered.getRow(0).getObjectAsString(0).trim();
			// Only the text "0" counts as not clustered; any other value is stored as clustered.
			if (temp.equals("0"))
				systems[0].setCustomAttribute("is_clustered", false);
			else
				systems[0].setCustomAttribute("is_clustered", true);
		}
		
		List<String> rolesList = new ArrayList<>();
		List<String> usersList = new ArrayList<>();
		if (roles != null) {
			for (int i = 0; i < roles.getRowCount(); i++) {
				// Column 3 of sys.server_principals is the principal type: "R" rows are roles, "S"
				// and "U" rows are users, and column 0 is the name.
				if (roles.getRow(i).getObjectAsString(3).equals("R"))
					rolesList.add(roles.getRow(i).getObjectAsString(0).trim());
				else if (roles.getRow(i).getObjectAsString(3).equals("S")
						|| roles.getRow(i).getObjectAsString(3).equals("U")) {
					usersList.add(roles.getRow(i).getObjectAsString(0).trim());
				}
			}
			systems[0].setCustomAttribute("roles", rolesList);
			// The user list is cut to its first 2000 entries, with a warning that gives the full
			// count.
			if(usersList.size() > 2000) {
				LoggerFactory.getLogger(getClass()).warn(usersList.size() + " users. Skipping all but 2000");
				usersList = usersList.subList(0, 2000);
			}
			systems[0].setCustomAttribute("users", usersList);
		}
		
		if (systems != null) {
			ArrayList<String> linkedServers = new ArrayList<String>();
			// Rows after the first are taken as linked servers, using their trimmed name from
			// column 1.
			for (int i = 1; i < systems.length; i++) {
				linkedServers.add(serverRT.getRow(i).getObjectAsString(1).trim());
			}
			
			systems[0].setCustomAttribute("linked_servers", linkedServers);
		}
		if (systemMemory != null) {
			String value = systemMemory.getRow(0).getObjectAsString(5);
			// Column 5 of the max server memory row is read as megabytes and stored in bytes, e.g.
			// 2048 becomes 2,147,483,648.
			systems[0].setCustomAttribute("maximum_size", (Long.parseLong(value) * 1024 * 1024));
		}
		if (syslang != null) {
			ArrayList<String> syslangs = new ArrayList<String>();
			for (int i = 0; i < syslang.getRowCount(); i++) {
				syslangs.add(syslang.getRow(i).getObjectAsString(5));
			}
			
			systems[0].setCustomAttribute("languages", syslangs);
		}
		if (osVersion != null) {
			// Keeps the first line of @@version up to the first " - ", trimmed and with double
			// spaces reduced to one.
			systems[0].setCustomAttribute("os",
					osVersion.getRow(0).getObjectAsString(0).split("\n")[0].split("( - )")[0].trim().replace("  ", " "));
			if (osVersion != null && osVersion.getRowCount() > 0) {
				String serviceVersion = "";
				String internalSS = osVersion.getObjectAsString(0,0);
				
				if (internalSS != null) {
					StringTokenizer st = new StringTokenizer(internalSS, "\n");
					
					while (st.hasMoreTokens()) {
						String thisOne = st.nextToken();
						thisOne = thisOne.trim();
						serviceVersion += thisOne;
						if (st.hasMoreTokens()) {
							serviceVersion += ", ";
						}
					}
				}
				
				if(!serviceVersion.trim().isEmpty())
					systems[0].setCustomAttribute("serviceVersion", serviceVersion);
			}
		}
		
		// Set the system's instanceID from the query service's instance ID and the server name
		systems[0].setInstanceID(new StringBuilder(String.valueOf(mssqlQScanner.getInstanceId())).append(".").append(systems[0].getName()).toString());
		
		// Server start time taken from sys.dm_os_sys_info.
		if(sqlserverStartTimeRT != null) {
	   	Long startTime = sqlserverStartTimeRT.getObjectAsTimeStamp(0, "sqlserver_start_time");
	   	   if(startTime != null) {
	   			systems[0].setCustomAttribute("sqlserver_start_time",startTime);
	   	   }
		}
		
		if(unixStartTime != null && systems[0].getCustomAttribute("uptime") == null) {
		   	Long startTime = unixStartTime.getObjectAsTimeStamp(0, "crdate");
		   	if(startTime != null) {
		   		systems[0].setCustomAttribute("sqlserver_start_time",startTime);
		   	}
		}

		// metrics and jobs
		
		if (errLogsRT != null) {
			// Each error log with both a date and a size becomes a RecordLog identified by the
			// system ID plus that date; index keeps the row's position in the log list.
			for (int i = 0; i < errLogsRT.getRowCount(); i++) {
				String timestamp = errLogsRT.getObjectAsString(i, "Date");
				Long size = errLogsRT.getObjectAsLong(i, "Log File Size (Byte)");
				
				if (timestamp != null && size != null) {
					String errorLogID = new StringBuilder(systems[0].getInstanceID()).append(".msSqlErrorLog.").append(timestamp).toString();
					
					// An existing log element with the same ID is left as it is.
					if (mInst.getElement(errorLogID) == null) {
						RecordLog errorLog = new RecordLog(mInst);
						errorLog.setInstanceID(errorLogID);
						errorLog.setElementName("MSSQLErrorLog");
						errorLog.setCustomAttribute("size", size);
						errorLog.setCustomAttribute("index", i);
						errorLog.setCustomAttribute("timestamp", timestamp);
						errorLog.assocSetHostedDependencyAntecedent(systems[0]);
						if (i == 0) {
							boolean skipLog = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_MSSQL_SKIP_ERROR_LOG);
						}
					}
				}
			}
		}
		
		ResultTable queryStats = helper.makeQuery(mssqlQScanner, 
			"SELECT dbid, SUM(total_worker_time) as total_worker_time, COUNT(text) as total_queries " + 
			"FROM sys.dm_exec_query_stats AS deqs " + 
			"CROSS APPLY sys.dm_exec_sql_text(deqs.sql_handle) AS dest " + 
			"GROUP BY dbid");
		if (queryStats != null) {
			List<String> sysstats = new ArrayList<String>();
			String generatingTempAttr = new String("");
			for (int i = 0; i < queryStats.getRowCount(); i++) {
				// Entries are collected as "dbid:worker_time:queries, " and a new chunk is started
				// once the text passes 64,000 characters; the trailing ", " is removed from every
				// chunk.
				if (generatingTempAttr.length() > 64000) {
					generatingTempAttr = generatingTempAttr.replaceAll(", $", "");
					sysstats.add(generatingTempAttr);
					generatingTempAttr = new String("");
				}
				
				String dbid_TempAttr = queryStats.getObjectAsString(i, "dbid");
				String total_worker_time_TempAttr = queryStats.getObjectAsString(i, "total_worker_time");
				String total_queries_TempAttr = queryStats.getObjectAsString(i, "total_queries");					
			
				generatingTempAttr = generatingTempAttr + dbid_TempAttr + ":" + total_worker_time_TempAttr + ":" + total_queries_TempAttr + ", ";					
			}
			
			generatingTempAttr = generatingTempAttr.replaceAll(", $", "");
			sysstats.add(generatingTempAttr);
		}
		
		ResultTable sysServerRoleMembers = helper.makeQuery(mssqlQScanner, 
			"SELECT sys.server_role_members.role_principal_id, role.name AS RoleName, sys.server_role_members.member_principal_id, " + 
			"member.name AS MemberName " + 
			"FROM sys.server_role_members " + 
			"JOIN sys.server_principals AS role ON sys.server_role_members.role_principal_id = role.principal_id " + 
			"JOIN sys.server_principals AS member ON sys.server_role_members.member_principal_id = member.principal_id;");
		
		if(sysServerRoleMembers != null) {
			for(int i = 0; i < sysServerRoleMembers.getRowCount(); i++) {
				Long role_principal_id = sysServerRoleMembers.getObjectAsLong(i, "role_principal_id");
				Long member_principal_id = sysServerRoleMembers.getObjectAsLong(i, "member_principal_id");
				
				String role_name = sysServerRoleMembers.getObjectAsString(i, "RoleName");
				String member_name = sysServerRoleMembers.getObjectAsString(i, "MemberName");			
				
				// Role and member IDs include both the principal ID and the name, e.g.
				// "<system>.role.3.sysadmin".
				String role_instance_id = new StringBuilder(systems[0].getInstanceID())
						.append(".role.")
						.append(role_principal_id)
						.append(".")
						.append(role_name).toString();
				
				String member_instance_id = new StringBuilder(systems[0].getInstanceID())
						.append(".member.")
						.append(member_principal_id)
						.append(".")
						.append(member_name).toString();
				
				Role role = mInst.getElement(Role.class, role_instance_id);			
				// A new Role gets its principal ID as caption and is limited to the database
				// system; an existing one is reused unchanged.
				if(role == null) {
					role = new Role(mInst);
					role.setInstanceID(role_instance_id);
					role.setName(role_name);
					role.setCaption(new StringBuilder().append(role_principal_id).toString());
					role.setElementName("MSSQLServerRole");
					role.assocAddRoleLimitedToTargetTargetElement(systems[0]);
				}
				
				Identity identity = mInst.getElement(Identity.class, member_instance_id);
				// Identities are not linked to the system directly, only through role membership.
				if(identity == null) {
					identity = new Identity(mInst);
					identity.setInstanceID(member_instance_id);
					identity.setCaption(member_name);
					identity.setElementName("MSSQLServerIdentity");
				}
				
				// Membership is added once per role and identity pair, even when a pair appears in
				// more than one row.
				if(!SQLUtil.doesAssocExist(role, identity,null))
					role.assocAddMemberOfCollectionMember(identity);
			}
		}
		
		processJobs(mssqlQScanner,systems[0]);
		return (systems[0]);
	}
	
	/**
	 * Creates a ConcreteJob for each SQL Agent job reported by sp_help_job, together with its
	 * steps and recent history entries. It then creates one collection per schedule and links jobs
	 * to their schedules. dbSystem must already have its instance ID, since every job, history and
	 * schedule ID starts with it.
	 */
	public void processJobs(QueryService mssqlQScanner, DatabaseSystem dbSystem) {
		// Holds only the jobs created in this call, keyed by job_id, so that the schedule links at
		// the end can find them.
		Map<String,ConcreteJob> jobMap = new HashMap<>();
		ResultTable jobHelp = helper.makeQuery(mssqlQScanner,"EXEC MSDB.DBO.sp_HELP_JOB");
		if (jobHelp != null) {
			for (int i = 0; i < jobHelp.getRowCount(); i++) {
				String job_id = jobHelp.getObjectAsString(i,"job_id");
				if(job_id == null)
					continue;
				
				String jobInstanceID = new StringBuilder(String.valueOf(dbSystem.getInstanceID())).append(".job.").append(job_id).toString();
				ConcreteJob job = mInst.getElement(ConcreteJob.class, jobInstanceID);
				// A job that already exists is skipped whole: its attributes, steps and history
				// are not refreshed.
				if(job != null)
					continue;
				
				job = new ConcreteJob(mInst);
				job.setInstanceID(jobInstanceID);
				job.setElementName("MSSQLJob");
				job.assocSetOwningJobElementOwningElement(dbSystem);
				jobMap.put(job_id, job);
				
				Long lastRunDate = jobHelp.getObjectAsLong(i, "last_run_date");
				Long lastRunTime  = jobHelp.getObjectAsLong(i, "last_run_time");
				
				// Run dates of zero or less are skipped; date and time are combined by
				// SQLUtil.dateAndTimeToTimeStamp.
				if(lastRunTime != null && lastRunDate != null && lastRunDate > 0) {
					Long jobLastRunTimestamp = SQLUtil.dateAndTimeToTimeStamp(helper,lastRunDate, lastRunTime);
					job.setCustomAttribute("last_run_timestamp", jobLastRunTimestamp);
				}
				
				
				Long nextRunDate = jobHelp.getObjectAsLong(i, "next_run_date");
				Long nextRunTime  = jobHelp.getObjectAsLong(i, "next_run_time");
				
				if(nextRunTime != null && nextRunDate != null && nextRunDate > 0) {
					Long jobLastRunTimestamp = SQLUtil.dateAndTimeToTimeStamp(helper,nextRunDate, nextRunTime);
					job.setCustomAttribute("next_run_timestamp", jobLastRunTimestamp);
				}
				
				Long last_run_outcome = jobHelp.getObjectAsLong(i, "last_run_outcome");
				if(last_run_outcome != null) {
					// Outcomes 0, 1 and 3 are named; every other value, including 2, is reported
					// as "Unknown".
					if (last_run_outcome == 0) {
						job.setJobStatus("Failed");
					} else if (last_run_outcome == 1) {
						job.setJobStatus("Succeeded");
					} else if (last_run_outcome == 3) {
						job.setJobStatus("Canceled");
					} else {
						job.setJobStatus("Unknown");
					}
				}
				
				Long type = jobHelp.getObjectAsLong(i, "type");
				if(type != null) {
					if (type == 1) {
						job.setCustomAttribute("jobType", "Local");
					} else if (type == 2) {
						job.setCustomAttribute("jobType", "Multiserver");
					}
				}
				
				// Every column of the job row is also copied as a custom attribute, and name,
				// description and owner also set the matching element properties when they are
				// strings.
				Map<String,Object> values = SQLUtil.rowToMap(jobHelp,i);
				for(Entry<String,Object> entry: values.entrySet()) {
					job.setCustomAttribute(entry.getKey(), entry.getValue());
					if(entry.getKey().toLowerCase().equals("name")) {
						if(entry.getValue() instanceof String)
							job.setName((String)entry.getValue());
					}
					else if(entry.getKey().toLowerCase().equals("description")) {
						if(entry.getValue() instanceof String)
							job.setDescription((String)entry.getValue());
					}
					else if(entry.getKey().toLowerCase().equals("owner")) {
						if(entry.getValue() instanceof String)
							job.setOwner((String)entry.getValue());
					}
				}
			
				// Steps of this job only; the job ID is put into the quoted literal by
				// SQLQueries.prepare.
				ResultTable stepHelp = helper.makeQuery(mssqlQScanner, SQLQueries.prepare("SELECT * FROM MSDB.dbo.sysjobsteps WHERE job_id = '%JOBID%'",
						"%JOBID%", job_id));
				
				if(stepHelp != null) {
					for (int j = 0; j < stepHelp.getRowCount(); j++) {
						String stepDBName = stepHelp.getObjectAsString(j, "database_name"); 
						String step_id = stepHelp.getObjectAsString(j, "step_id");
						// Steps without a step_id cannot get an instance ID and are skipped.
						if(step_id == null)
							continue;
						
						JobSettingData step = new JobSettingData(mInst);
						step.setInstanceID(new StringBuilder(job.getInstanceID())
								.append(".step.")
								.append(step_id).toString());
						step.setElementName("JobStep");
						job.assocAddSettingsDefineStateSettingData(step);
						
						Map<String,Object> stepValues = SQLUtil.rowToMap(stepHelp,j);
						for(Entry<String,Object> entry: stepValues.entrySet()) {
							step.setCustomAttribute(entry.getKey(), entry.getValue());
						}
						
						// last_run_duration is turned into seconds by SQLUtil.durationToSeconds; a
						// null result is not stored.
						Long duration = SQLUtil.durationToSeconds(stepHelp.getObjectAsLong(j, "last_run_duration"));
						if(duration != null)
							step.setCustomAttribute("last_run_duration_seconds",duration);

						if(stepDBName != null) {
							// A step naming a database is linked to the first CommonDatabase in
							// the model whose name matches exactly; the job is marked as affecting
							// that database too.
							for(Object dbO: mInst.getElements(CommonDatabase.class)) {
								CommonDatabase db = (CommonDatabase)dbO;
								if(Objects.equals(db.getName(),stepDBName)) {
									if(!doesAssocExist(db,job,null))
										job.assocAddAffectedJobElementAffectedElement(db);
									
									if(!doesAssocExist(db,step,null))
										step.assocSetHostedDependencyAntecedent(db);

									break;
								}
							}
						}
					}
				}
				
				// Reads at most the 200 newest history rows of this job, newest first.
				ResultTable historyHelp = helper.makeQuery(mssqlQScanner, SQLQueries.prepare("SELECT TOP 200 * FROM MSDB.dbo.sysjobhistory WHERE job_id = '%JOBID%' ORDER BY instance_id DESC",
						"%JOBID%", job_id));
				if(historyHelp != null) {	
					for (int j = 0; j < historyHelp.getRowCount(); j++) {
						String historyJobID = historyHelp.getObjectAsString(j, "job_id");
						String historyInstanceID = historyHelp.getObjectAsString(j, "instance_id");
						String historyStepID = historyHelp.getObjectAsString(j, "step_id");
						Long historyRunStatus = historyHelp.getObjectAsLong(j, "run_status");
						
						if(historyJobID == null || historyInstanceID == null || historyStepID == null || historyRunStatus == null)
							continue;
						
						// Rows of another job are skipped even though the query already filters by
						// job_id.
						if(Objects.equals(job_id,historyJobID) != true)
							continue;
						
						// One entry per job, step and run status, e.g.
						// "<system>.job.<id>.step.1.result.1", so only one run per step and
						// outcome is kept.
						String resultId = new StringBuilder(String.valueOf(dbSystem.getInstanceID()))
								.append(".job.")
								.append(job_id)
								.append(".step.")
								.append(historyStepID)
								.append(".result.")
								.append(historyRunStatus).toString();
					
						LogEntry result = mInst.getElement(LogEntry.class, resultId);
						// replace an existing entry if this history row is more recent
						if(result != null) {
							try {
								Long historyRunDate = historyHelp.getObjectAsLong(j, "run_date");
								Long historyRunTime = historyHelp.getObjectAsLong(j, "run_time");							
								if(historyRunTime != null && historyRunDate != null) {
									Long historyRunTimeStamp = SQLUtil.dateAndTimeToTimeStamp(helper,historyRunDate, historyRunTime);
									Long currentTimeStamp = (Long) result.getCustomAttribute("run_timestamp");
									if(historyRunTimeStamp != null && currentTimeStamp != null) {
										// The existing entry is dropped only when the new row's
										// timestamp is later; since rows come newest first, the
										// first row read for each ID normally stays.
										if(Long.compare(currentTimeStamp, historyRunTimeStamp) < 0) {
											mInst.removeElement(result);
											result = null;
										}
									}
								}
							}
							catch (Exception e) { 
								// If the timestamps cannot be compared, the existing entry is
								// kept.
								LoggerFactory.getLogger(getClass()).warn("Failed to get latest instance of history", e);
							}
						}
						
						if(result == null) {
							result = new LogEntry(mInst);
							result.setInstanceID(resultId);
							result.setElementName("MSSQLJobHistory");
							result.assocSetHostedDependencyAntecedent(job);
							
							Map<String,Object> historyValues = SQLUtil.rowToMap(historyHelp,j);
							for(Entry<String,Object> entry: historyValues.entrySet()) {						 
								if(skippedLogEntryPropKeys.contains(entry.getKey()))
									continue;
								result.setCustomAttribute(entry.getKey(), entry.getValue());
							}
							
							// Status 0 to 3 are named; any other value is reported as "Unknown".
							if (historyRunStatus == 0) {
								result.setCustomAttribute("jobStatus", "Failed");
							} else if (historyRunStatus == 1) {
								result.setCustomAttribute("jobStatus", "Succeeded");
							} else if (historyRunStatus == 2) {
								result.setCustomAttribute("jobStatus", "Retry");
							} else if (historyRunStatus == 3) {
								result.setCustomAttribute("jobStatus", "Cancelled");
							} else {
								result.setCustomAttribute("jobStatus", "Unknown");
							}
							
							Long historyRunDate = historyHelp.getObjectAsLong(j, "run_date");
							Long historyRunTime = historyHelp.getObjectAsLong(j, "run_time");
							
							if(historyRunTime != null && historyRunDate != null) {
								Long jResultTimestamp = SQLUtil.dateAndTimeToTimeStamp(helper,historyRunDate, historyRunTime);
								result.setCustomAttribute("run_timestamp", jResultTimestamp);
							}
							
							Long historyRunDuration = SQLUtil.durationToSeconds(historyHelp.getObjectAsLong(j, "run_duration"));
							if(historyRunDuration != null)
								result.setCustomAttribute("run_duration_seconds", historyRunDuration);
						}
					}
				}
			}
		}
		
		Map<String,ConcreteCollection> schedulerMap = new HashMap<>();
		ResultTable sysschedules = helper.makeQuery(mssqlQScanner,"SELECT * FROM MSDB.dbo.sysschedules");
		if(sysschedules != null) {
			for(int i = 0; i < sysschedules.getRowCount(); i++) {
				String schedule_id = sysschedules.getObjectAsString(i, "schedule_id");
				String schedule_uid = sysschedules.getObjectAsString(i, "schedule_uid");
				
				if(schedule_id == null || schedule_uid == null)
					continue;
				
				// A new collection is created for each schedule row without looking up an existing
				// one, identified by schedule_id plus schedule_uid.
				ConcreteCollection scheduler = new ConcreteCollection(mInst);
				scheduler.setInstanceID(new StringBuilder(String.valueOf(dbSystem.getInstanceID()))
						.append(".schedule.")
						.append(schedule_id)
						.append(".")
						.append(schedule_uid).toString());
				scheduler.assocSetOwningCollectionElementOwningElement(dbSystem);
				
				scheduler.setElementName("MSSQLAgentJobScheduler");
				
				schedulerMap.put(schedule_id, scheduler);
				// All schedule columns are stored first because SystemSchedule is given this
				// element to produce a readable description.
				for(Entry<String,Object> entry: SQLUtil.rowToMap(sysschedules, i).entrySet()) {
					scheduler.setCustomAttribute(entry.getKey(), entry.getValue());
				}
				
				SystemSchedule ss = new SystemSchedule(helper,scheduler);
				String humanReadable = ss.getHumanReadable();
				if(humanReadable != null)
					scheduler.setDescription(humanReadable);
			}		
		}
		
		ResultTable sysJobSchedules = helper.makeQuery(mssqlQScanner, "SELECT * FROM MSDB.dbo.sysjobschedules");
		if(sysJobSchedules != null) {
			for(int i = 0; i < sysJobSchedules.getRowCount(); i++) {
				String schedule_id = sysJobSchedules.getObjectAsString(i, "schedule_id");
				String job_id = sysJobSchedules.getObjectAsString(i, "job_id");
				
				if(job_id == null || schedule_id == null) 
					continue;
				
				// Links need both ends: schedules read above and jobs created in this call; jobs
				// that already existed are not in jobMap and are not linked.
				ConcreteCollection scheduler = schedulerMap.get(schedule_id);
				ConcreteJob job = jobMap.get(job_id);
				if(job != null) {
					if(scheduler != null) {
						if(!doesAssocExist(job,scheduler,null)) {
							job.assocAddConcreteComponentGroupComponent(scheduler);
						}
					}
				}
			}
		}		
	}
	
	@Override
	public List<LogicalFile> makeLogicalFile(QueryService mssqlQScanner) throws SQLException, UnknownHostException {
		List<LogicalFile> logFiles = new ArrayList<LogicalFile>();
		String builtQuery = "SELECT a.io_stall, a.io_stall_read_ms, a.io_stall_write_ms, a.num_of_reads, a.num_of_writes, a.sample_ms, a.num_of_bytes_read, a.num_of_bytes_written, a.io_stall_write_ms, a.size_on_disk_bytes, a.database_id, b.name, a.file_id, db_file_type = CASE WHEN a.file_id = 2 THEN 'Log' ELSE 'Data' END, UPPER(SUBSTRING(b.physical_name, 1, 2)) AS disk_location " + 
				"FROM sys.dm_io_virtual_file_stats (NULL, NULL) a " + 
				"JOIN sys.master_files b ON a.file_id = b.file_id AND a.database_id = b.database_id ORDER BY a.io_stall DESC";
		ResultTable fileStatsTable = helper.makeQuery(mssqlQScanner, builtQuery);
		builtQuery = "SELECT * FROM sys.master_files ORDER BY database_id, file_id";
		ResultTable masterFileTable = helper.makeQuery(mssqlQScanner, builtQuery);
		
		int rows = masterFileTable != null ? masterFileTable.getRowCount() : 0;
		for (int i = 0; i < rows; i++) {
			ResultTableRow row = masterFileTable.getRow(i);
			// Values are read by column position in sys.master_files: 0 database ID, 1 file ID, 6
			// logical name, 7 physical path.
			Integer databaseIDInt = (Integer) row.getObject(0);
			Integer fileIDInt = (Integer) row.getObject(1);
			String logicalName = row.getObjectAsString(6).trim();
			String path = row.getObjectAsString(7).trim();
		
			// Example: "srv.5.C:\Data\sales.mdf.LogicalFile" for database 5, passed through
			// fixString.
			String instanceID = fixString(mssqlQScanner.getInstanceId() + "." + databaseIDInt + "." + path + ".LogicalFile");
			
			if (instanceID != null) {
				LogicalFile existingLogicalFile = mInst.getElement(LogicalFile.class, instanceID);
				if (existingLogicalFile == null) {
					LogicalFile logFile = new LogicalFile(mInst);
					logFile.setInstanceID(instanceID);
					logFiles.add(logFile);
					
					// file sizes are in # of 8K blocks
					// so we need to multiply by 8K to put on right scale (bytes)
					
					// file size
					logFile.setFileSize((Integer) row.getObject(10) * 8192L);
					// file type
					logFile.setCustomAttribute("file_type", row.getObjectAsString(4));
					// absolute path
					logFile.setCustomAttribute("absolute_path", path);
					// state
					logFile.setCustomAttribute("state", row.getObject(9));
					// When column 16 reads "true", growth is a percentage and is kept as it is;
					// otherwise it is a page count and is stored in bytes.
					if (row.getObjectAsString(16).equals("true")) {
						// this is a percentage growth, not regular
						// thus it is what it is and unconverted
						logFile.setCustomAttribute("growth", Double.parseDouble(row.getObjectAsString(12)));
						logFile.setCustomAttribute("percentalGrowth", true);
					} else {
						// not percentage growth, therefore it needs
						// to be converted to bytes (mult by 8K)
						logFile.setCustomAttribute("growth", Double.parseDouble(row.getObjectAsString(12)) * 8192);
						logFile.setCustomAttribute("percentalGrowth", false);
					}
					// Example: a max size of 12800 pages is stored as 104,857,600 bytes.
					long maxSizeEight = Long.parseLong(row.getObjectAsString(11));
					if (maxSizeEight == 0L || maxSizeEight == -1L) {
						// 0L and -1L are special values and are stored unconverted
						logFile.setCustomAttribute("max_size", maxSizeEight);
					} else {
						// size is stored in # of 8K blocks - convert to bytes here
						logFile.setCustomAttribute("max_size", maxSizeEight * 8192);
					}
					
					// The pattern matches a single backslash, so "C:\Data\sales.mdf" gives the
					// name "sales.mdf"; a path without backslashes is used whole.
					String[] temp2 = path.split("\\\\");
					
					logFile.setName(temp2[temp2.length - 1]);
					logFile.setCustomAttribute("logicalName", logicalName);
					
					if (databaseIDInt != null) {
						logFile.setCustomAttribute("database_id", databaseIDInt);
					}
					
					// file stats from fileStatsTable
					if(fileStatsTable != null) {
						for (int j = 0; j < fileStatsTable.getRowCount(); j++) {
							Long databaseIDLong = fileStatsTable.getObjectAsLong(j, "database_id");
							Long fileIDLong = fileStatsTable.getObjectAsLong(j, "file_id");
							
							// The statistics row must match both database_id and file_id; if
							// several rows match, the last one's values remain.
							if (databaseIDLong != null && databaseIDLong.equals(databaseIDInt.longValue()) && fileIDLong != null && fileIDLong.equals(fileIDInt.longValue())) {
								// we want this one in particular
								
								logFile.setCustomAttribute("io_stall", fileStatsTable.getObjectAsLong(j, "io_stall"));
								logFile.setCustomAttribute("io_stall_read_ms", fileStatsTable.getObjectAsLong(j, "io_stall_read_ms"));
								logFile.setCustomAttribute("io_stall_write_ms", fileStatsTable.getObjectAsLong(j, "io_stall_write_ms"));
								logFile.setCustomAttribute("num_of_reads", fileStatsTable.getObjectAsLong(j, "num_of_reads"));
								logFile.setCustomAttribute("num_of_writes", fileStatsTable.getObjectAsLong(j, "num_of_writes"));
								logFile.setCustomAttribute("sample_ms", fileStatsTable.getObjectAsLong(j, "sample_ms"));
								logFile.setCustomAttribute("num_of_bytes_read", fileStatsTable.getObjectAsLong(j, "num_of_bytes_read"));
								logFile.setCustomAttribute("num_of_bytes_written", fileStatsTable.getObjectAsLong(j, "num_of_bytes_written"));
								logFile.setCustomAttribute("size_on_disk_bytes", fileStatsTable.getObjectAsLong(j, "size_on_disk_bytes"));
								
								logFile.setCustomAttribute("db_file_type", fileStatsTable.getObjectAsString(j, "db_file_type"));
								logFile.setCustomAttribute("disk_location", fileStatsTable.getObjectAsString(j, "disk_location"));
							}
						}
					}
				}
			}
		}
		return logFiles;
	}
	
	/**
	 * Turns rows of sys.symmetric_keys into "SQL Master Key" collections identified by
	 * prefix.key.<key_guid>. Returns existing and newly created elements alike, so callers can
	 * link them again. A null table gives an empty set.
	 */
	public Set<ConcreteCollection> toKeys(String prefix, ResultTable keyData) {
		
		Set<ConcreteCollection> elements = new HashSet<>();
		
		if(keyData == null)
			return elements;
		
		for (int i = 0; i < keyData.getRowCount(); i++) {
			ResultTableRow row = keyData.getRow(i);
			
			String name = keyData.getObjectAsString(i, "name");
			// Rows with a null name, or named as the database or service master key in any letter
			// case, are kept.
			if (name == null || (name.toLowerCase().equals("##ms_databasemasterkey##")
					|| name.toLowerCase().equals("##ms_servicemasterkey##"))) {
				String key_length = keyData.getObjectAsString(i, "key_length");
				String algorithm_desc = keyData.getObjectAsString(i, "algorithm_desc");
				String create_date = keyData.getObjectAsString(i, "create_date");
				String modify_date = keyData.getObjectAsString(i, "modify_date");
				String key_guid = keyData.getObjectAsString(i, "key_guid");
				
				// The GUID is part of the instance ID, so rows without one are skipped.
				if(key_guid == null)
					continue;
			
				String currentInstanceID = new StringBuilder(String.valueOf(prefix)).append(".key.").append(key_guid).toString();
				ConcreteCollection keyEle = mInst.getElement(ConcreteCollection.class, currentInstanceID);			
				if(keyEle == null) {
					// Removing the hash signs turns "##MS_DatabaseMasterKey##" into
					// "MS_DatabaseMasterKey".
					String caption = name != null ? name.replace("#", "") : null;
					keyEle = new ConcreteCollection(mInst);
					keyEle.setInstanceID(currentInstanceID);	
					keyEle.setElementName("SQL Master Key");			
					keyEle.setCaption(caption);
					keyEle.setDescription(caption);
															
					keyEle.setCustomAttribute("keyGuid", key_guid);
					keyEle.setCustomAttribute("algorithm", algorithm_desc);
				
					try {
						// A key length that is not a number is not stored.
						keyEle.setCustomAttribute("keyLength", key_length != null ? Long.valueOf(Long.parseLong(key_length)) : null);
					}
					catch(Exception e) {}
				
					try {
						keyEle.setCustomAttribute("createDate", create_date);
					} catch (Exception e) { }
					
					try {
						keyEle.setCustomAttribute("modifyDate", modify_date);
					} catch (Exception e) { }
				}								
				elements.add(keyEle);
			}
		}
		return elements;
	}
	
	/**
	 * Stores value under key unless either is null or the value is a string that is blank after
	 * trimming; strings are stored trimmed, and me is returned so calls can be chained.
	 */
	protected <T extends ManagedElement> T setCustom(T me, String key, Object value) {
		if (value == null) {
			return me;
		}
		
		if (key == null)
			return me;
		
		if (value instanceof String) {
			String svalue = ((String) value).trim();
			if (svalue.isEmpty()) {
				return me;
			}
			value = svalue;
		}
		
		me.setCustomAttribute(key, value);
		return me;
	}
}
