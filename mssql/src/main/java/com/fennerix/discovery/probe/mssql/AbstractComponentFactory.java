/*
 * Builds model elements for a SQL Server probe from query results: a computer system named from a
 * server property, an IP endpoint from the query's address, a process tied to one of the server's
 * services, and LAN endpoints from MAC addresses. Subclasses supply the files, database system,
 * databases, services and the server-name property. Every element is created against the shared
 * model instance, and SQL goes through the helper. makeProcess needs a computer system whose
 * instance ID is already set, as by makeComputerSystem, and a database system whose name and
 * "processId" attribute decide which service row fills in the process.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractComponentFactory {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Model instance that every element built here is created against.
	 */
	protected CachingModelInstanceImpl mInst;
	protected Helper helper;
	/**
	 * Set only by the three-argument constructor and left null otherwise.
	 */
	protected ProbeAttributeHandler paHandler;
	
	public AbstractComponentFactory(CachingModelInstanceImpl mInst, Helper helper) {
		this.mInst = mInst;
		this.helper = helper;
	}
	
	public AbstractComponentFactory(CachingModelInstanceImpl mInst, Helper helper, ProbeAttributeHandler paHandler) {
		this(mInst, helper);
		this.paHandler = paHandler;
	}
	

	
	/**
	 * A NUL character becomes a space, then trimming drops any at either end, so "ab\0\0" gives
	 * "ab"; null is returned as is.
	 */
	public static String fixString(String string) {
		if (string == null) return string;
		return string.replace('\0', ' ').trim();
	}
	
	public abstract List<LogicalFile> makeLogicalFile(QueryService query) throws SQLException, UnknownHostException;
	
	public abstract DatabaseSystem makeDatabaseSystem(QueryService query) throws SQLException, UnknownHostException;
	
	public abstract List<CommonDatabase> makeCommonDatabases(QueryService query) throws SQLException, UnknownHostException;
	
	public abstract Set<DatabaseService> makeDatabaseServices(QueryService query) throws SQLException;
	
	

	/**
	 * Name of the server property queried first in makeComputerSystem; it is placed between single
	 * quotes in the SQL text.
	 */
	public abstract String getServerNameProperty();
	
	public ComputerSystem makeComputerSystem(QueryService query) throws SQLException {
		ComputerSystem computerSystem = new ComputerSystem(mInst);

		
		ResultTable tbl = null;
		// Any exception here is swallowed, and a null table from the helper also leads on to the
		// MachineName query, whose failure does propagate.
		try {
			tbl = helper.makeQuery(query, "SELECT SERVERPROPERTY('" + getServerNameProperty() + "')");
		} catch (Exception e) {
			// continue, we'll try another query
		}
		if (tbl == null) {
			tbl = helper.makeQuery(query, "SELECT SERVERPROPERTY('MachineName')");
		}
		
		// Stays empty when both queries return null, which gives the instance ID "MSSQL".
		String name = "";
		if (tbl != null) {
			// Reads the first column of the first row.
			name = tbl.getRow(0).getObjectAsString(0).trim();
			computerSystem.setName(name);
		}
		// The ID is "MSSQL" plus the name, so machine DBHOST gives "MSSQLDBHOST".
		computerSystem.setInstanceID(ComponentFactory.fixString("MSSQL" + name));
		
		return computerSystem;
	}
	
	public IPProtocolEndpoint makeIpProtocolEndPoint(QueryService query) throws UnknownHostException {
		IPProtocolEndpoint ipEndPoint = new IPProtocolEndpoint(mInst);
		
		String ip = query.getIP();
		// The address is also the instance ID, which makeBindToLanEndpoint later prefixes with the
		// computer system's ID.
		ipEndPoint.setIPv4Address(ip);
		ipEndPoint.setProperty("elementLabel", "IPv4");
		ipEndPoint.setInstanceID(ip);
		
		return ipEndPoint;
	}
	
	public com.fennerix.cim.system.processing.Process makeProcess(QueryService query, ComputerSystem computerSystem, DatabaseSystem databaseSystem) throws SQLException {
		com.fennerix.cim.system.processing.Process process = new com.fennerix.cim.system.processing.Process(mInst);
		
		// The first stage sets the process from the ProcessID property, and the service loop below
		// may then overwrite it.
		ResultTable tbl = helper.makeQuery(query, "SELECT SERVERPROPERTY('ProcessID')");
		
		if (tbl != null) {
			final String pid = tbl.getRow(0).getObjectAsString(0);
			process.setHandle(pid);
			process.setName("SQL Server");
			
			// add processId as a custom attribute
			try {
				// If the handle does not parse as a long, the attribute is left unset but the
				// handle and ID are still set.
				process.setCustomAttribute("processId", Long.parseLong(pid));
			} catch (Exception e) {
				// ignore
			}
			
			// For example "MSSQLDBHOST" + "Process" + "1234" gives "MSSQLDBHOSTProcess1234".
			process.setInstanceID(ComponentFactory.fixString(computerSystem.getInstanceID() + "Process" + pid));
		}
		
		// Go through the services running on this node; for a service that belongs
		// to this database system, update the process with the service's details.
		ResultTable dbServicesTable = helper.makeQuery(query, "SELECT * FROM sys.dm_server_services");
		
		// When either is null, the first-stage process is returned, with no instance ID if the
		// ProcessID query also returned null.
		if (dbServicesTable != null && databaseSystem != null) {
			for (int i=0; i < dbServicesTable.getRowCount(); i++) {
				final String servicename = dbServicesTable.getObjectAsString(i, "servicename");
				final Long processIdLong = dbServicesTable.getObjectAsLong(i, "process_id");
				final String serviceAccount = dbServicesTable.getObjectAsString(i, "service_account");
				
				if (servicename != null && processIdLong != null) {
					boolean overlap = false;
					
					// the service's process ID matches the one stored on the DatabaseSystem
					if (Objects.equals(processIdLong, databaseSystem.getCustomAttribute("processId"))) {
						overlap = true;
					}
					
					// Try to parse the servicename, for example "SQL Server (SQL2016ENT)" should result in name = "SQL Server" and description = "SQL2016ENT"
					// But the regex needs to handle the case if the name contains '(' or ')' characters itself, such as SQL Agent (MSSQLSERVER_01), which is actually servicename = "SQL Agent (MSSQLSERVER_01) (SQL2016ENT)"
					String name = null;
					String description = null;
					// The greedy first group makes the description the last parenthesised part:
					// "SQL Agent (MSSQLSERVER_01) (SQL2016ENT)" gives name "SQL Agent
					// (MSSQLSERVER_01)" and description "SQL2016ENT".
					Pattern pattern = Pattern.compile("^(.*)\\s+\\((.*)\\)$", Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(servicename);
					
					// A service name with no trailing "(...)" never updates the process, even when
					// its process ID matched.
					if (matcher.matches()) {
						name = matcher.group(1).trim();
						description = matcher.group(2).trim();
						
						// For example service "SQL Server (SQL2016ENT)" matches a database system
						// named "HOST\SQL2016ENT".
						if (Objects.equals(name, "SQL Server") && databaseSystem.getName().endsWith("\\" + description)) {
							overlap = true;
						}
						
						if (overlap) {
							// the service belongs to this database system
							
							if (process == null) {
								process = new com.fennerix.cim.system.processing.Process(mInst);
							}
							
							// Each matching row overwrites the previous one, so the last match
							// wins; this replaces the first-stage ID.
							process.setInstanceID(databaseSystem.getInstanceID() + ".process.sqlserver." + processIdLong);
							process.setName(name);
							process.setHandle("" + processIdLong);
							process.setDescription(description);
							
							process.setCustomAttribute("processId", processIdLong); 
							process.setCustomAttribute("account", serviceAccount); // the account that runs the service
						}
					}
				}
			}
		}
		
		return process;
	}
	
	public Set<LANEndpoint> makeLanEndPoints(QueryService query) {
		Set<LANEndpoint> LANEndPoints = new HashSet<LANEndpoint>();
		
		// Each MAC gives one endpoint whose instance ID is the MAC itself.
		if (query.getMacs() != null && !query.getMacs().isEmpty()) {
			Iterator<String> mitr = query.getMacs().iterator();
			
			while (mitr.hasNext()) {
				LANEndpoint ep = new LANEndpoint(this.mInst);
				String mac = mitr.next();
				ep.setMACAddress(mac);
				ep.setInstanceID(mac);
				LANEndPoints.add(ep);
			}
		}
		// always add a default endpoint, so the set is never empty
		LANEndpoint ep = new LANEndpoint(this.mInst);
		// makeHostedAccessPoints later prefixes this, giving for example
		// "MSSQLDBHOST.default.lan".
		ep.setInstanceID("default.lan");
		LANEndPoints.add(ep);
		
		return LANEndPoints;
	}

}
