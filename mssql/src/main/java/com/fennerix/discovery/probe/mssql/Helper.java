/*
 * Runs SQL Server queries for a discovery probe and turns the results into identity facts: a
 * version name, the auth scheme, MACs, an IP, a process id, an instance fingerprint, and instances
 * with ports read from the registry. Most lookups go through makeQuery or makeQueryMultiple. These
 * return null once the aborted flag is set, and on an SQL error they sort the message into named
 * categories in errorMessages. Those categories build up for the object's lifetime.
 * printErrorsToLog writes them out and getFatalErrorMessages exposes the fatal ones. The abort
 * flag is read only when a query is made, so setAborted affects only later queries.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {
	/**
	 * Set once the first skipped query has been logged, so an aborted helper writes one error line
	 * instead of one per query; makeQuery and makeQueryMultiple share it.
	 */
	private boolean abortPrinted=false;
	private boolean aborted=false;
	private Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Maps a category name to the distinct entries recorded under it, and the linked types keep
	 * first-seen order for printing. Keys are the constants below, or the action text from a
	 * permission message plus "_DENIED".
	 */
	private transient Map<String,Set<String>> errorMessages = new LinkedHashMap<>();
	private Long utcOffSet = null;
	private static final String UNCATEGORIZED = "UNCATEGORIZED";
	private static final String DB_OFFLINE = "DB_OFFLINE";
	private static final String DB_ACCESS_DENIED= "DB_ACCESS_DENIED";
	private static final String ACTION_ACCESS_DENIED= "ACTION_ACCESS_DENIED";
	private static final String FATAL_ERROR = "FATAL_ERROR";
	
	public void setAborted(boolean isAborted) {
		this.aborted=isAborted;
	}
	
	public boolean isAborted() {
		return this.aborted;
	}

	/**
	 * The offset in minutes. With no offset set, this is the JVM default zone's offset at the
	 * current moment (for example 60 for one hour east of UTC). It is worked out again on each call.
	 */
	public Long getUtcOffSet() {
		if (utcOffSet == null) {
			return (long) TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		}
		return utcOffSet;
	}

	public void setUtcOffSet(Long utcOffSet) {
		this.utcOffSet = utcOffSet;
	}
	
	/**
	 * Null until logSqlException has recorded a fatal error, since the FATAL_ERROR key is only
	 * created on the first one.
	 */
	public Set<String> getFatalErrorMessages() {
		return this.errorMessages!=null? this.errorMessages.get(FATAL_ERROR) : null;
	}

	/**
	 * Reads the current session's row and builds "auth: X, encryption:Y" from its two columns. A
	 * null table, a null first row or any exception gives "Unknown".
	 */
	public String getAuthScheme(QueryService service) {
		try { 
			ResultTable table = makeQuery(service,"SELECT auth_scheme, encrypt_option FROM sys.dm_exec_connections WHERE session_id = @@SPID;");
			if (table==null) { return "Unknown"; }
			ResultTableRow row = table.getRow(0);
			if (row==null) { return "Unknown"; }
			return "auth: "+row.getObjectAsString(0)+", encryption:"+row.getObjectAsString(1);
		} catch (Exception e) {
			log.error("Failed to query auth scheme",e);
		}
		return "Unknown";
	}

	public String getVersionString(QueryService service) {
		String version = "SQL Server ";

		// Only the first column of the first row, the product version, is used below.
		ResultTable table = makeQuery(service,"SELECT SERVERPROPERTY('productversion'), SERVERPROPERTY ('productlevel'), SERVERPROPERTY ('edition')");
		String productVersion =  table.getRow(0).getObjectAsString(0);
		if (productVersion == null) {
			return version;
		}

		// Matches on the version prefix, so "15.0.2000.5" gives "SQL Server 2019".
		if (productVersion.startsWith("16.")) {
			return version + "2022";
		}
		if (productVersion.startsWith("15.")) {
			return version + "2019";
		}
		if (productVersion.startsWith("14.")) {
			return version + "2017";
		}
		if (productVersion.startsWith("13.")) {
			return version + "2016";
		}
		if (productVersion.startsWith("12.")) {
			return version + "2014";
		}
		if (productVersion.startsWith("11.")) {
			return version + "2012";
		}
		// This test must come before the "10." test, because "10.50.x" also starts with "10.".
		if (productVersion.startsWith("10.50.")) {
			return version + "2008 R2";
		}
		if (productVersion.startsWith("10.")) {
			return version + "2008";
		}
		if (productVersion.startsWith("9.")) {
			return version + "2005";
		}
		if (productVersion.startsWith("8.")) {
			return version + "2000";
		}
		// version already ends in a space, so the result has two spaces before the bracket.
		return version + " (Unknown Version)";
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the JVM default zone and returns epoch milliseconds. For
	 * example, "2020-01-01 00:00:00" in a UTC JVM gives 1577836800000. Text that does not parse
	 * gives -1. A null string also gives -1, because the outer handler catches the exception.
	 */
	public long parseTime(String start) {
		try { 
			SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null; 
			try { 
				date = dfm.parse(start); 
			} catch (ParseException pe) { 
				log.debug("Failed to parse '"+start+"' to time",pe); 
				return -1; 
			}
			Calendar myCal = new GregorianCalendar(); 
			myCal.setTime(date); 
			return myCal.getTime().getTime();
		} catch (Exception e) {
			log.debug("Failed to parse '"+start+"' to time",e);
		}
		return -1;
	}

	/**
	 * For each row whose column 18 equals ip (ignoring case and surrounding spaces), keeps the
	 * trimmed column 24 value if EthernetVendors.isRegisteredToVendor accepts it, and the set
	 * drops repeats. A null table gives null, and no match gives an empty set.
	 */
	public Set<String> findMACs(String ip, ResultTable nodeTable) throws UnknownHostException
	{
		if (nodeTable == null) {
			return null;
		}

		ip = ip.trim();
		Set<String> macs = new HashSet<>();
		try { 
			for (int i = 0; i < nodeTable.getRowCount(); i++) { 
				// Rows with a null in either column are skipped before their strings are trimmed.
				if (nodeTable.getRow(i).getObject(18) == null || nodeTable.getRow(i).getObject(24) == null) {
					continue; 
				}

				String IP = nodeTable.getRow(i).getObjectAsString(18).trim();
				String MAC = nodeTable.getRow(i).getObjectAsString(24).trim();
				if (MAC != null && ip.compareToIgnoreCase(IP) == 0) { 
					if (EthernetVendors.isRegisteredToVendor(MAC)) {
						macs.add(MAC.trim()); 
					}

				} 
			} 
			return macs; 
		} catch (Exception e ) {
			log.debug("Failed to get MAC", e); 
			return macs; 
		}
	}

	/**
	 * Returns column 17 of the first row where it is non-null, whatever instanceName is. If no row
	 * has a value it returns null, and if reading the table throws (a null table included) it
	 * returns "".
	 */
	public String getIp(String instanceName, ResultTable nodeTable) throws UnknownHostException
	{
		try { 
			for (int i = 0; i < nodeTable.getRowCount(); i++) { 
				if (nodeTable.getRow(i).getObject(17) == null) {
					continue; 
				}
				return nodeTable.getRow(i).getObjectAsString(17);

			} 
			return null; 			
		} catch (Exception e ) {
			log.debug("Failed to get IP", e); 
			return ""; 
		}
	}

	/**
	 * Compares the text before the first backslash of instanceName (for example "HOST" from
	 * "HOST\SQL1") with column 18 after its spaces are removed, and returns column 0 of the first
	 * row that matches.
	 */
	public String getProcessId(String instanceName, ResultTable psTable, boolean isNamedInstance) {
		if (psTable == null) {
			return null;
		}
		String ipAddress = "";

		String[] parts  = instanceName.split("\\\\");
		String serverName = parts[0];

		if (isNamedInstance) {
			for (int i = 0; i < psTable.getRowCount(); i++) {
				// named instances are not matched
			}
		} else {
			for (int i = 0; i < psTable.getRowCount(); i++) {	        		
				String rowServerName = psTable.getRow(i).getObjectAsString(18).replaceAll(" ", "");
				if (rowServerName.equals(serverName)) {
					return psTable.getRow(i).getObjectAsString(0);
				} 
			}
		}
		return null;
	}

	/**
	 * Builds a fingerprint from two values: the creation date of the login with the sid shown, and
	 * the earliest creation date of any database with dbid above 4. They are joined as
	 * ".inst.<value>.db.<value>" and the string's hashCode is returned as text. If neither value
	 * is found, the result is "".
	 */
	public String getInstDateAndDbDateHashcode(QueryService service, boolean shouldNotFilterOnDbid4) {
		ResultTable instStartTimeTable = null;
		ResultTable dbStartTimeTable = null;
		// When true, the unqualified syslogins and sysdatabases are queried after switching to
		// master; otherwise the sys-qualified names are queried.
		if (shouldNotFilterOnDbid4) {
			instStartTimeTable = makeQuery(service,"USE master; SELECT createdate FROM syslogins WHERE sid = 0x010100000000000512000000");
			dbStartTimeTable = makeQuery(service,"USE master; SELECT MIN(crdate) FROM sysdatabases WHERE dbid > 4");
		} else {		
			instStartTimeTable = makeQuery(service,"SELECT createdate FROM sys.syslogins WHERE sid = 0x010100000000000512000000");
			dbStartTimeTable = makeQuery(service,"SELECT MIN(crdate) FROM sys.sysdatabases WHERE dbid > 4");
		}
		String toHashcode = "";
		
		String instStartTimeAsString = null;
		if (instStartTimeTable != null && instStartTimeTable.getRowCount()>=1) {
			Object val = instStartTimeTable.getRow(0).getObject(0);
			// A Timestamp is rendered as epoch milliseconds, so the hashed text does not depend on
			// how dates are formatted.
			if (val instanceof Timestamp) {
				instStartTimeAsString = ((Timestamp)val).getTime()+"";
			} else if (val!=null) {
				instStartTimeAsString = val.toString();
			}
		}
		String dbStartTimeAsString = null;
		if (dbStartTimeTable != null && dbStartTimeTable.getRowCount()>=1) {
			Object val = dbStartTimeTable.getRow(0).getObject(0);
			if (val instanceof Timestamp) {
				dbStartTimeAsString = ((Timestamp)val).getTime()+"";
			} else if (val!=null) {
				dbStartTimeAsString = val.toString();
			}
		}
		
		//combines the instance creation date and the earliest database creation date, whichever are available
		if (instStartTimeAsString != null) {
			toHashcode += ".inst."+instStartTimeAsString;
		} 
		if (dbStartTimeAsString != null) {
			toHashcode += ".db."+dbStartTimeAsString;
		}
		
		// For example, if only the database date 1000 is found, the text is ".db.1000". A hashCode
		// can be negative, so the result may start with '-'.
		if (!toHashcode.isEmpty()) {
			return toHashcode.hashCode()+"";
		}
		return "";
	}

	/**
	 * Writes every category in one warn message. Each line takes the Map.Entry form key=[values],
	 * in the order the categories were first added. The entries stay in the map afterwards, so a
	 * later call prints them again.
	 */
	public void printErrorsToLog() {
		if (this.errorMessages==null || this.errorMessages.isEmpty()) {
			return;
		}
		String result = "";
		for (Map.Entry<String,Set<String>> error: this.errorMessages.entrySet()) {
			String key = error.getKey();
			Set<String> msgs = error.getValue();
			
			result += error+"\n";
		}
		log.warn(result);
	}

	/**
	 * Sorts an SQL failure into a category by looking for phrases in its lower-cased message,
	 * checked in the order below, so the first phrase that matches wins. Query text is cut to 55,
	 * 65 or 120 characters depending on the category. Any exception while recording is logged and
	 * swallowed, so the caller still gets its null result.
	 */
	private void logSqlException(String query,SQLException e) {
		if (query==null || e==null || e.getMessage()==null) {
			return;
		}
		
		try {
			if (e.getMessage().toLowerCase().contains("because it is offline")) {
	
			// For example, "USE [Sales]; SELECT 1" yields "Sales". Without DOTALL a query
			// containing a line break does not match, and then nothing is recorded.
			Matcher m = Pattern.compile(".*USE \\[(.*)\\].*", Pattern.CASE_INSENSITIVE).matcher(query);
			if (m.matches()) {
				String dbName=m.group(1);
				Set<String> dbs = this.errorMessages.get(DB_OFFLINE);
				if (dbs==null) {
					dbs = new LinkedHashSet<>();
					this.errorMessages.put(DB_OFFLINE,dbs);
				}
				dbs.add(dbName);
			}
				
		} else if (e.getMessage().toLowerCase().contains("under the current security context")) {
			
				
			Matcher m = Pattern.compile(".*USE \\[(.*)\\].*", Pattern.CASE_INSENSITIVE).matcher(query);
			if (m.matches()) {
				String dbName=m.group(1);
				Set<String> dbs = this.errorMessages.get(DB_ACCESS_DENIED);
				if (dbs==null) {
					dbs = new LinkedHashSet<>();
					this.errorMessages.put(DB_ACCESS_DENIED,dbs);
				}
				dbs.add(dbName);
            
			}
		} else if (e.getMessage().toLowerCase().contains("permission to perform this action")) {
			Set<String> actions = this.errorMessages.get(ACTION_ACCESS_DENIED);
			if (actions==null) {
				actions = new LinkedHashSet<>();
				this.errorMessages.put(ACTION_ACCESS_DENIED,actions);
			}
			actions.add(query.substring(0,Math.min(55, query.length())));
			
		} else if (e.getMessage().toLowerCase().contains("permission was denied on the object")) {
			// For example, "The SELECT permission was denied on the object 'x', database 'y'."
			// puts "'x', database 'y'." under SELECT_DENIED. The key is built from the action text
			// in the message.
			Matcher m = Pattern.compile(".*the (.+) permission was denied on the object (.+)$",
				Pattern.CASE_INSENSITIVE).matcher(e.getMessage());
			if (m.matches()) {
				String action = m.group(1);
				String obj = m.group(2);
				Set<String> objs = this.errorMessages.get(action+"_DENIED");
				if (objs==null) {
					objs = new LinkedHashSet<>();
					this.errorMessages.put(action+"_DENIED",objs);
				}
				objs.add(obj);
			}			
		} else if (e.getMessage().toLowerCase().contains("fatal error")) {
			Set<String> objs = this.errorMessages.get(FATAL_ERROR);
			if (objs==null) {
				objs = new LinkedHashSet<>();
				this.errorMessages.put(FATAL_ERROR,objs);
			}
			objs.add(query.substring(0,Math.min(120, query.length())));
		} else if (e.getMessage().toLowerCase().contains("connection reset")) {
			Set<String> objs = this.errorMessages.get(FATAL_ERROR);
			if (objs==null) {
				objs = new LinkedHashSet<>();
				this.errorMessages.put(FATAL_ERROR,objs);
			}
			objs.add("Connection reset during query: "+query.substring(0,Math.min(120, query.length())));
		} else {
			Set<String> objs = this.errorMessages.get(UNCATEGORIZED);
			if (objs==null) {
				objs = new LinkedHashSet<>();
				this.errorMessages.put(UNCATEGORIZED,objs);
			}
			objs.add(query.substring(0,Math.min(65, query.length()))+" - "+e.getMessage());
		}
		} catch (Exception err) {
			log.warn("Failed to log error: "+err.getMessage(),err);
		}
	}
	
	/**
	 * Returns null when aborted or when the query throws SQLException. That exception is recorded
	 * through logSqlException rather than rethrown, and other exceptions propagate.
	 */
	public List<ResultTable> makeQueryMultiple(QueryService service, String query)
	{
		if (isAborted()) { 
			if (!abortPrinted) { 
				log.error("ERROR: Probe is aborted. Skipping queries beginning from query "+query);
			}
			// The flag is never reset, so only the first skipped query is logged, even if the
			// abort flag is later cleared.
			abortPrinted=true;
			return null;
		}
		List<ResultTable> t=null;
		try {
			t = service.queryMultiple(query);
		} catch (SQLException e) {
			logSqlException(query,e);
		}
		return t;
	} 

	/**
	 * Works like makeQueryMultiple but returns a single result table.
	 */
	public ResultTable makeQuery(QueryService service, SqlQuery query) {
		if (isAborted()) { 
			if (!abortPrinted) { 
				log.error("ERROR: Probe is aborted. Skipping queries beginning from query "+query);
			}
			abortPrinted=true;
			return null;
		}
		ResultTable t = null;
		try{
			t =  service.query(query);
		} catch (SQLException e) {
			logSqlException(query.toString(),e);
		}
		return t;
	} 
	
	public ResultTable makeQuery(QueryService service, String query) {
		return makeQuery(service,new SqlQuery(query));
	}

	/**
	 * Reads the InstalledInstances registry value, taking column 1 of each row as an instance
	 * name. Only names with a positive TCP port from the lookup are kept, with server name and
	 * version left null. Null means the registry read failed or was skipped by an abort.
	 */
	public List<MSSQLInstance> getInstancesFromRegistry(QueryService service) {
		ResultTable instances = makeQuery(service,"USE Master; EXEC xp_regread 'HKEY_LOCAL_MACHINE', 'SOFTWARE\\Microsoft\\Microsoft SQL Server', 'InstalledInstances'");
		if (instances == null) {
			log.warn("Could not read from Windows Registry. The user access level may be too low.");
			return null;
		}
		List<MSSQLInstance> toReturn = new ArrayList<>();
		for (int i=0;i<instances.getRowCount();i++) {
			String instName = instances.getRow(i).getObjectAsString(1);
			int port = getInstancePortFromRegistry(instName,service);
			if (instName!=null && !instName.isEmpty() && port>0) { 
				toReturn.add(new MSSQLInstance(null,instName,null,port)); 
			} 
		}
		return toReturn;
	}

	/**
	 * Calls the service directly, so the abort flag is not checked and failures are not recorded
	 * as categories. Gives -1 on SQL error, an empty result or a missing or non-numeric value.
	 */
	private int getInstancePortFromRegistry(String instName,QueryService service) {
		// Reads TcpPort under the instance's own key; for example, instance SQL1 gives
		// ...\SQL1\MSSQLServer\SuperSocketNetLib\Tcp.
		String query= "USE Master; EXEC xp_regread 'HKEY_LOCAL_MACHINE', 'SOFTWARE\\Microsoft\\Microsoft SQL Server\\"+instName+"\\MSSQLServer\\SuperSocketNetLib\\Tcp', 'TcpPort'";
		ResultTable port;
		try {
			port = service.query(query);
		} catch (SQLException e) {
			log.warn("Failed to get port for instance '"+instName+"' from Windows Registry > "+e);
			return -1;
		}
		if (port.getRowCount()<1) {
			log.warn("No result when asking for port of instance: "+instName);
			return -1;
		}
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a null value ends in -1
			// as well.
			return Integer.parseInt(port.getRow(0).getObjectAsString(1));
		} catch (NumberFormatException e) {
			log.warn("No static port for instance: "+instName);
			return -1;
		}
	}

	/**
	 * Formats the first six bytes of the NetworkAddress value as twelve uppercase hex digits with
	 * no separators. For example, bytes 0, 26, -1 begin "001AFF", because Formatter treats a
	 * negative byte as unsigned. Any other outcome gives an empty set, not null.
	 */
	public Set<String> getMacsFrom2000Registry(QueryService service) {		
		Set<String> macs = new HashSet<>();
		ResultTable morePossibleMACs = makeQuery(service,"USE Master; EXEC xp_regread 'HKEY_LOCAL_MACHINE', 'SOFTWARE\\Description\\Microsoft\\rpc\\UuidTemporaryData', 'NetworkAddress'");
		if (morePossibleMACs == null || morePossibleMACs.getRowCount() < 1) {
			log.debug("Could not read from Windows Registry. The user access level may be too low.");
			return macs;
		}
		Object value = morePossibleMACs.getRow(0).getObject(1);
		if (!(value instanceof byte[]) || ((byte[]) value).length < 6) {
			return macs;
		}
		byte[] bytes = (byte[]) value;
	    macs.add(String.format("%02X%02X%02X%02X%02X%02X",
	    		bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]));
		return macs;
	}

}
