/*
 * Holds the SQL Server query texts the probe runs and fills in their %NAME% placeholders. prepare
 * scans a template for one placeholder name and replaces every occurrence with the value's text.
 * quoteFor escapes each insertion according to the character just before the placeholder:
 * bracketed identifiers and single-quoted literals get their closing delimiter doubled. A template
 * with several placeholders needs one prepare call per name.
 */
package com.fennerix.discovery.probe.mssql;

public class SQLQueries {
	/**
	 * Gives the minutes between local server time and UTC, positive when the server clock is
	 * ahead, e.g. 60 for UTC+1.
	 */
	public static final String UTC_OFFSET = "SELECT DATEDIFF(MINUTE, GETUTCDATE(), GETDATE())";
    public static final String LOGIN_INFO = "SELECT HOST_NAME() AS host_name, SUSER_NAME() user_name";
    public static final String DATABASES = "SELECT * FROM sys.databases";
    public static final String SYS_CONFIGURATIONS = "SELECT * FROM sys.configurations";
    public static final String AVAILABILITY_GROUP_LISTENERS = "SELECT * FROM sys.availability_group_listeners";
    public static final String BLOCKING_SESSIONS = "SELECT * FROM sys.dm_exec_requests where blocking_session_id <> 0";
    /**
     * %DATABASEID% follows "=", with neither a bracket nor a quote before it, so prepare inserts
     * the value text unescaped.
     */
    public static final String DATABASE_QUERY_STATISTICS = "SELECT * FROM sys.dm_exec_query_stats AS deqs CROSS APPLY sys.dm_exec_sql_text(deqs.sql_handle) AS dest WHERE dbid=%DATABASEID% ORDER BY total_worker_time DESC";
    public static final String QUERY_STATISTICS_COUNTS = "SELECT dbid, SUM(total_worker_time) as total_worker_time, COUNT(text) as total_queries FROM sys.dm_exec_query_stats AS deqs CROSS APPLY sys.dm_exec_sql_text(deqs.sql_handle) AS dest GROUP BY dbid";
    /**
     * file_id 2 is labelled Log and every other file Data. disk_location takes the first two
     * characters of the physical path, e.g. "C:".
     */
    public static final String IO_VIRTUAL_FILE_STATS = "SELECT a.io_stall, a.io_stall_read_ms, a.io_stall_write_ms, a.num_of_reads, a.num_of_writes, a.sample_ms, a.num_of_bytes_read, a.num_of_bytes_written, a.io_stall_write_ms, a.size_on_disk_bytes, a.database_id, b.name, a.file_id, db_file_type = CASE WHEN a.file_id = 2 THEN 'Log' ELSE 'Data' END, UPPER(SUBSTRING(b.physical_name, 1, 2)) AS disk_location FROM sys.dm_io_virtual_file_stats (NULL, NULL) a JOIN sys.master_files b ON a.file_id = b.file_id AND a.database_id = b.database_id ORDER BY a.io_stall DESC";
    /**
     * The USE [%DATABASENAME%] prefix switches database before the select. The bracket before the
     * placeholder makes prepare double any "]" in the name.
     */
    public static final String USER_CREATED_STATS = "USE [%DATABASENAME%]; SELECT st.name AS TableName, ss.name AS StatisticName FROM sys.stats ss JOIN sys.tables st ON ss.object_id=st.object_id WHERE ss.user_created = 1 ORDER BY st.name, ss.name;";
    /**
     * xp_readerrorlog reads the current error log, filtered to lines containing both "Failed" and
     * "Login", newest first. %STARTDATE% sits inside quotes, so any quote in its value is doubled.
     */
    public static final String ERROR_LOG_FAILED_LOGINS = "exec xp_readerrorlog 0, 1, N'Failed', N'Login', '%STARTDATE%', '21000101', 'DESC';";
    public static final String SERVER_ROLES = "SELECT sys.server_role_members.role_principal_id, role.name AS RoleName, sys.server_role_members.member_principal_id, member.name AS MemberName FROM sys.server_role_members JOIN sys.server_principals AS role ON sys.server_role_members.role_principal_id = role.principal_id JOIN sys.server_principals AS member ON sys.server_role_members.member_principal_id = member.principal_id;";
    public static final String SYS_PROCESSES = "SELECT * FROM sys.sysprocesses";
    public static final String EXEC_SESSIONS = "SELECT * FROM sys.dm_exec_sessions WHERE host_name IS NOT NULL";
    public static final String SERVER_CREDENTIALS = "SELECT * FROM sys.credentials"; 
    public static final String JOBS_LIST = "EXEC MSDB.DBO.sp_HELP_JOB";  // Don't add a ";"
    /**
     * %JOBID% is inside single quotes, so prepare doubles any quote in the job id text.
     */
    public static final String JOBS_STEPS = "SELECT * FROM MSDB.dbo.sysjobsteps WHERE job_id = '%JOBID%'";;
    public static final String JOBS_SERVERS = "SELECT * FROM MSDB.dbo.sysjobservers WHERE job_id = '%JOBID%'";
    public static final String JOB_SCHEDULES = "SELECT * FROM MSDB.dbo.sysjobschedules";
    public static final String SYS_SCHEDULES = "SELECT * FROM MSDB.dbo.sysschedules";
    public static final String DM_SERVER_SERVICES = "SELECT * FROM sys.dm_server_services";
    public static final String HADR_AUTO_PAGE_REPAIR = "SELECT * FROM sys.dm_hadr_auto_page_repair";
    public static final String HADR_GROUP_STATES = "SELECT * FROM sys.dm_hadr_availability_group_states";
    public static final String HADR_REPLICA_CLUSTER_NODES = "SELECT * FROM sys.dm_hadr_availability_replica_cluster_nodes";
    public static final String HADR_REPLICA_CLUSTER_STATES = "SELECT * FROM sys.dm_hadr_availability_replica_cluster_states";
    public static final String HADR_REPLICA_STATES = "SELECT * FROM sys.dm_hadr_availability_replica_states";
    public static final String HADR_CLUSTER = "SELECT * FROM sys.dm_hadr_cluster";
    public static final String HADR_CLUSTER_MEMBERS = "SELECT * FROM sys.dm_hadr_cluster_members";
    public static final String HADR_CLUSTER_NETWORKS = "SELECT * FROM sys.dm_hadr_cluster_networks";
    public static final String HADR_DATABASE_REPLICA_CLUSTER_STATES = "SELECT * FROM sys.dm_hadr_database_replica_cluster_states";
    public static final String HADR_DATABASE_REPLICA_STATES = "SELECT * FROM sys.dm_hadr_database_replica_states";
    public static final String HADR_INSTANCE_NODE_MAP = "SELECT * FROM sys.dm_hadr_instance_node_map";
    public static final String HADR_NAME_ID_MAP = "SELECT * FROM sys.dm_hadr_name_id_map";
    public static final String HADR_TCP_LISTENERS_STATES = "SELECT * FROM sys.dm_tcp_listener_states";
    /**
     * Caps the history at the 200 most recent entries for the job, ordered by descending
     * instance_id.
     */
    public static final String JOBS_HISTORY = "SELECT TOP 200 * FROM MSDB.dbo.sysjobhistory WHERE job_id = '%JOBID%' ORDER BY instance_id DESC";
    public static final String SYMMETRIC_KEYS = "USE [%DATABASENAME%]; SELECT TOP 10000 * FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##' OR name = '##MS_ServiceMasterKey##'";
    public static final String DATABASE_INDEXES_COUNT = "USE [%DATABASENAME%]; SELECT type_desc, COUNT(*) as row_count FROM sys.indexes GROUP BY type_desc";
    public static final String DATABASE_TABLE_COUNT = "USE [%DATABASENAME%]; SELECT COUNT(table_name) FROM information_schema.tables";
    public static final String DATABASE_SPACE_USED = "USE [%DATABASENAME%]; exec sp_spaceused";
    /**
     * Groups locks by database, resource type, host and locked entity, and lists each group's
     * earliest transaction start, oldest first.
     */
    public static final String TRANSACTION_LOCKS_OLDEST = "SELECT TOP 100000 MIN(transaction_begin_time) AS oldest_lock_time,L.resource_database_id, L.resource_type, case when resource_type = 'database' then db_name(L.resource_database_id) when resource_type = 'object' then object_name(L.resource_associated_entity_id, L.resource_database_id) else 'n/a' end [LockedObjectName], ES.host_name AS HostName FROM sys.dm_tran_locks L JOIN sys.dm_exec_sessions ES ON ES.session_id = L.request_session_id JOIN sys.dm_tran_session_transactions TST ON ES.session_id = TST.session_id JOIN sys.dm_tran_active_transactions AT ON TST.transaction_id = AT.transaction_id JOIN sys.dm_exec_connections CN ON CN.session_id = ES.session_id CROSS APPLY sys.dm_exec_sql_text(CN.most_recent_sql_handle) AS ST GROUP BY L.resource_database_id, L.resource_type, ES.host_name, L.resource_associated_entity_id ORDER BY oldest_lock_time ASC";
    public static final String EXTENDED_PROPERTIES = "USE [%DATABASENAME%]; SELECT name, value FROM sys.extended_properties";
    
