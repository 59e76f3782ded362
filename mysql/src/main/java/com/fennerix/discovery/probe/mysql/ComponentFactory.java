/*
 * Turns answers from a MySQL server into model objects: a computer system, a database system with
 * its variables, status counters, replication data, engines and users, one common database per
 * schema, a database service, and IP and LAN endpoints. Every query goes through Helper.makeQuery,
 * which logs an SQLException and returns null, so a block of attributes is skipped when its query
 * failed. Instance IDs are chained: the database system ID is built from the computer system's ID,
 * and each database ID from the database system's ID. So makeComputerSystem must run before
 * makeDatabaseSystem, and makeDatabaseSystem before makeCommonDatabase.
 */
package com.fennerix.discovery.probe.mysql;

import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.model.ModelUtil;
import com.fennerix.validation.ip.IPAddressValidator;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This Class creates the Components of an discovered MySQL Server (<code>{@link DatabaseSystem}</code>) and its network components(<code>{@link IPProtocolEndpoint}</code>).
 *
 */
public class ComponentFactory {
	/**
	 * Receives the debug messages logged when a query result is missing.
	 */
	private Logger log; 
	/**
	 * Model instance that every created object is attached to; it is shared with the caller.
	 */
	private ModelInstanceImpl mInst;
	/**
	 * Runs queries and turns an SQLException into a null result.
	 */
	private Helper helper;
	/**
	 * Source of query results, server variables, status values, slave data and the server IP.
	 */
	private QueryService querySrv;
	
	public ComponentFactory(ModelInstanceImpl mInst, Helper helper, QueryService querySrvv){
		log = LoggerFactory.getLogger(this.getClass());
		this.mInst = mInst;
		this.helper = helper;
		this.querySrv = querySrvv;
	}
	
