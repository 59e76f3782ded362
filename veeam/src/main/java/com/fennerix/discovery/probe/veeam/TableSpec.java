/*
 * Lists the database sources that are read. Each entry pairs a fully qualified table name with an
 * optional custom SQL query and a fromVersion number. The chained constructors leave sqlQuery null
 * when no query is given and default fromVersion to 7; only the two sensitive-info entries set 9.
 * SERVERNAME has a query but no table.
 */
package com.fennerix.discovery.probe.veeam;

public enum TableSpec {

	// Server name is fetched by query, no table
	SERVERNAME(null, "SELECT @@SERVERNAME"),
	HOSTCOMPONENTS("VeeamBackup.dbo.HostComponents"),
	/**
	 * The query adds the alias current_backup_id for id and keeps only rows whose job_id does not
	 * match the text NULL. Rows with an SQL NULL job_id also drop out, because LIKE on NULL is
	 * never true.
	 */
	BACKUPMODELBACKUPS("[VeeamBackup].[dbo].[Backup.Model.Backups]", "SELECT *, id as current_backup_id FROM [VeeamBackup].[dbo].[Backup.Model.Backups] WHERE job_id NOT LIKE 'NULL'"),
	BJOBS("[VeeamBackup].[dbo].[BJobs]"),

	BACKUPMODELJOBSESSIONS("VeeamBackup.dbo.[Backup.Model.JobSessions]"),
	BACKUPMODELBACKUPTASKSESSIONS("VeeamBackup.dbo.[Backup.Model.BackupTaskSessions]"),
	OBJECTSINJOBS("VeeamBackup.dbo.ObjectsInJobs"),
	
	HOSTS("VeeamBackup.dbo.Hosts"),
	BOBJECTS("VeeamBackup.dbo.BObjects"),

	BACKUPMODELOIBS("VeeamBackup.dbo.[Backup.Model.OIBs]"),
	BACKUPMODELPOINTS("VeeamBackup.dbo.[Backup.Model.Points]"),
	BACKUPMODELSTORAGES("VeeamBackup.dbo.[Backup.Model.Storages]"),
	OPTIONS("VeeamBackup.dbo.options"),
	BACKUPREPOSITORIES("VeeamBackup.dbo.BackupRepositories"),
	PHYSICALHOSTS("VeeamBackup.dbo.PhysicalHosts"),
	
	// Sensitive info tables
	BOBJECTSSENSITIVEINFO("VeeamBackup.dbo.BObjectsSensitiveInfo", 9),	
	BACKUPMODELOIBSSENSITIVEINFO("VeeamBackup.dbo.[Backup.Model.OIBsSensitiveInfo]", 9);

	private final String tableName;
	private final String sqlQuery;
	private final int fromVersion;

	TableSpec(String tableName) {
		this(tableName, null, 7);
	}

	TableSpec(String tableName, int fromVersion) {
		this(tableName, null, fromVersion);
	}

	TableSpec(String tableName, String sqlQuery) {
		this(tableName, sqlQuery, 7);
	}

	/**
	 * All other constructors delegate here.
	 */
	TableSpec(String tableName, String sqlQuery, int fromVersion) {
		this.tableName = tableName;
		this.sqlQuery = sqlQuery;
		this.fromVersion = fromVersion;
	}

	public String getTableName() {
		return tableName; // can be null in the case of SERVERNAME
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public int getFromVersion() {
		return fromVersion;
	}
}