    /**
     * Returns null for a null query, and the query unchanged if name or value is null. A bare name
     * is wrapped in percent signs, so "JOBID" and "%JOBID%" match the same placeholder.
     */
    public static String prepare(String query, String name, Object value) {
    	if(query == null) {
    		return null;
    	}
    	if(name != null && value != null) {
    		if(!name.startsWith("%")) {
    			name = "%"+name;
    		}
			if(!name.endsWith("%")) {
				name += "%";
			}
    		String text = value.toString();
    		StringBuilder sb = new StringBuilder();
    		int from = 0;
    		int idx;
    		// Copies the text between matches and appends each match's escaped value in its place,
    		// so every occurrence is replaced.
    		while((idx = query.indexOf(name, from)) >= 0) {
    			sb.append(query, from, idx).append(quoteFor(query, idx, text));
    			// Scanning resumes in the template after the placeholder, never inside inserted
    			// text, so a value that itself contains the placeholder is not substituted again.
    			from = idx + name.length();
    		}
    		// Appends whatever follows the last match, or the whole query when nothing matched.
    		sb.append(query.substring(from));
    		return sb.toString();
    	}
    	else {
    		return query;
    	}
    }

    private static String quoteFor(String query, int index, String value) {
    	// At index 0 there is no preceding character; the 0 used instead matches neither
    	// delimiter, so the value passes through unchanged.
    	char before = index > 0 ? query.charAt(index - 1) : 0;
    	if(before == '[') {
    		// Inside [ ] a "]" ends the identifier, so "a]b" becomes "a]]b".
    		return value.replace("]", "]]");
    	}
    	if(before == '\'') {
    		// Inside ' ' a quote ends the literal, so "it's" becomes "it''s".
    		return value.replace("'", "''");
    	}
    	return value;
    }
}