	/**
	 * Builds one DatabaseSystem from several independent queries; any of them may be null, and
	 * then only its attributes are left unset instead of the whole method stopping. The cs
	 * argument only supplies the prefix of the instance ID.
	 */
	public DatabaseSystem makeDatabaseSystem(ComputerSystem cs){
		DatabaseSystem dbSys = new DatabaseSystem(mInst);
		// These queries all run before any result is used; the user and engine tables are only
		// read near the end of the method.
		ResultTable userTable = helper.makeQuery(querySrv,"SELECT * FROM mysql.user");
		ResultTable storageEngines = helper.makeQuery(querySrv,"SELECT * from information_schema.ENGINES");
		ResultTable slaveHosts = helper.makeQuery(querySrv,"SHOW SLAVE HOSTS;");
		ResultTable varTable = helper.makeQuery(querySrv,"SHOW variables;");
		// Variable lookups run only when SHOW variables returned a table. Most values are stored
		// as strings; a few are parsed into Long or Integer, which needs the variable to hold
		// plain integer text.
		if (varTable != null){
			/*
			 * Get some Variables
			 */
			dbSys.setCustomAttribute("architecture",querySrv.getVariable("version_compile_machine"));
			dbSys.setCustomAttribute("autocommit", querySrv.getVariable("autocommit"));
			dbSys.setCustomAttribute("base_directory",querySrv.getVariable("basedir"));
			dbSys.setCustomAttribute("binlog_size", Long.parseLong(querySrv.getVariable("binlog_cache_size")));
			dbSys.setCustomAttribute("binlog_format", querySrv.getVariable("binlog_format"));
			dbSys.setCustomAttribute("charset_database", querySrv.getVariable("character_set_database"));
			dbSys.setCustomAttribute("charset_server", querySrv.getVariable("character_set_server"));
			dbSys.setCustomAttribute("charset_system", querySrv.getVariable("character_set_system"));
			dbSys.setCustomAttribute("connect_timeout", Long.parseLong(querySrv.getVariable("connect_timeout")));
			dbSys.setCustomAttribute("data_directory", querySrv.getVariable("datadir"));
			dbSys.setCustomAttribute("date_format", querySrv.getVariable("date_format"));
			dbSys.setCustomAttribute("datetime_format", querySrv.getVariable("datetime_format"));
			dbSys.setCustomAttribute("delayed_insert_limit", querySrv.getVariable("delayed_insert_limit"));
			dbSys.setCustomAttribute("delayed_insert_timeout", querySrv.getVariable("delayed_insert_timeout"));
			dbSys.setCustomAttribute("error_count", querySrv.getVariable("error_count"));
			dbSys.setCustomAttribute("flush", querySrv.getVariable("flush"));
			dbSys.setCustomAttribute("flush_time", querySrv.getVariable("flush_time"));
			dbSys.setCustomAttribute("general_query_log mode", querySrv.getVariable("general_log"));
			dbSys.setCustomAttribute("general_query_log_file", querySrv.getVariable("general_log_file"));
			dbSys.setCustomAttribute("hostname", querySrv.getVariable("hostname"));
			// The server's hostname doubles as the system name.
			dbSys.setName(querySrv.getVariable("hostname"));
			dbSys.setCustomAttribute("interactive_timeout", querySrv.getVariable("interactive_timeout"));
			dbSys.setCustomAttribute("key_buffer_size", querySrv.getVariable("key_buffer_size"));
			dbSys.setCustomAttribute("language", querySrv.getVariable("language"));
			dbSys.setCustomAttribute("large_files_support", querySrv.getVariable("large_files_support"));
			dbSys.setCustomAttribute("license", querySrv.getVariable("license"));
			// Parsed as a double and then truncated to long, so a fractional value such as 2.5 is
			// stored as 2.
			dbSys.setCustomAttribute("logs_expire_days", (long) Double.parseDouble(querySrv.getVariable("expire_logs_days")));
			dbSys.setCustomAttribute("long_query_time", querySrv.getVariable("long_query_time"));
			dbSys.setCustomAttribute("os", querySrv.getVariable("version_compile_os"));
			dbSys.setCustomAttribute("os_version", querySrv.getVariable("version"));
			dbSys.setCustomAttribute("max_allowed_packet", Long.parseLong(querySrv.getVariable("max_allowed_packet")));
			dbSys.setCustomAttribute("max_binlog_size", Long.parseLong(querySrv.getVariable("max_binlog_size")));
			dbSys.setCustomAttribute("max_connect_errors", Integer.parseInt(querySrv.getVariable("max_connect_errors")));
			dbSys.setCustomAttribute("max_connections", Integer.parseInt(querySrv.getVariable("max_connections")));
			dbSys.setCustomAttribute("max_delayed_threads", querySrv.getVariable("max_delayed_threads"));
			dbSys.setCustomAttribute("max_error_count", querySrv.getVariable("max_error_count"));
			dbSys.setCustomAttribute("max_heap_table_size", querySrv.getVariable("max_heap_table_size"));
			dbSys.setCustomAttribute("max_insert_delayed_threads", querySrv.getVariable("max_insert_delayed_threads"));
			dbSys.setCustomAttribute("max_join_size", querySrv.getVariable("max_join_size"));
			dbSys.setCustomAttribute("max_length_for_sort_data", querySrv.getVariable("max_length_for_sort_data"));
			dbSys.setCustomAttribute("max_long_data_size", querySrv.getVariable("max_long_data_size"));
			dbSys.setCustomAttribute("max_prepared_stmt_count", querySrv.getVariable("max_prepared_stmt_count"));
			dbSys.setCustomAttribute("max_relay_log_size", querySrv.getVariable("max_relay_log_size"));
			dbSys.setCustomAttribute("max_seeks_for_key", querySrv.getVariable("max_seeks_for_key"));
			dbSys.setCustomAttribute("max_sort_length", querySrv.getVariable("max_sort_length"));
			dbSys.setCustomAttribute("max_sp_recursion_depth", querySrv.getVariable("max_sp_recursion_depth"));
			dbSys.setCustomAttribute("max_tmp_tables", querySrv.getVariable("max_tmp_tables"));
			dbSys.setCustomAttribute("max_user_connections", querySrv.getVariable("max_user_connections"));
			dbSys.setCustomAttribute("max_write_lock_count", querySrv.getVariable("max_write_lock_count"));
			dbSys.setCustomAttribute("min_examined_row_limit", querySrv.getVariable("min_examined_row_limit"));
			dbSys.setCustomAttribute("old_alter_table", querySrv.getVariable("old_alter_table"));
			dbSys.setCustomAttribute("old_passwords", querySrv.getVariable("old_passwords"));
			dbSys.setCustomAttribute("open_files_limit", querySrv.getVariable("open_files_limit"));
			dbSys.setCustomAttribute("plugin_dir", querySrv.getVariable("plugin_dir"));
			// Stored as a string; the same variable is read again for the instance ID and by
			// makeDatabaseService.
			dbSys.setCustomAttribute("port", querySrv.getVariable("port"));
			dbSys.setCustomAttribute("query_alloc_block_size", querySrv.getVariable("query_alloc_block_size"));
			dbSys.setCustomAttribute("query_cache_limit", Long.parseLong(querySrv.getVariable("query_cache_limit")));
			dbSys.setCustomAttribute("query_cache_min_res_unit", querySrv.getVariable("query_cache_min_res_unit"));
			dbSys.setCustomAttribute("query_cache_size", Long.parseLong(querySrv.getVariable("query_cache_size")));
			dbSys.setCustomAttribute("query_cache_type", querySrv.getVariable("query_cache_type"));
			dbSys.setCustomAttribute("query_cache_wlock_invalidate", querySrv.getVariable("query_cache_wlock_invalidate"));
			dbSys.setCustomAttribute("range_alloc_block_size", querySrv.getVariable("range_alloc_block_size"));
			dbSys.setCustomAttribute("read_only", querySrv.getVariable("read_only"));
			dbSys.setCustomAttribute("relay_log", querySrv.getVariable("relay_log"));
			dbSys.setCustomAttribute("relay_log_index", querySrv.getVariable("relay_log_index"));
			dbSys.setCustomAttribute("relay_log_info_file", querySrv.getVariable("relay_log_info_file"));
			dbSys.setCustomAttribute("relay_log_purge", querySrv.getVariable("relay_log_purge"));
			dbSys.setCustomAttribute("relay_log_info_file", querySrv.getVariable("relay_log_info_file"));
			dbSys.setCustomAttribute("relay_log_space_limit", querySrv.getVariable("relay_log_space_limit"));
			dbSys.setCustomAttribute("secure_auth", querySrv.getVariable("secure_auth"));
			// Kept as a string because the slave-host loop below compares it with equals against
			// the text of the server id column.
			dbSys.setCustomAttribute("server_id", querySrv.getVariable("server_id"));
			dbSys.setCustomAttribute("socket", querySrv.getVariable("socket"));
			dbSys.setCustomAttribute("sort_buffer_size", querySrv.getVariable("sort_buffer_size"));
			dbSys.setCustomAttribute("sql_big_selects", querySrv.getVariable("sql_big_selects"));
			dbSys.setCustomAttribute("sql_big_tables", querySrv.getVariable("sql_big_tables"));
			dbSys.setCustomAttribute("sql_max_join_size", querySrv.getVariable("sql_max_join_size"));
			dbSys.setCustomAttribute("storage_engine", querySrv.getVariable("storage_engine"));
			dbSys.setCustomAttribute("table_type", querySrv.getVariable("table_type"));
			dbSys.setCustomAttribute("thread_cache_size", Long.parseLong(querySrv.getVariable("thread_cache_size")));
			dbSys.setCustomAttribute("thread_handling", querySrv.getVariable("thread_handling"));
			dbSys.setCustomAttribute("time_format", querySrv.getVariable("time_format"));
			dbSys.setCustomAttribute("time_zone", querySrv.getVariable("time_zone"));
			dbSys.setCustomAttribute("timestamp", querySrv.getVariable("timestamp"));
			dbSys.setCustomAttribute("tmp_table_size", Long.parseLong(querySrv.getVariable("tmp_table_size")));
			dbSys.setCustomAttribute("version_number", querySrv.getVariable("version"));
			dbSys.setCustomAttribute("wait_timeout", querySrv.getVariable("wait_timeout"));
			dbSys.setCustomAttribute("warning_count", querySrv.getVariable("warning_count"));

		}
		
		ResultTable statTable = helper.makeQuery(querySrv,"SHOW GLOBAL STATUS;");
		// Status counters are read only when SHOW GLOBAL STATUS returned a table; the counters
		// that are parsed need integer text.
		if (statTable != null){
			/*
			 * Get some statistics
			 */
			dbSys.setCustomAttribute("aborted_connects", querySrv.getStatus("Aborted_connects"));
			dbSys.setCustomAttribute("bytes_received", Long.parseLong(querySrv.getStatus("Bytes_received")));
			dbSys.setCustomAttribute("bytes_sent", Long.parseLong(querySrv.getStatus("Bytes_sent")));
			dbSys.setCustomAttribute("compression", querySrv.getStatus("Compression"));
			dbSys.setCustomAttribute("connections", querySrv.getStatus("Connections"));
			dbSys.setCustomAttribute("max_used_connections", Long.parseLong(querySrv.getStatus("Max_used_connections")));
			dbSys.setCustomAttribute("open_files", Long.parseLong(querySrv.getStatus("Open_files")));
			dbSys.setCustomAttribute("open_tables", Long.parseLong(querySrv.getStatus("Open_tables")));
			dbSys.setCustomAttribute("opened_files", Long.parseLong(querySrv.getStatus("Opened_files")));
			dbSys.setCustomAttribute("opened_tables", Long.parseLong(querySrv.getStatus("Opened_tables")));
			dbSys.setCustomAttribute("slave_running", querySrv.getStatus("Slave_running"));
			dbSys.setCustomAttribute("queries", Long.parseLong(querySrv.getStatus("Queries")));
			dbSys.setCustomAttribute("query_cache_hits", Long.parseLong(querySrv.getStatus("Qcache_hits")));
			dbSys.setCustomAttribute("questions", Long.parseLong(querySrv.getStatus("Questions")));
			dbSys.setCustomAttribute("uptime", Long.parseLong(querySrv.getStatus("Uptime")));
			dbSys.setCustomAttribute("uptime_since_flush", Long.parseLong(querySrv.getStatus("Uptime_since_flush_status")));
		}
		
		// SHOW SLAVE STATUS is tried unless slave_running was recorded as OFF, so it is also
		// attempted when the status block was skipped and the attribute was never set.
		if (!ModelUtil.safeEquals(dbSys.getCustomAttribute("slave_running"), "OFF")){
			ResultTable slaveTable = helper.makeQuery(querySrv,"SHOW SLAVE STATUS;");
			if (slaveTable != null){
				/*
				 * Get slave data
				 */
				dbSys.setCustomAttribute("master_host", querySrv.getSlavedata("Master_Host"));
				dbSys.setCustomAttribute("master_user", querySrv.getSlavedata("Master_User"));
				dbSys.setCustomAttribute("master_port", querySrv.getSlavedata("Master_Port"));
				dbSys.setCustomAttribute("seconds_behind_master", querySrv.getSlavedata("Seconds_Behind_Master"));
			}
		}
		// Each SHOW SLAVE HOSTS row is read as server id, host, port and master id. A row whose
		// server id equals this server's id sets master_server_id, and a row whose master id
		// equals it adds that server id to slaves. Example: with server_id 1 and rows (2,…,1) and
		// (3,…,1), slaves becomes [2, 3].
		if (slaveHosts != null){
			/*
			 * Get slave/master Info
			 */
			String masterSlave="";
			String mySqlID="";
			ArrayList<String> slaves = new ArrayList<String>();
			for (int i=0; i<slaveHosts.getRowCount();i++){
				ResultTableRow slr = slaveHosts.getRow(i);
				String server_id=slr.data[0].toString();
				String host=slr.data[1].toString();
				String port=slr.data[2].toString();
				String master_id=slr.data[3].toString();
				if (server_id.equals(dbSys.getCustomAttribute("server_id"))){
					dbSys.setCustomAttribute("master_server_id", master_id);
				}
				if (master_id.equals(dbSys.getCustomAttribute("server_id"))){
					slaves.add(server_id);
				}
			}
			// The slaves attribute is set only when at least one slave was found, so an absent
			// attribute means none.
			if (slaves.size()>0)
				dbSys.setCustomAttribute("slaves", slaves);
		}
		/*
		 * Miscellaneous
		 */
		dbSys.setCustomAttribute("type", "MySQL");
		dbSys.setProperty("elementLabel","MySQLDbSys");
		
		/*
		 * Get local storage engines
		 */
		if (storageEngines != null){
			// Engines whose second column is exactly NO go to unsupported_engines; any other
			// value, such as YES or DEFAULT, counts as supported.
			ArrayList<String> se=new ArrayList<String>();
			ArrayList<String> sen=new ArrayList<String>();
			for (int i=0; i<storageEngines.getRowCount();i++){
				ResultTableRow slr = storageEngines.getRow(i);
				if(slr.data[1].equals("NO")){
					sen.add(slr.data[0].toString());
				}
				else{
					se.add(slr.data[0].toString());
				}
			}
			dbSys.setCustomAttribute("supported_engines", se);
			dbSys.setCustomAttribute("unsupported_engines", sen);
		}
		else {
			log.debug("Error while getting Storage Engines. Query returned null.");
		}
		
		/*
		 * Get users
		 */
		if (userTable != null){
			// Each row becomes its second column, an @, then its first column, so a row
			// (localhost, root) yields root@localhost.
			ArrayList<String> userlist=new ArrayList<String>();
			for(int i=0;i<userTable.getRowCount();i++){
				ResultTableRow usr = userTable.getRow(i);
				StringBuilder username = new StringBuilder();
				username.append(usr.data[1].toString()).append("@").append(usr.data[0].toString());
				userlist.add(username.toString());
			}
			dbSys.setCustomAttribute("users", userlist);
		}
		else {
			log.debug("Error while getting Users. Query returned null.");
		}
		/*
		 * Add IP
		 */
		dbSys.setCustomAttribute("ip", querySrv.getIP());
		
		/*
		 * Set InstanceID
		 */
		dbSys.setInstanceID(new StringBuilder().append(cs.getInstanceID()).append(":").append(querySrv.getVariable("port")).toString());
		// The instance ID just set is the computer system ID, a colon and the port; for example,
		// myssql.cs.10.0.0.5 with port 3306 gives myssql.cs.10.0.0.5:3306, and makeCommonDatabase
		// builds on it.
		return dbSys;
	}
	
