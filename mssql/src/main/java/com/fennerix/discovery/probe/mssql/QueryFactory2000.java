/*
 * Overrides performQueries entirely, so only the SQL Server 2000 texts here are sent, and the
 * parent's fixed list and job queries are not. It sends its fixed server texts, then for each row
 * of sysdatabases it sends a table-count text and a sysindexes text.
 */
package com.fennerix.discovery.probe.mssql;

/**
 * The SQL Server 2000 counterpart of QueryFactory: sends the query texts that MSSQLProbe and
 * ComponentFactory2000 read while building the model.
 */
public class QueryFactory2000 extends QueryFactory {

	/**
	 * A separate private array, so it hides the parent's. The "USE master;" and "USE Master;"
	 * prefixes, the tab and the spacing are part of each cache key and must not be reformatted.
	 */
	private static final String[] SERVER_QUERIES = {
			"USE master; SELECT * FROM sysservers",
			"USE Master; EXEC xp_regread 'HKEY_LOCAL_MACHINE', 'SOFTWARE\\Description\\Microsoft\\rpc\\UuidTemporaryData', 'NetworkAddress'",
			"USE master; SELECT createdate FROM syslogins WHERE sid = 0x010100000000000512000000",
			"USE master; SELECT MIN(crdate) FROM sysdatabases WHERE dbid > 4",
			SQLQueries.UTC_OFFSET,
			"select @@servername",
			"select @@servicename",
			"SELECT SERVERPROPERTY('ProcessID')",
			"USE master; SELECT srvid, srvname, schemadate, connecttimeout, querytimeout FROM sysservers",
			"SELECT SERVERPROPERTY('productversion') AS product_version",
			"SELECT SERVERPROPERTY('Edition')",
			"SELECT SERVERPROPERTY('IsClustered')",
			"USE master; SELECT * FROM sysusers",
			"SELECT * FROM [master]..[sysconfigures]\tWHERE [comment] IN ('Minimum size of server memory (MB)','Maximum size of server memory (MB)')",
			"USE master; SELECT * FROM syslanguages",
			"USE master; SELECT @@version",
			"SELECT sqlserver_start_time FROM sys.dm_os_sys_info",
			"SELECT crdate FROM sysdatabases WHERE name='tempdb'",
			"EXEC xp_enumerrorlogs",
			"USE master; SELECT sysdatabases.name, sysaltfiles.filename FROM sysaltfiles LEFT OUTER JOIN sysdatabases ON sysdatabases.dbid=sysaltfiles.dbid WHERE sysaltfiles.fileid=1;",
			"USE master; SELECT dbid, SUM(size) AS [Total disk space] FROM sysaltfiles GROUP BY sysaltfiles.dbid ORDER BY sysaltfiles.dbid",
			"SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'D' GROUP BY database_name",
			"SELECT database_name, CONVERT( SmallDateTime, MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'Q' GROUP BY database_name",
			"SELECT * FROM sysaltfiles ORDER BY dbid, fileid",
			"SELECT SERVERPROPERTY('MachineName')",
			SQLQueries.DM_SERVER_SERVICES };

	@Override
	public void performQueries(QueryService service, Helper helper) {
		for (String query : SERVER_QUERIES) {
			helper.makeQuery(service, query);
		}

		// This list text is itself cached and also drives the loop; a null result sends no
		// per-database query.
		ResultTable databases = helper.makeQuery(service, "USE master; SELECT * FROM sysdatabases ORDER by dbid");
		for (int i = 0; databases != null && i < databases.getRowCount(); i++) {
			ResultTableRow row = databases.getRow(i);
			helper.makeQuery(service, SQLQueries.prepare(SQLQueries.DATABASE_TABLE_COUNT, "%DATABASENAME%", row.getObjectAsString(0)));
			// String.valueOf turns a null row object into the text "null", so the text is still
			// built.
			helper.makeQuery(service, SQLQueries.prepare("USE [%DATABASENAME%]; SELECT * FROM sysindexes", "%DATABASENAME%", String.valueOf(row.getObject(0))));
		}
	}
}
