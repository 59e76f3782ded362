-- Data of the stand-in SQL Server (stubs.mssql.SqlServerStandIn): a default instance SQLHOST running
-- SQL Server 2008 R2 SP3 Standard Edition with the user databases SalesDB and HRDB. Catalog views keep
-- SQL Server 2008 R2's column order. USE <database> switches the database the statements below it fill.

USE master;

CREATE SCHEMA standin;

-- SERVERPROPERTY('<name>'): one column per property; a property without a column is NULL
CREATE TABLE standin.serverproperty (ProductVersion NVARCHAR(128), ProductLevel NVARCHAR(128), Edition NVARCHAR(128),
	EngineEdition INT, MachineName NVARCHAR(128), ComputerNamePhysicalNetBIOS NVARCHAR(128), ServerName NVARCHAR(128),
	InstanceName NVARCHAR(128), ProcessID INT, IsClustered INT, Collation NVARCHAR(128), IsIntegratedSecurityOnly INT,
	IsFullTextInstalled INT, BuildClrVersion NVARCHAR(128));
INSERT INTO standin.serverproperty VALUES ('10.50.6000.34', 'SP3', 'Standard Edition (64-bit)', 2, 'SQLHOST', 'SQLHOST', 'SQLHOST',
	NULL, 1844, 0, 'SQL_Latin1_General_CP1_CI_AS', 0, 1, 'v2.0.50727');