	/**
	 * Creates one CommonDatabase per SHOW DATABASES row, or an empty array when that query failed.
	 * Size and date figures come from grouped information_schema queries and are matched to each
	 * database by name, so a database with no match keeps those attributes unset.
	 */
	public CommonDatabase[] makeCommonDatabase(DatabaseSystem dbSys){
		
		// For each schema, sums the bytes used by data plus indexes and the bytes free over all
		// its tables.
		ResultTable dbSizes = helper.makeQuery(querySrv,"SELECT table_schema \"Data Base Name\", sum( data_length + index_length ) \"Data Base Size in B\", sum( data_free )"+ " \"Free Space in B\" FROM information_schema.TABLES GROUP BY table_schema;");
		ResultTable dbNames = helper.makeQuery(querySrv,"SHOW DATABASES");
		ResultTable dates = helper.makeQuery(querySrv,"SELECT MAX(UPDATE_TIME), MAX(CREATE_TIME), TABLE_SCHEMA FROM information_schema.TABLES GROUP BY TABLE_SCHEMA ORDER BY 1, 2;");

		// Sizing the array to zero when dbNames is null also stops the loop below, which reads
		// dbNames rows, from running.
		CommonDatabase[] comDbs = new CommonDatabase[dbNames != null ? dbNames.getRowCount() : 0];

		for (int i=0;i<comDbs.length;i++){
			comDbs[i] = new CommonDatabase(mInst);
			CommonDatabase db = comDbs[i];
			db.setName(dbNames.getRow(i).data[0].toString());
			// The table count comes from a separate SHOW TABLES per database, with the name quoted
			// so that names with special characters still form valid SQL.
			ResultTable table = helper.makeQuery(querySrv,new StringBuilder().append("SHOW TABLES IN ").append(quoteIdentifier(db.getName())).append(";").toString());
			if(dbSizes != null){
				// databases without tables have no size row, so match by name
				for (int row=0;row<dbSizes.getRowCount();row++){
					if(db.getName().equals(dbSizes.getRow(row).data[0])){
						db.setCustomAttribute("database_size", Long.parseLong(dbSizes.getRow(row).data[1].toString()));
						db.setCustomAttribute("free_space", Long.parseLong(dbSizes.getRow(row).data[2].toString()));
					}
				}
			}
			
			// A dates row is matched on its third column, the schema name. The pattern uses kk,
			// hours 1 to 24, and requires milliseconds; if parsing fails, the exception is printed
			// and last_modified may already be set while creation_date is not.
			for (int sel=0;dates != null && sel<dates.getRowCount();sel++){
				if (dates.getRow(sel).data[2].equals(db.getName())){
					// A schema whose newest update time is null is skipped, leaving both date
					// attributes unset.
					if(dates.getRow(sel).data[0]!=null){
						try {
							SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss.SSS");
							db.setCustomAttribute("last_modified", formatter.parse(dates.getRow(sel).data[0].toString()).getTime());
							db.setCustomAttribute("creation_date", formatter.parse(dates.getRow(sel).data[1].toString()).getTime());
						} catch (ParseException e1) {
							e1.printStackTrace();	
						}
						}
				}
			}	
			if (table != null){
				// number_of_tables is the row count of SHOW TABLES, so an empty database records
				// 0.
				db.setCustomAttribute("number_of_tables", table.getRowCount());
			}
			else{
				log.debug("Error while getting Tables. Query returned null.");
			}
			db.setCustomAttribute("type", "MySQL");
			// Only information_schema and mysql are flagged as system databases; every other name,
			// including performance_schema, gets false.
			if (db.getName().equals("information_schema")||db.getName().equals("mysql")) {
				db.setCustomAttribute("is_system_database", true);
			}
			else{
				db.setCustomAttribute("is_system_database", false);
			}
			// The ID is the database system ID, a dot and the name, e.g.
			// myssql.cs.10.0.0.5:3306.shop.
			db.setInstanceID(new StringBuilder().append(dbSys.getInstanceID()).append(".").append(dbNames.getRow(i).data[0].toString()).toString());
		}
		
		return comDbs;	
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
	 */
	static String quoteIdentifier(String name){
		return new StringBuilder().append('`').append(name.replace("`", "``")).append('`').toString();
	}

	/**
	 * Prefers targetIP, and falls back to the server IP from the query service when targetIP is
	 * not a valid non-loopback address; if neither qualifies, nothing is created. Otherwise it
	 * builds an IP endpoint and a LAN endpoint, then links the computer system to the LAN endpoint
	 * and the LAN endpoint to the IP endpoint.
	 */
	public void makeNetworkComponents(String targetIP, ComputerSystem sysComp){
	
		String ipStr = targetIP;
	
		if (!IPAddressValidator.get().isValidNonLoopbackIP(ipStr)){
			ipStr = querySrv.getIP();
		}
		/*
		 * Validate
		 */
		if (IPAddressValidator.get().isValidNonLoopbackIP(ipStr)){
			/*
			 * Make IP
			 */
			IPProtocolEndpoint ipEp = new IPProtocolEndpoint(mInst);
			ipEp.setInstanceID(ipStr);
			// Any valid address that is not IPv4 is stored as IPv6.
			if (IPAddressValidator.get().isValidAddressIPv4(ipStr)){
				ipEp.setIPv4Address(ipStr);
				ipEp.setProperty("elementLabel", "IPv4");
			}
			else{
				ipEp.setIPv6Address(ipStr);
				ipEp.setProperty("elementLabel", "IPv6");
			}
		
			/*
			 * Make LAN endpoint
			 */
			LANEndpoint lanEp = new LANEndpoint(mInst);
			// One LAN endpoint per computer system, identified by its ID plus .lan.
			lanEp.setInstanceID(new StringBuilder().append(sysComp.getInstanceID()).append(".lan").toString()); 
			sysComp.assocAddHostedAccessPointDependent(lanEp);
			lanEp.assocAddBindsToLANEndpointDependent(ipEp);
		}
	}
	
	/**
	 * Returns null when the port variable is missing or empty, so callers must check the result.
	 * The instance ID combines the computer system ID, .dbservice. and the port, e.g.
	 * myssql.cs.10.0.0.5.dbservice.3306.
	 */
	public DatabaseService makeDatabaseService(ComputerSystem cs){
		String port = querySrv.getVariable("port");
		if (port == null || port.isEmpty()){
			return null;
		}
		String host = querySrv.getVariable("hostname");
		String dbInst = new StringBuilder().append(cs.getInstanceID()).append(".dbservice.").append(port).toString();
		DatabaseService dbSvc = new DatabaseService(mInst);
		dbSvc.setInstanceID(dbInst);
		dbSvc.setElementName("MySQLService");
		
		// hostName is added only when the hostname variable has text; port is always added.
		if (host != null && !host.isEmpty()){
			dbSvc.setCustomAttribute("hostName", host);
		}
		dbSvc.setCustomAttribute("port", port);
		
		return dbSvc;
	}
	
	/**
	 * Uses the hostname in the ID only when it contains a dot after the first character, so
	 * db1.corp gives myssql.cs.db1.corp, while a plain db1 falls back to the IP, as in
	 * myssql.cs.10.0.0.5.
	 */
	public ComputerSystem makeComputerSystem(){
		ComputerSystem cs = new ComputerSystem(mInst);
		String cmk_SysInstID;
		String hostname = querySrv.getVariable("hostname");
		if (hostname != null && !hostname.isEmpty() && hostname.indexOf('.')>0){
			cmk_SysInstID = new StringBuilder().append("myssql.cs.").append(hostname).toString();
		}
		else{
			cmk_SysInstID = new StringBuilder().append("myssql.cs.").append(querySrv.getIP()).toString();
		}
		// The name is the hostname even when the ID used the IP, and it may be null.
		cs.setName(hostname);
		cs.setInstanceID(cmk_SysInstID);
		return cs;
	}
	
	/**
	 * Uses the query service passed in rather than the field, and labels the address IPv4 without
	 * checking its format; the address also serves as the instance ID.
	 */
	public IPProtocolEndpoint makeIpProtocolEndPoint(QueryService queryService) throws UnknownHostException{
		IPProtocolEndpoint ip = new IPProtocolEndpoint(mInst);
		String ipaddresstring = queryService.getIP();
		ip.setIPv4Address(ipaddresstring);
		ip.setInstanceID(ipaddresstring);
		ip.setProperty("elementLabel", "IPv4");
		return ip;
	}
	

}
