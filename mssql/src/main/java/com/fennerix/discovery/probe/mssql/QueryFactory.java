/*
 * Warms the query cache for a SQL Server instance before the connection is closed. performQueries
 * first sends each fixed server-level text, then reads the database list and sends the
 * per-database texts built from each row, then reads the job list and sends step and history texts
 * per job id. Only the side effect of sending counts: apart from the two lists, every returned
 * table is dropped.
 */
package com.fennerix.discovery.probe.mssql;

/**
 * Sends every query text that MSSQLProbe and ComponentFactory read while building the model
 * (SQL Server 2005 and later), so that the answers are in the QueryCache before the connection
 * is closed. The texts must equal the ones asked later, as the cache is keyed by text.
 */
public class QueryFactory implements IQueryFactory {

	/**
	 * Each text is matched character for character, so spacing and case count: the 'D' and 'Q'
	 * backup texts differ only in the type letter. The master symmetric-key text is sent here too,
	 * and again from each row of the database list.
	 */
	private static final String[] SERVER_QUERIES = {
			"SELECT * FROM sys.servers",
			SQLQueries.SYS_PROCESSES,
			"SELECT createdate FROM sys.syslogins WHERE sid = 0x010100000000000512000000",
			"SELECT MIN(crdate) FROM sys.sysdatabases WHERE dbid > 4",
			SQLQueries.UTC_OFFSET,
			"SELECT sys.databases.name, sys.master_files.physical_name FROM sys.master_files "
					+ "LEFT OUTER JOIN sys.databases ON sys.databases.database_id=sys.master_files.database_id WHERE sys.master_files.file_id=1",
			"SELECT database_id, SUM(size) AS [Total disk space] FROM sys.master_files GROUP BY sys.master_files.database_id ORDER BY sys.master_files.database_id",
			"SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'D' GROUP BY database_name",
			"SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'Q' GROUP BY database_name",
			"SELECT * FROM master.sys.tables",
			"SELECT * FROM msdb.sys.tables",
			"SELECT * FROM model.sys.tables",
			SQLQueries.BLOCKING_SESSIONS,
			SQLQueries.TRANSACTION_LOCKS_OLDEST,
			"DECLARE @Path VARCHAR(250) "
					+ "SELECT @Path = [path] FROM sys.traces "
					+ "WHERE is_default = 1 "
					+ "AND [status] = 1; "
					+ "SELECT DISTINCT LoginName, CAST([LoginSid] AS VARBINARY(1024)) AS [LoginSID], ApplicationName, HostName, NTUserName, NTDomainName, DatabaseID, DatabaseName "
					+ "FROM sys.fn_trace_gettable(@Path, DEFAULT) "
					+ "WHERE "
					+ "StartTime > CONVERT(VARCHAR, DATEADD(day, -30, GETDATE()), 112) AND StartTime < CONVERT(VARCHAR, GETDATE()) AND HostName IS NOT NULL;",
			SQLQueries.EXEC_SESSIONS,
			"SELECT * FROM sys.dm_exec_connections",
			"sp_who2",
			SQLQueries.LOGIN_INFO,
			"SELECT @@SPID as SPID",
			SQLQueries.IO_VIRTUAL_FILE_STATS,
			"SELECT * FROM sys.master_files ORDER BY database_id, file_id",
			"SELECT SERVERPROPERTY('productversion') AS product_version",
			"SELECT SERVERPROPERTY('Edition')",
			"SELECT SERVERPROPERTY ('InstanceName')",
			"SELECT SERVERPROPERTY('ProcessID')",
			"SELECT SERVERPROPERTY('IsClustered')",
			"SELECT * FROM sys.server_principals",
			"SELECT * FROM sys.configurations WHERE name like '%max server memory%' ORDER BY name OPTION (RECOMPILE)",
			"SELECT * FROM sys.syslanguages",
			"SELECT @@version",
			"SELECT sqlserver_start_time FROM sys.dm_os_sys_info",
			"SELECT crdate FROM sysdatabases WHERE name='tempdb'",
			SQLQueries.prepare(SQLQueries.SYMMETRIC_KEYS, "%DATABASENAME%", "master"),
			"EXEC xp_enumerrorlogs",
			"SELECT SERVERPROPERTY('Collation')",
			"SELECT SERVERPROPERTY('IsHadrEnabled')",
			"SELECT SERVERPROPERTY('HadrManagerStatus')",
			"SELECT SERVERPROPERTY('InstanceDefaultDataPath')",
			"SELECT SERVERPROPERTY('InstanceDefaultLogPath')",
			"SELECT SERVERPROPERTY('IsIntegratedSecurityOnly')",
			SQLQueries.SYS_CONFIGURATIONS,
			"SELECT * FROM sys.resource_governor_configuration",
			SQLQueries.QUERY_STATISTICS_COUNTS,
			SQLQueries.SERVER_ROLES,
			SQLQueries.SYS_SCHEDULES,
			SQLQueries.JOB_SCHEDULES,
			"SELECT SERVERPROPERTY('ComputerNamePhysicalNetBIOS')",
			"SELECT SERVERPROPERTY('MachineName')",
			SQLQueries.DM_SERVER_SERVICES,
			"SELECT * FROM sys.dm_os_cluster_nodes",
			"select @@servername",
			"select @@servicename" };

	@Override
	public void performQueries(QueryService service, Helper helper) {
		// The results are ignored; each call only needs to pass through helper so the answer is
		// stored.
		for (String query : SERVER_QUERIES) {
			helper.makeQuery(service, query);
		}

		// The database list drives every per-database text. A null result skips the loop, and then
		// no per-database query is sent.
		ResultTable databases = helper.makeQuery(service, SQLQueries.DATABASES);
		for (int i = 0; databases != null && i < databases.getRowCount(); i++) {
			ResultTableRow row = databases.getRow(i);
			// the raw name, and the trimmed one that names the CommonDatabase (null when blank)
			String rawName = row.getObjectAsString(0, false);
			// " SalesDB " gives "SalesDB", while "" or "   " gives null.
			String name = rawName != null && !rawName.trim().isEmpty() ? rawName.trim() : null;
			// Each text takes the same form of the name (raw, trimmed or row object) that the
			// reading side uses, or its key would not match.
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.SYMMETRIC_KEYS, "%DATABASENAME%", rawName));
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.DATABASE_TABLE_COUNT, "%DATABASENAME%", name));
			if (name != null) {
				// Skipped for blank names. This statement gives several result tables, so it goes
				// through makeQueryMultiple.
				helper.makeQueryMultiple(service, SQLQueries.prepare(SQLQueries.DATABASE_SPACE_USED, "%DATABASENAME%", rawName));
			}
			// Built from the row object itself rather than from its string form.
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.DATABASE_INDEXES_COUNT, "%DATABASENAME%", row.getObject(0)));
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.USER_CREATED_STATS, "%DATABASENAME%", rawName));
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.EXTENDED_PROPERTIES, "%DATABASENAME%", rawName));
		}

		ResultTable jobs = helper.makeQuery(service, SQLQueries.JOBS_LIST);
		for (int i = 0; jobs != null && i < jobs.getRowCount(); i++) {
			// Read by column name; a row without a job_id sends no job query.
			String jobId = jobs.getObjectAsString(i, "job_id");
			if (jobId != null) {
				helper.makeQuery(service, SQLQueries.prepare(SQLQueries.JOBS_STEPS, "%JOBID%", jobId));
				helper.makeQuery(service, SQLQueries.prepare(SQLQueries.JOBS_HISTORY, "%JOBID%", jobId));
			}
		}
	}
}