-- @@<name>
CREATE TABLE standin.globalvariables (servername NVARCHAR(128), servicename NVARCHAR(128), version NVARCHAR(300), language NVARCHAR(128));
INSERT INTO standin.globalvariables VALUES ('SQLHOST', 'MSSQLSERVER', 'Microsoft SQL Server 2008 R2 (SP3) - 10.50.6000.34 (X64) 
	Aug 19 2014 12:21:34 
	Copyright (c) Microsoft Corporation
	Standard Edition (64-bit) on Windows NT 6.3 <X64> (Build 9600: ) (Hypervisor)
', 'us_english');

CREATE TABLE sys.databases (name NVARCHAR(128), database_id INT, source_database_id INT, owner_sid VARBINARY(85) DEFAULT 0x01,
	create_date DATETIME, compatibility_level TINYINT DEFAULT 100, collation_name NVARCHAR(128) DEFAULT 'SQL_Latin1_General_CP1_CI_AS',
	user_access TINYINT DEFAULT 0, user_access_desc NVARCHAR(60) DEFAULT 'MULTI_USER', is_read_only BIT DEFAULT 0,
	is_auto_close_on BIT DEFAULT 0, is_auto_shrink_on BIT DEFAULT 0, state TINYINT DEFAULT 0, state_desc NVARCHAR(60) DEFAULT 'ONLINE',
	is_in_standby BIT DEFAULT 0, is_cleanly_shutdown BIT DEFAULT 0, is_supplemental_logging_enabled BIT DEFAULT 0,
	snapshot_isolation_state TINYINT DEFAULT 0, snapshot_isolation_state_desc NVARCHAR(60) DEFAULT 'OFF',
	is_read_committed_snapshot_on BIT DEFAULT 0, recovery_model TINYINT DEFAULT 3, recovery_model_desc NVARCHAR(60) DEFAULT 'SIMPLE',
	page_verify_option TINYINT DEFAULT 2, page_verify_option_desc NVARCHAR(60) DEFAULT 'CHECKSUM', is_auto_create_stats_on BIT DEFAULT 1,
	is_auto_update_stats_on BIT DEFAULT 1, is_auto_update_stats_async_on BIT DEFAULT 0, is_ansi_null_default_on BIT DEFAULT 0,
	is_ansi_nulls_on BIT DEFAULT 0, is_ansi_padding_on BIT DEFAULT 0, is_ansi_warnings_on BIT DEFAULT 0, is_arithabort_on BIT DEFAULT 0,
	is_concat_null_yields_null_on BIT DEFAULT 0, is_numeric_roundabort_on BIT DEFAULT 0, is_quoted_identifier_on BIT DEFAULT 0,
	is_recursive_triggers_on BIT DEFAULT 0, is_cursor_close_on_commit_on BIT DEFAULT 0, is_local_cursor_default BIT DEFAULT 0,
	is_fulltext_enabled BIT DEFAULT 0, is_trustworthy_on BIT DEFAULT 0, is_db_chaining_on BIT DEFAULT 0,
	is_parameterization_forced BIT DEFAULT 0, is_master_key_encrypted_by_server BIT DEFAULT 0, is_published BIT DEFAULT 0,
	is_subscribed BIT DEFAULT 0, is_merge_published BIT DEFAULT 0, is_distributor BIT DEFAULT 0, is_sync_with_backup BIT DEFAULT 0,
	service_broker_guid UNIQUEIDENTIFIER, is_broker_enabled BIT DEFAULT 0, log_reuse_wait TINYINT DEFAULT 0,
	log_reuse_wait_desc NVARCHAR(60) DEFAULT 'NOTHING', is_date_correlation_on BIT DEFAULT 0, is_cdc_enabled BIT DEFAULT 0,
	is_encrypted BIT DEFAULT 0, is_honor_broker_priority_on BIT DEFAULT 0);
INSERT INTO sys.databases (name, database_id, create_date, is_read_only) VALUES ('master', 1, '2003-04-08 09:13:36', 0);
INSERT INTO sys.databases (name, database_id, create_date) VALUES ('tempdb', 2, '2024-03-01 06:12:44');
INSERT INTO sys.databases (name, database_id, create_date, recovery_model, recovery_model_desc) VALUES ('model', 3, '2003-04-08 09:13:36', 1, 'FULL');
INSERT INTO sys.databases (name, database_id, create_date, is_broker_enabled) VALUES ('msdb', 4, '2014-08-19 13:02:21', 1);
INSERT INTO sys.databases (name, database_id, create_date, owner_sid, recovery_model, recovery_model_desc, is_master_key_encrypted_by_server, is_published)
	VALUES ('SalesDB', 5, '2015-06-02 14:20:11', 0x0105000000000005150000004A1F2E3B, 1, 'FULL', 1, 1);
INSERT INTO sys.databases (name, database_id, create_date, compatibility_level, is_auto_shrink_on)
	VALUES ('HRDB', 6, '2016-01-18 08:45:00', 90, 1);

CREATE VIEW sys.sysdatabases AS SELECT name, CAST(database_id AS SMALLINT) AS dbid, owner_sid AS sid, create_date AS crdate,
	compatibility_level AS cmptlevel FROM sys.databases;

CREATE TABLE sys.master_files (database_id INT, file_id INT, file_guid UNIQUEIDENTIFIER, type TINYINT, type_desc NVARCHAR(60),
	data_space_id INT, name NVARCHAR(128), physical_name NVARCHAR(260), state TINYINT DEFAULT 0, state_desc NVARCHAR(60) DEFAULT 'ONLINE',
	size INT, max_size INT, growth INT, is_media_read_only BIT DEFAULT 0, is_read_only BIT DEFAULT 0, is_sparse BIT DEFAULT 0,
	is_percent_growth BIT, is_name_reserved BIT DEFAULT 0);
INSERT INTO sys.master_files (database_id, file_id, type, type_desc, data_space_id, name, physical_name, size, max_size, growth, is_percent_growth) VALUES
	(1, 1, 0, 'ROWS', 1, 'master', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\master.mdf', 512, -1, 10, 1),
	(1, 2, 1, 'LOG', 0, 'mastlog', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\mastlog.ldf', 128, -1, 10, 1),
	(2, 1, 0, 'ROWS', 1, 'tempdev', 'T:\TempDB\tempdb.mdf', 1024, -1, 10, 1),
	(2, 2, 1, 'LOG', 0, 'templog', 'T:\TempDB\templog.ldf', 64, -1, 10, 1),
	(3, 1, 0, 'ROWS', 1, 'modeldev', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\model.mdf', 280, -1, 128, 0),
	(3, 2, 1, 'LOG', 0, 'modellog', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\modellog.ldf', 96, -1, 10, 1),
	(4, 1, 0, 'ROWS', 1, 'MSDBData', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\MSDBData.mdf', 2048, -1, 10, 1),
	(4, 2, 1, 'LOG', 0, 'MSDBLog', 'C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\DATA\MSDBLog.ldf', 512, 268435456, 10, 1),
	(5, 1, 0, 'ROWS', 1, 'SalesDB', 'D:\SQLData\SalesDB.mdf', 12800, -1, 1280, 0),
	(5, 2, 1, 'LOG', 0, 'SalesDB_log', 'E:\SQLLogs\SalesDB_log.ldf', 2560, 268435456, 10, 1),
	(6, 1, 0, 'ROWS', 1, 'HRDB', 'D:\SQLData\HRDB.mdf', 3200, 25600, 640, 0),
	(6, 2, 1, 'LOG', 0, 'HRDB_log', 'E:\SQLLogs\HRDB_log.ldf', 1024, 268435456, 10, 1);

CREATE TABLE sys.servers (server_id INT, name NVARCHAR(128), product NVARCHAR(128), provider NVARCHAR(128), data_source NVARCHAR(4000),
	location NVARCHAR(4000), provider_string NVARCHAR(4000), catalog NVARCHAR(128), connect_timeout INT, query_timeout INT,
	is_linked BIT, is_remote_login_enabled BIT, is_rpc_out_enabled BIT, is_data_access_enabled BIT, is_collation_compatible BIT,
	uses_remote_collation BIT, collation_name NVARCHAR(128), lazy_schema_validation BIT, is_system BIT, is_publisher BIT,
	is_subscriber BIT, is_distributor BIT, is_nonsql_subscriber BIT, is_remote_proc_transaction_promotion_enabled BIT, modify_date DATETIME);
INSERT INTO sys.servers VALUES (0, 'SQLHOST', 'SQL Server', 'SQLNCLI', 'SQLHOST', NULL, NULL, NULL, 0, 0, 0, 1, 1, 0, 0, 1, NULL, 0, 0, 0, 0, 0, 0, 1, '2014-08-19 13:05:10'),
	(1, 'REPORTSRV', '', 'SQLNCLI', 'REPORTSRV', NULL, NULL, 'Reports', 30, 600, 1, 1, 1, 1, 0, 1, NULL, 0, 0, 0, 0, 0, 0, 1, '2018-11-07 10:22:31');

CREATE TABLE sys.sysprocesses (spid SMALLINT, kpid SMALLINT, blocked SMALLINT, waittype BINARY(2), waittime BIGINT, lastwaittype NCHAR(32),
	waitresource NCHAR(256), dbid SMALLINT, uid SMALLINT, cpu INT, physical_io BIGINT, memusage INT, login_time DATETIME, last_batch DATETIME,
	ecid SMALLINT, open_tran SMALLINT, status NCHAR(30), sid BINARY(86), hostname NCHAR(128), program_name NCHAR(128), hostprocess NCHAR(10),
	cmd NCHAR(16), nt_domain NCHAR(128), nt_username NCHAR(128), net_address NCHAR(12), net_library NCHAR(12), loginame NCHAR(128),
	context_info BINARY(128), sql_handle BINARY(20), stmt_start INT, stmt_end INT, request_id INT);
INSERT INTO sys.sysprocesses (spid, kpid, blocked, dbid, uid, cpu, physical_io, memusage, login_time, last_batch, ecid, open_tran, status, sid,
	hostname, program_name, hostprocess, cmd, nt_domain, nt_username, net_address, net_library, loginame, request_id) VALUES
	(1, 0, 0, 1, 1, 1560, 0, 0, '2024-03-01 06:12:40', '2024-03-01 06:12:40', 0, 0, 'background', 0x01, '', '', '', 'LOG WRITER', '', '', '', '', 'sa', 0),
	(5, 0, 0, 1, 1, 0, 0, 0, '2024-03-01 06:12:40', '2024-03-01 06:12:40', 0, 0, 'background', 0x01, '', '', '', 'LAZY WRITER', '', '', '', '', 'sa', 0),
	(52, 2210, 0, 4, 1, 16, 12, 4, '2024-03-01 06:13:02', '2024-03-05 08:59:01', 0, 0, 'sleeping', 0x010100000000000512000000, 'SQLHOST',
		'SQLAgent - Generic Refresher', '2210', 'AWAITING COMMAND', 'NT AUTHORITY', 'SYSTEM', '00155D0A1B2C', 'TCP/IP', 'NT AUTHORITY\SYSTEM', 0),
	(53, 4120, 0, 5, 1, 4212, 377, 12, '2024-03-05 07:30:11', '2024-03-05 09:01:45', 0, 1, 'runnable', 0x01050000000000051500000011223344,
		'APPSRV01', 'Sales Web', '6124', 'SELECT', '', '', 'A4BADB112233', 'TCP/IP', 'app_user', 0),
	(54, 5016, 53, 5, 1, 10, 2, 2, '2024-03-05 08:58:00', '2024-03-05 09:02:10', 0, 1, 'suspended', 0x01050000000000051500000055667788,
		'RPT01', 'Report Builder', '3310', 'UPDATE', '', '', '3C4A92AABBCC', 'TCP/IP', 'report_reader', 0);

CREATE VIEW sys.dm_exec_sessions AS SELECT CAST(spid AS SMALLINT) AS session_id, login_time, NULLIF(TRIM(hostname), '') AS host_name,
	NULLIF(TRIM(program_name), '') AS program_name, CAST(NULLIF(TRIM(hostprocess), '') AS INT) AS host_process_id, sid AS security_id,
	TRIM(loginame) AS login_name, NULLIF(TRIM(nt_domain), '') AS nt_domain, NULLIF(TRIM(nt_username), '') AS nt_user_name,
	TRIM(status) AS status, cpu AS cpu_time, memusage AS memory_usage, last_batch AS last_request_start_time,
	CASE WHEN TRIM(hostname) = '' THEN 0 ELSE 1 END AS is_user_process FROM sys.sysprocesses;

CREATE TABLE sys.dm_exec_connections (session_id INT, connect_time DATETIME, net_transport NVARCHAR(40), protocol_type NVARCHAR(40),
	encrypt_option NVARCHAR(40), auth_scheme NVARCHAR(40), client_net_address VARCHAR(48), client_tcp_port INT, local_net_address VARCHAR(48),
	local_tcp_port INT);
INSERT INTO sys.dm_exec_connections VALUES (52, '2024-03-01 06:13:02', 'Shared memory', 'TSQL', 'FALSE', 'NTLM', '<local machine>', NULL, NULL, NULL),
	(53, '2024-03-05 07:30:11', 'TCP', 'TSQL', 'FALSE', 'SQL', '192.0.2.21', 51544, '192.0.2.10', 1433),
	(54, '2024-03-05 08:58:00', 'TCP', 'TSQL', 'FALSE', 'SQL', '192.0.2.35', 49211, '192.0.2.10', 1433);

CREATE TABLE sys.dm_exec_requests (session_id SMALLINT, request_id INT, start_time DATETIME, status NVARCHAR(30), command NVARCHAR(32),
	database_id SMALLINT, blocking_session_id SMALLINT, wait_type NVARCHAR(60), wait_time INT);
INSERT INTO sys.dm_exec_requests VALUES (53, 0, '2024-03-05 09:01:45', 'running', 'SELECT', 5, 0, NULL, 0),
	(54, 0, '2024-03-05 09:02:10', 'suspended', 'UPDATE', 5, 53, 'LCK_M_U', 5200);

CREATE TABLE sys.server_principals (name NVARCHAR(128), principal_id INT, sid VARBINARY(85), type CHAR(1), type_desc NVARCHAR(60),
	is_disabled INT, create_date DATETIME, modify_date DATETIME, default_database_name NVARCHAR(128), default_language_name NVARCHAR(128),
	credential_id INT);
INSERT INTO sys.server_principals VALUES ('sa', 1, 0x01, 'S', 'SQL_LOGIN', 0, '2003-04-08 09:10:35', '2014-08-19 13:04:55', 'master', 'us_english', NULL),
	('public', 2, 0x02, 'R', 'SERVER_ROLE', 0, '2009-04-13 12:59:06', '2009-04-13 12:59:06', NULL, NULL, NULL),
	('sysadmin', 3, 0x03, 'R', 'SERVER_ROLE', 0, '2009-04-13 12:59:06', '2009-04-13 12:59:06', NULL, NULL, NULL),
	('securityadmin', 4, 0x04, 'R', 'SERVER_ROLE', 0, '2009-04-13 12:59:06', '2009-04-13 12:59:06', NULL, NULL, NULL),
	('dbcreator', 9, 0x09, 'R', 'SERVER_ROLE', 0, '2009-04-13 12:59:06', '2009-04-13 12:59:06', NULL, NULL, NULL),
	('NT AUTHORITY\SYSTEM', 259, 0x010100000000000512000000, 'U', 'WINDOWS_LOGIN', 0, '2014-08-19 13:04:57', '2014-08-19 13:04:57', 'master', 'us_english', NULL),
	('CORP\sqladmins', 260, 0x0105000000000005150000004A1F2E3B, 'G', 'WINDOWS_GROUP', 0, '2015-06-02 14:02:10', '2015-06-02 14:02:10', 'master', 'us_english', NULL),
	('app_user', 261, 0x01050000000000051500000011223344, 'S', 'SQL_LOGIN', 0, '2015-06-02 14:25:40', '2023-09-12 16:40:02', 'SalesDB', 'us_english', NULL),
	('report_reader', 262, 0x01050000000000051500000055667788, 'S', 'SQL_LOGIN', 1, '2016-01-18 09:00:00', '2016-01-18 09:00:00', 'HRDB', 'us_english', NULL);

CREATE VIEW sys.syslogins AS SELECT sid, create_date AS createdate, modify_date AS updatedate, name, default_database_name AS dbname,
	default_language_name AS language FROM sys.server_principals WHERE type IN ('S', 'U', 'G');

CREATE TABLE sys.server_role_members (role_principal_id INT, member_principal_id INT);
INSERT INTO sys.server_role_members VALUES (3, 1), (3, 259), (3, 260), (9, 261), (4, 261);

CREATE TABLE sys.configurations (configuration_id INT, name NVARCHAR(35), value INT, minimum INT, maximum INT, value_in_use INT,
	description NVARCHAR(255), is_dynamic BIT, is_advanced BIT);
INSERT INTO sys.configurations VALUES (1517, 'priority boost', 0, 0, 1, 0, 'Priority boost', 0, 1),
	(1539, 'max degree of parallelism', 4, 0, 1024, 4, 'maximum degree of parallelism', 1, 1),
	(1543, 'min server memory (MB)', 1024, 0, 2147483647, 1024, 'Minimum size of server memory (MB)', 1, 1),
	(1544, 'max server memory (MB)', 6144, 16, 2147483647, 6144, 'Maximum size of server memory (MB)', 1, 1),
	(518, 'show advanced options', 1, 0, 1, 1, 'show advanced options', 1, 0);

CREATE TABLE sys.syslanguages (langid SMALLINT, dateformat NCHAR(3), datefirst TINYINT, upgrade INT, name NVARCHAR(128), alias NVARCHAR(128),
	months NVARCHAR(372), shortmonths NVARCHAR(132), days NVARCHAR(217), lcid INT, msglangid SMALLINT);
INSERT INTO sys.syslanguages VALUES (0, 'mdy', 7, 0, 'us_english', 'English', 'January,February,March,April,May,June,July,August,September,October,November,December',
	'Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec', 'Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday', 1033, 1033),
	(1, 'dmy', 1, 0, 'Deutsch', 'German', 'Januar,Februar,März,April,Mai,Juni,Juli,August,September,Oktober,November,Dezember',
	'Jan,Feb,Mrz,Apr,Mai,Jun,Jul,Aug,Sep,Okt,Nov,Dez', 'Montag,Dienstag,Mittwoch,Donnerstag,Freitag,Samstag,Sonntag', 1031, 1031);

CREATE TABLE sys.dm_server_services (servicename NVARCHAR(256), startup_type INT, startup_type_desc NVARCHAR(256), status INT,
	status_desc NVARCHAR(256), process_id INT, last_startup_time DATETIME, service_account NVARCHAR(256), filename NVARCHAR(256),
	is_clustered NVARCHAR(1), cluster_nodename NVARCHAR(256));
INSERT INTO sys.dm_server_services VALUES ('SQL Server (MSSQLSERVER)', 2, 'Automatic', 4, 'Running', 1844, '2024-03-01 06:12:38',
	'NT Service\MSSQLSERVER', '"C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\Binn\sqlservr.exe" -sMSSQLSERVER', 'N', NULL),
	('SQL Server Agent (MSSQLSERVER)', 2, 'Automatic', 4, 'Running', 2210, '2024-03-01 06:13:01',
	'NT Service\SQLSERVERAGENT', '"C:\Program Files\Microsoft SQL Server\MSSQL10_50.MSSQLSERVER\MSSQL\Binn\SQLAGENT.EXE" -i MSSQLSERVER', 'N', NULL);

CREATE TABLE sys.dm_os_sys_info (cpu_count INT, hyperthread_ratio INT, physical_memory_in_bytes BIGINT, sqlserver_start_time DATETIME);
INSERT INTO sys.dm_os_sys_info VALUES (4, 4, 8589398016, '2024-03-01 06:12:38');

-- not clustered: no nodes
CREATE TABLE sys.dm_os_cluster_nodes (NodeName NVARCHAR(128), status INT, status_description NVARCHAR(60), is_current_owner BIT);

CREATE TABLE sys.dm_io_virtual_file_stats (database_id SMALLINT, file_id SMALLINT, sample_ms INT, num_of_reads BIGINT, num_of_bytes_read BIGINT,
	io_stall_read_ms BIGINT, num_of_writes BIGINT, num_of_bytes_written BIGINT, io_stall_write_ms BIGINT, io_stall BIGINT, size_on_disk_bytes BIGINT);
INSERT INTO sys.dm_io_virtual_file_stats VALUES (1, 1, 345600000, 1200, 98304000, 2400, 300, 4915200, 900, 3300, 4194304),
	(5, 1, 345600000, 88210, 7225000000, 401222, 12005, 983449600, 61200, 462422, 104857600),
	(5, 2, 345600000, 120, 5120000, 310, 90331, 1212300000, 70044, 70354, 20971520),
	(6, 1, 345600000, 5021, 411300000, 20833, 802, 6569984, 2211, 23044, 26214400);

-- dm_exec_sql_text(handle): the function's rows by its argument
CREATE TABLE sys.dm_exec_sql_text (handle VARBINARY(64), dbid SMALLINT, objectid INT, number SMALLINT, encrypted BIT, text NVARCHAR(4000));
INSERT INTO sys.dm_exec_sql_text VALUES (0x0200000011, 5, NULL, NULL, 0, 'SELECT * FROM dbo.Orders WHERE CustomerId = @p1'),
	(0x0200000022, 5, NULL, NULL, 0, 'UPDATE dbo.Customers SET LastOrder = GETDATE() WHERE Id = @p1'),
	(0x0200000033, 6, NULL, NULL, 0, 'SELECT COUNT(*) FROM dbo.Employees');
CREATE TABLE sys.dm_exec_query_stats (sql_handle VARBINARY(64), execution_count BIGINT, total_worker_time BIGINT, total_elapsed_time BIGINT);
INSERT INTO sys.dm_exec_query_stats VALUES (0x0200000011, 15022, 9011200, 12004000), (0x0200000022, 4410, 1201000, 2400000),
	(0x0200000033, 12, 4400, 5100);

CREATE TABLE sys.resource_governor_configuration (classifier_function_id INT, is_enabled BIT);
INSERT INTO sys.resource_governor_configuration VALUES (0, 0);

CREATE TABLE sys.symmetric_keys (name NVARCHAR(128), principal_id INT, symmetric_key_id INT, key_length INT, key_algorithm CHAR(2),
	algorithm_desc NVARCHAR(60), create_date DATETIME, modify_date DATETIME, key_guid UNIQUEIDENTIFIER);
INSERT INTO sys.symmetric_keys VALUES ('##MS_ServiceMasterKey##', 1, 102, 128, 'D3', 'TRIPLE_DES', '2014-08-19 13:04:58', '2014-08-19 13:04:58',
	'A1F3C2D4-5E6F-4A7B-8C9D-0E1F2A3B4C5D');

CREATE TABLE sys.tables (name NVARCHAR(128), object_id INT, schema_id INT, type CHAR(2), type_desc NVARCHAR(60), create_date DATETIME,
	modify_date DATETIME, is_ms_shipped BIT);
INSERT INTO sys.tables VALUES ('spt_fallback_db', 117575457, 1, 'U', 'USER_TABLE', '2003-04-08 09:18:01', '2014-08-19 13:04:59', 1),
	('spt_monitor', 1483152329, 1, 'U', 'USER_TABLE', '2014-08-19 13:05:12', '2014-08-19 13:05:12', 1),
	('dba_audit_log', 2105058535, 1, 'U', 'USER_TABLE', '2019-02-11 10:33:00', '2023-12-01 08:00:00', 0);

USE msdb;

CREATE TABLE sys.tables (name NVARCHAR(128), object_id INT, schema_id INT, type CHAR(2), type_desc NVARCHAR(60), create_date DATETIME,
	modify_date DATETIME, is_ms_shipped BIT);
INSERT INTO sys.tables VALUES ('sysjobs', 5575058, 1, 'U', 'USER_TABLE', '2014-08-19 13:02:22', '2014-08-19 13:02:22', 1),
	('backupset', 885578193, 1, 'U', 'USER_TABLE', '2014-08-19 13:02:30', '2014-08-19 13:02:30', 1);

CREATE TABLE backupset (backup_set_id INT, database_name NVARCHAR(128), type CHAR(1), backup_start_date DATETIME, backup_finish_date DATETIME,
	backup_size NUMERIC(20, 0));
INSERT INTO backupset VALUES (1, 'SalesDB', 'D', '2024-03-03 01:00:00', '2024-03-03 01:09:12', 98112000),
	(2, 'SalesDB', 'D', '2024-03-04 01:00:00', '2024-03-04 01:09:40', 98304000),
	(3, 'SalesDB', 'L', '2024-03-04 06:00:00', '2024-03-04 06:00:09', 2048000),
	(4, 'HRDB', 'D', '2024-02-25 02:00:00', '2024-02-25 02:03:10', 24117248),
	(5, 'HRDB', 'Q', '2024-03-03 02:00:00', '2024-03-03 02:00:41', 1048576),
	(6, 'master', 'D', '2024-03-04 00:30:00', '2024-03-04 00:30:05', 3932160);

CREATE TABLE syscategories (category_id INT, category_class INT, category_type TINYINT, name NVARCHAR(128));
INSERT INTO syscategories VALUES (0, 1, 1, '[Uncategorized (Local)]'), (3, 1, 1, 'Database Maintenance');

CREATE TABLE sysjobs (job_id UNIQUEIDENTIFIER, originating_server_id INT, name NVARCHAR(128), enabled TINYINT, description NVARCHAR(512),
	start_step_id INT, category_id INT, owner_sid VARBINARY(85), notify_level_eventlog INT, notify_level_email INT, notify_level_netsend INT,
	notify_level_page INT, delete_level INT, date_created DATETIME, date_modified DATETIME, version_number INT);
INSERT INTO sysjobs VALUES ('7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 0, 'SalesDB nightly backup', 1, 'Full backup of SalesDB to the backup share.',
	1, 3, 0x01, 2, 0, 0, 0, 0, '2015-06-02 15:00:00', '2023-10-10 11:12:13', 4),
	('2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 0, 'HRDB index maintenance', 1, 'Rebuilds fragmented indexes of HRDB.',
	1, 3, 0x0105000000000005150000004A1F2E3B, 2, 0, 0, 0, 0, '2016-02-01 09:30:00', '2016-02-01 09:30:00', 1);

CREATE TABLE sysjobservers (job_id UNIQUEIDENTIFIER, server_id INT, last_run_outcome TINYINT, last_outcome_message NVARCHAR(4000),
	last_run_date INT, last_run_time INT, last_run_duration INT);
INSERT INTO sysjobservers VALUES ('7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 0, 1, 'The job succeeded.', 20240304, 10000, 940),
	('2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 0, 0, 'The job failed.', 20240303, 30000, 1215);

CREATE TABLE sysjobsteps (job_id UNIQUEIDENTIFIER, step_id INT, step_name NVARCHAR(128), subsystem NVARCHAR(40), command NVARCHAR(4000),
	on_success_action TINYINT, on_fail_action TINYINT, database_name NVARCHAR(128), retry_attempts INT, retry_interval INT,
	last_run_outcome INT, last_run_duration INT, last_run_retries INT, last_run_date INT, last_run_time INT, step_uid UNIQUEIDENTIFIER);
INSERT INTO sysjobsteps VALUES ('7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 1, 'Backup SalesDB', 'TSQL',
	'BACKUP DATABASE [SalesDB] TO DISK = N''\\backup01\sql\SalesDB.bak'' WITH INIT', 1, 2, 'SalesDB', 0, 0, 1, 940, 0, 20240304, 10000,
	'0A1B2C3D-0000-4000-8000-000000000001'),
	('2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 1, 'Rebuild indexes', 'TSQL', 'ALTER INDEX ALL ON dbo.Employees REBUILD', 1, 2, 'HRDB', 1, 5,
	0, 1215, 1, 20240303, 30000, '0A1B2C3D-0000-4000-8000-000000000002');

CREATE TABLE sysjobhistory (instance_id INT, job_id UNIQUEIDENTIFIER, step_id INT, step_name NVARCHAR(128), sql_message_id INT, sql_severity INT,
	message NVARCHAR(4000), run_status INT, run_date INT, run_time INT, run_duration INT, retries_attempted INT, server NVARCHAR(128));
INSERT INTO sysjobhistory VALUES
	(101, '7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 1, 'Backup SalesDB', 3014, 0, 'BACKUP DATABASE successfully processed.', 1, 20240303, 10000, 912, 0, 'SQLHOST'),
	(102, '7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 0, '(Job outcome)', 0, 0, 'The job succeeded.', 1, 20240303, 10000, 912, 0, 'SQLHOST'),
	(110, '2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 1, 'Rebuild indexes', 1205, 13, 'Transaction was deadlocked.', 0, 20240303, 30000, 1215, 1, 'SQLHOST'),
	(111, '2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 0, '(Job outcome)', 0, 0, 'The job failed.', 0, 20240303, 30000, 1215, 0, 'SQLHOST'),
	(120, '7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 1, 'Backup SalesDB', 3014, 0, 'BACKUP DATABASE successfully processed.', 1, 20240304, 10000, 940, 0, 'SQLHOST'),
	(121, '7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 0, '(Job outcome)', 0, 0, 'The job succeeded.', 1, 20240304, 10000, 940, 0, 'SQLHOST');

CREATE TABLE sysschedules (schedule_id INT, schedule_uid UNIQUEIDENTIFIER, originating_server_id INT, name NVARCHAR(128), owner_sid VARBINARY(85),
	enabled INT, freq_type INT, freq_interval INT, freq_subday_type INT, freq_subday_interval INT, freq_relative_interval INT,
	freq_recurrence_factor INT, active_start_date INT, active_end_date INT, active_start_time INT, active_end_time INT,
	date_created DATETIME, date_modified DATETIME, version_number INT);
INSERT INTO sysschedules VALUES (1, 'B6C7D8E9-F0A1-4B2C-9D3E-4F5061728394', 0, 'Daily at 01:00', 0x01, 1, 4, 1, 1, 0, 0, 0, 20150602, 99991231, 10000, 235959,
	'2015-06-02 15:00:00', '2015-06-02 15:00:00', 1),
	(2, 'C7D8E9F0-A1B2-4C3D-8E4F-506172839405', 0, 'Sundays at 03:00', 0x01, 1, 8, 1, 1, 0, 0, 1, 20160201, 99991231, 30000, 235959,
	'2016-02-01 09:30:00', '2016-02-01 09:30:00', 1);

CREATE TABLE sysjobschedules (schedule_id INT, job_id UNIQUEIDENTIFIER, next_run_date INT, next_run_time INT);
INSERT INTO sysjobschedules VALUES (1, '7C1A2B3D-4E5F-4061-8293-A4B5C6D7E8F9', 20240306, 10000),
	(2, '2D3E4F50-6172-4384-95A6-B7C8D9E0F1A2', 20240310, 30000);

USE model;

CREATE TABLE sys.tables (name NVARCHAR(128), object_id INT, schema_id INT, type CHAR(2), type_desc NVARCHAR(60), create_date DATETIME,
	modify_date DATETIME, is_ms_shipped BIT);

USE tempdb;

USE SalesDB;

CREATE TABLE Customers (Id INT PRIMARY KEY, Name NVARCHAR(200), LastOrder DATETIME);
CREATE TABLE Orders (Id INT PRIMARY KEY, CustomerId INT, Total DECIMAL(12, 2));

CREATE TABLE sys.tables (name NVARCHAR(128), object_id INT, schema_id INT, type CHAR(2), type_desc NVARCHAR(60), create_date DATETIME,
	modify_date DATETIME, is_ms_shipped BIT);
INSERT INTO sys.tables VALUES ('Customers', 245575913, 1, 'U', 'USER_TABLE', '2015-06-02 14:30:00', '2023-09-12 16:41:00', 0),
	('Orders', 277576027, 1, 'U', 'USER_TABLE', '2015-06-02 14:31:00', '2023-09-12 16:41:00', 0);

CREATE TABLE sys.indexes (object_id INT, name NVARCHAR(128), index_id INT, type TINYINT, type_desc NVARCHAR(60), is_unique BIT, is_primary_key BIT);
INSERT INTO sys.indexes VALUES (245575913, 'PK_Customers', 1, 1, 'CLUSTERED', 1, 1), (277576027, 'PK_Orders', 1, 1, 'CLUSTERED', 1, 1),
	(277576027, 'IX_Orders_CustomerId', 2, 2, 'NONCLUSTERED', 0, 0), (277576027, 'IX_Orders_Total', 3, 2, 'NONCLUSTERED', 0, 0);

CREATE TABLE sys.stats (object_id INT, name NVARCHAR(128), stats_id INT, auto_created BIT, user_created BIT, no_recompute BIT);
INSERT INTO sys.stats VALUES (245575913, 'PK_Customers', 1, 0, 0, 0), (277576027, 'PK_Orders', 1, 0, 0, 0),
	(277576027, 'ST_Orders_Total_Customer', 4, 0, 1, 0);

CREATE TABLE sys.extended_properties (class TINYINT, class_desc NVARCHAR(60), major_id INT, minor_id INT, name NVARCHAR(128), value NVARCHAR(7500));
INSERT INTO sys.extended_properties VALUES (0, 'DATABASE', 0, 0, 'Owner', 'Sales team'), (0, 'DATABASE', 0, 0, 'Environment', 'Production');

CREATE TABLE sys.symmetric_keys (name NVARCHAR(128), principal_id INT, symmetric_key_id INT, key_length INT, key_algorithm CHAR(2),
	algorithm_desc NVARCHAR(60), create_date DATETIME, modify_date DATETIME, key_guid UNIQUEIDENTIFIER);
INSERT INTO sys.symmetric_keys VALUES ('##MS_DatabaseMasterKey##', 1, 101, 128, 'D3', 'TRIPLE_DES', '2015-06-03 10:00:00', '2015-06-03 10:00:00',
	'3E4F5061-7283-4945-A6B7-C8D9E0F1A2B3');

CREATE TABLE sys.database_files (file_id INT, type TINYINT, type_desc NVARCHAR(60), name NVARCHAR(128), physical_name NVARCHAR(260), size INT);
INSERT INTO sys.database_files VALUES (1, 0, 'ROWS', 'SalesDB', 'D:\SQLData\SalesDB.mdf', 12800), (2, 1, 'LOG', 'SalesDB_log', 'E:\SQLLogs\SalesDB_log.ldf', 2560);

CREATE TABLE sys.allocation_units (allocation_unit_id BIGINT, type TINYINT, type_desc NVARCHAR(60), container_id BIGINT, total_pages BIGINT,
	used_pages BIGINT, data_pages BIGINT);
INSERT INTO sys.allocation_units VALUES (72057594039042048, 1, 'IN_ROW_DATA', 72057594038321152, 4200, 4112, 3980),
	(72057594039107584, 1, 'IN_ROW_DATA', 72057594038386688, 6410, 6301, 5120);

USE HRDB;

CREATE TABLE Employees (Id INT PRIMARY KEY, Name NVARCHAR(200), Department NVARCHAR(100));

CREATE TABLE sys.tables (name NVARCHAR(128), object_id INT, schema_id INT, type CHAR(2), type_desc NVARCHAR(60), create_date DATETIME,
	modify_date DATETIME, is_ms_shipped BIT);
INSERT INTO sys.tables VALUES ('Employees', 565577053, 1, 'U', 'USER_TABLE', '2016-01-18 08:50:00', '2016-01-18 08:50:00', 0);

CREATE TABLE sys.indexes (object_id INT, name NVARCHAR(128), index_id INT, type TINYINT, type_desc NVARCHAR(60), is_unique BIT, is_primary_key BIT);
INSERT INTO sys.indexes VALUES (565577053, NULL, 0, 0, 'HEAP', 0, 0);

CREATE TABLE sys.stats (object_id INT, name NVARCHAR(128), stats_id INT, auto_created BIT, user_created BIT, no_recompute BIT);

CREATE TABLE sys.extended_properties (class TINYINT, class_desc NVARCHAR(60), major_id INT, minor_id INT, name NVARCHAR(128), value NVARCHAR(7500));

CREATE TABLE sys.symmetric_keys (name NVARCHAR(128), principal_id INT, symmetric_key_id INT, key_length INT, key_algorithm CHAR(2),
	algorithm_desc NVARCHAR(60), create_date DATETIME, modify_date DATETIME, key_guid UNIQUEIDENTIFIER);

CREATE TABLE sys.database_files (file_id INT, type TINYINT, type_desc NVARCHAR(60), name NVARCHAR(128), physical_name NVARCHAR(260), size INT);
INSERT INTO sys.database_files VALUES (1, 0, 'ROWS', 'HRDB', 'D:\SQLData\HRDB.mdf', 3200), (2, 1, 'LOG', 'HRDB_log', 'E:\SQLLogs\HRDB_log.ldf', 1024);

CREATE TABLE sys.allocation_units (allocation_unit_id BIGINT, type TINYINT, type_desc NVARCHAR(60), container_id BIGINT, total_pages BIGINT,
	used_pages BIGINT, data_pages BIGINT);
INSERT INTO sys.allocation_units VALUES (72057594040090624, 1, 'IN_ROW_DATA', 72057594039369728, 1800, 1633, 1633);
