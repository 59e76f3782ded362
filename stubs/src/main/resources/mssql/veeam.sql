-- Data of the stand-in SQL Server (stubs.mssql.SqlServerStandIn) for the Veeam probe: the SQL Server
-- Express instance VBR01\VEEAMSQL2016 of a Veeam Backup & Replication 12 server, holding the VeeamBackup
-- configuration database. Two backup jobs of VMware VMs on esx01.lab.local write to one repository
-- (E:\Backups): "Daily VM Backup" (app01, web01; two successful sessions, a full and an incremental
-- restore point each) and "SQL Servers Backup" (db01; a failed session, then one with a warning that
-- made a full restore point). USE <database> switches the database the statements below it fill.

USE master;

CREATE SCHEMA standin;

-- SERVERPROPERTY('<name>') and @@<name>; the SQL Server Browser answer is made from serverproperty
CREATE TABLE standin.serverproperty (ProductVersion NVARCHAR(128), ProductLevel NVARCHAR(128), Edition NVARCHAR(128),
	MachineName NVARCHAR(128), ServerName NVARCHAR(128), InstanceName NVARCHAR(128), IsClustered INT);
INSERT INTO standin.serverproperty VALUES ('13.0.5026.0', 'SP2', 'Express Edition (64-bit)', 'VBR01', 'VBR01\VEEAMSQL2016', 'VEEAMSQL2016', 0);

CREATE TABLE standin.globalvariables (servername NVARCHAR(128), servicename NVARCHAR(128), version NVARCHAR(300));
INSERT INTO standin.globalvariables VALUES ('VBR01\VEEAMSQL2016', 'MSSQL$VEEAMSQL2016',
	'Microsoft SQL Server 2016 (SP2) (KB4052908) - 13.0.5026.0 (X64) Express Edition (64-bit) on Windows Server 2019 Standard 10.0 <X64> (Build 17763: )');

CREATE TABLE sys.databases (name NVARCHAR(128), database_id INT, create_date DATETIME, state_desc NVARCHAR(60) DEFAULT 'ONLINE');
INSERT INTO sys.databases (name, database_id, create_date) VALUES ('master', 1, '2003-04-08 09:13:36'), ('tempdb', 2, '2024-05-01 06:02:11'),
	('model', 3, '2003-04-08 09:13:36'), ('msdb', 4, '2018-04-13 17:07:58'), ('VeeamBackup', 5, '2024-01-15 10:41:27');

CREATE TABLE sys.dm_exec_connections (session_id INT, connect_time DATETIME, net_transport NVARCHAR(40), protocol_type NVARCHAR(40),
	encrypt_option NVARCHAR(40), auth_scheme NVARCHAR(40), client_net_address VARCHAR(48));

USE VeeamBackup;

-- installed components; type 17 is Backup Enterprise Manager, which the probe skips
CREATE TABLE HostComponents (id UNIQUEIDENTIFIER, physical_host_id UNIQUEIDENTIFIER, type INT, version NVARCHAR(64));
INSERT INTO HostComponents VALUES ('3E0B7C4A-5B1D-4C22-9F6E-1A2B3C4D5E01', '9A1F3C5E-7B2D-4E6F-8A0B-1C2D3E4F5A01', 17, '11.0.1.1261'),
	('3E0B7C4A-5B1D-4C22-9F6E-1A2B3C4D5E02', '9A1F3C5E-7B2D-4E6F-8A0B-1C2D3E4F5A01', 0, '12.1.2.172'),
	('3E0B7C4A-5B1D-4C22-9F6E-1A2B3C4D5E03', '9A1F3C5E-7B2D-4E6F-8A0B-1C2D3E4F5A01', 3, '12.1.2.172');

CREATE TABLE PhysicalHosts (id UNIQUEIDENTIFIER, name NVARCHAR(255), os_type INT, os_version NVARCHAR(128), cpu_count INT, ram BIGINT);
INSERT INTO PhysicalHosts VALUES ('9A1F3C5E-7B2D-4E6F-8A0B-1C2D3E4F5A01', 'VBR01', 2, 'Windows Server 2019 Standard', 4, 17179869184);

-- managed servers; type 3 is the backup server itself ("This server"), 1 a vCenter Server, 0 an ESXi host
CREATE TABLE Hosts (id UNIQUEIDENTIFIER, name NVARCHAR(255), type INT, ip NVARCHAR(255), parent_id UNIQUEIDENTIFIER,
	physical_host_id UNIQUEIDENTIFIER, host_instance_id NVARCHAR(255), description NVARCHAR(1024));
INSERT INTO Hosts VALUES ('6745A759-2205-4CD2-B172-8EC8F7E60EF8', 'This server', 3, '192.0.2.40', NULL, '9A1F3C5E-7B2D-4E6F-8A0B-1C2D3E4F5A01',
		'4F2C1A0E-93B7-4D5A-8E61-2B7C9D0E1F33', 'Backup server'),
	('1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B01', 'vcsa.lab.local', 1, '192.0.2.30', NULL, NULL, 'vc-5e2f1d0c-1b7a', 'vCenter Server'),
	('1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B02', 'esx01.lab.local', 0, '192.0.2.31', '1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B01', NULL, 'host-12', 'ESXi 7.0 U3');

CREATE TABLE Options (id UNIQUEIDENTIFIER, name NVARCHAR(255), value NVARCHAR(4000));
INSERT INTO Options VALUES ('0B6D2E4F-1A3C-4B5D-8E7F-9A0B1C2D3E01', 'ConfigurationBackupEnabled', 'True'),
	('0B6D2E4F-1A3C-4B5D-8E7F-9A0B1C2D3E02', 'SessionHistoryRetentionWeeks', '53');

-- backed-up objects: three VMs and a resource pool of esx01
CREATE TABLE BObjects (id UNIQUEIDENTIFIER, type INT, host_id UNIQUEIDENTIFIER, object_ref NVARCHAR(255), object_id NVARCHAR(255),
	object_name NVARCHAR(255), viobject_type NVARCHAR(255), platform INT, path NVARCHAR(1024));
INSERT INTO BObjects VALUES ('B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01', 1, '1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B02', 'vm-101', '5e2f1d0c-vm-101',
		'app01', 'VirtualMachine', 0, 'vcsa.lab.local\Lab\esx01.lab.local\app01'),
	('B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02', 1, '1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B02', 'vm-102', '5e2f1d0c-vm-102',
		'db01', 'VirtualMachine', 0, 'vcsa.lab.local\Lab\esx01.lab.local\db01'),
	('B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03', 1, '1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B02', 'vm-103', '5e2f1d0c-vm-103',
		'web01', 'VirtualMachine', 0, 'vcsa.lab.local\Lab\esx01.lab.local\web01'),
	('B0B1E2C3-0004-4A5B-9C6D-7E8F9A0B1C04', 1, '1C8E5F2A-4B3D-4A6E-9F07-2D3E4F5A6B02', 'resgroup-8', '5e2f1d0c-resgroup-8',
		'Production', 'ResourcePool', 0, 'vcsa.lab.local\Lab\esx01.lab.local\Production');

CREATE TABLE BObjectsSensitiveInfo (id UNIQUEIDENTIFIER, bObject_id UNIQUEIDENTIFIER, uuid NVARCHAR(255));
INSERT INTO BObjectsSensitiveInfo VALUES ('5E0B1E2C-0001-4D7E-8F90-A1B2C3D4E501', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01', '4211a5b2-6c1d-9e3f-0a4b-5c6d7e8f9001'),
	('5E0B1E2C-0002-4D7E-8F90-A1B2C3D4E502', 'B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02', '4211a5b2-6c1d-9e3f-0a4b-5c6d7e8f9002'),
	('5E0B1E2C-0003-4D7E-8F90-A1B2C3D4E503', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03', '4211a5b2-6c1d-9e3f-0a4b-5c6d7e8f9003'),
	('5E0B1E2C-0004-4D7E-8F90-A1B2C3D4E504', 'B0B1E2C3-0004-4A5B-9C6D-7E8F9A0B1C04', NULL);

CREATE TABLE BackupRepositories (id UNIQUEIDENTIFIER, name NVARCHAR(255), path NVARCHAR(1024), description NVARCHAR(1024),
	total_space BIGINT, free_space BIGINT, options NVARCHAR(4000), is_full BIT, type INT);
INSERT INTO BackupRepositories VALUES ('88D4C1A2-3B5E-4F60-9172-8394A5B6C701', 'Backup Repository 1', 'E:\Backups', 'Local disk repository of VBR01',
	4398046511104, 1649267441664, '<RepositoryOptions><MaxTaskCount>4</MaxTaskCount><OneBackupFilePerVm>True</OneBackupFilePerVm><Decompress>False</Decompress></RepositoryOptions>', 0, 0);

-- jobs; schedule and options are the XML Veeam keeps them in (backup window hours: 0 = backups permitted)
CREATE TABLE BJobs (id UNIQUEIDENTIFIER, name NVARCHAR(255), description NVARCHAR(1024), type INT, latest_result INT,
	schedule NVARCHAR(MAX), schedule_enabled BIT, options NVARCHAR(MAX), target_dir NVARCHAR(1024), repository_id UNIQUEIDENTIFIER,
	target_host_id UNIQUEIDENTIFIER, platform INT);
INSERT INTO BJobs VALUES ('A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'Daily VM Backup', 'Nightly backup of the application VMs', 0, 0,
	'<ScheduleOptions><RetryTimes>3</RetryTimes><RetryTimeout>10</RetryTimeout><RetrySpecified>True</RetrySpecified>'
	|| '<OptionsDaily><Enabled>True</Enabled><Kind>Everyday</Kind><Days><DayOfWeek>Sunday</DayOfWeek><DayOfWeek>Monday</DayOfWeek><DayOfWeek>Tuesday</DayOfWeek><DayOfWeek>Wednesday</DayOfWeek><DayOfWeek>Thursday</DayOfWeek><DayOfWeek>Friday</DayOfWeek><DayOfWeek>Saturday</DayOfWeek></Days><Time>2024-01-15T22:00:00</Time></OptionsDaily>'
	|| '<OptionsMonthly><Enabled>False</Enabled><Time>2024-01-15T22:00:00</Time><DayNumberInMonth>Fourth</DayNumberInMonth><DayOfWeek>Saturday</DayOfWeek><Months><Month>January</Month></Months></OptionsMonthly>'
	|| '<OptionsPeriodically><Enabled>False</Enabled><Kind>Hours</Kind><FullPeriod>60</FullPeriod><Schedule></Schedule></OptionsPeriodically>'
	|| '<OptionsContinuous><Enabled>False</Enabled><Schedule></Schedule></OptionsContinuous><OptionsScheduleAfterJob><IsEnabled>False</IsEnabled></OptionsScheduleAfterJob>'
	|| '<OptionsBackupWindow><IsEnabled>True</IsEnabled><BackupWindow>&lt;scheduler&gt;&lt;Sunday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Sunday&gt;&lt;Monday&gt;0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0&lt;/Monday&gt;&lt;Tuesday&gt;0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0&lt;/Tuesday&gt;&lt;Wednesday&gt;0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0&lt;/Wednesday&gt;&lt;Thursday&gt;0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0&lt;/Thursday&gt;&lt;Friday&gt;0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0&lt;/Friday&gt;&lt;Saturday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Saturday&gt;&lt;/scheduler&gt;</BackupWindow></OptionsBackupWindow>'
	|| '<NextRun>05/03/2024 22:00:00</NextRun></ScheduleOptions>',
	1,
	'<JobOptionsRoot><EmailNotification>True</EmailNotification><RetainCycles>14</RetainCycles><EnableIntegrityChecks>True</EnableIntegrityChecks><EnableDoubleSnapshot>False</EnableDoubleSnapshot>'
	|| '<SourceProxyAutoDetect>True</SourceProxyAutoDetect><RetainDays>14</RetainDays><EnableFullBackup>False</EnableFullBackup><VMToolsQuiesce>False</VMToolsQuiesce><ExcludeSwapFile>True</ExcludeSwapFile>'
	|| '<RunManually>False</RunManually><EnableChangeTracking>True</EnableChangeTracking><SnmpNotification>False</SnmpNotification><Algorithm>Increment</Algorithm><UseChangeTracking>True</UseChangeTracking>'
	|| '<StgBlockSize>KbBlockSize1024</StgBlockSize><CompressionLevel>5</CompressionLevel><EnableDeduplication>True</EnableDeduplication><StorageEncryptionEnabled>False</StorageEncryptionEnabled>'
	|| '<GenerationPolicy><RetentionPolicyType>Simple</RetentionPolicyType><SimpleRetentionRestorePoints>14</SimpleRetentionRestorePoints></GenerationPolicy></JobOptionsRoot>',
	'E:\Backups\Daily VM Backup', '88D4C1A2-3B5E-4F60-9172-8394A5B6C701', NULL, 0),
	('A1C3E5F7-2222-4B2D-8E4F-6A8C0E2F4A02', 'SQL Servers Backup', 'Backup of the database servers every four hours', 0, 1,
	'<ScheduleOptions><RetryTimes>3</RetryTimes><RetryTimeout>10</RetryTimeout><RetrySpecified>True</RetrySpecified>'
	|| '<OptionsDaily><Enabled>False</Enabled><Kind>Everyday</Kind><Days><DayOfWeek>Monday</DayOfWeek></Days><Time>2024-01-15T22:00:00</Time></OptionsDaily>'
	|| '<OptionsMonthly><Enabled>False</Enabled><Time>2024-01-15T22:00:00</Time><DayNumberInMonth>Fourth</DayNumberInMonth><DayOfWeek>Saturday</DayOfWeek><Months><Month>January</Month></Months></OptionsMonthly>'
	|| '<OptionsPeriodically><Enabled>True</Enabled><Kind>Hours</Kind><FullPeriod>240</FullPeriod><Schedule>&lt;scheduler&gt;&lt;Sunday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Sunday&gt;&lt;Monday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Monday&gt;&lt;Tuesday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Tuesday&gt;&lt;Wednesday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Wednesday&gt;&lt;Thursday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Thursday&gt;&lt;Friday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Friday&gt;&lt;Saturday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Saturday&gt;&lt;/scheduler&gt;</Schedule></OptionsPeriodically>'
	|| '<OptionsContinuous><Enabled>False</Enabled><Schedule></Schedule></OptionsContinuous><OptionsScheduleAfterJob><IsEnabled>False</IsEnabled></OptionsScheduleAfterJob>'
	|| '<OptionsBackupWindow><IsEnabled>False</IsEnabled><BackupWindow>&lt;scheduler&gt;&lt;Sunday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Sunday&gt;&lt;Monday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Monday&gt;&lt;Tuesday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Tuesday&gt;&lt;Wednesday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Wednesday&gt;&lt;Thursday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Thursday&gt;&lt;Friday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Friday&gt;&lt;Saturday&gt;0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&lt;/Saturday&gt;&lt;/scheduler&gt;</BackupWindow></OptionsBackupWindow>'
	|| '<NextRun>05/02/2024 16:00:00</NextRun></ScheduleOptions>',
	1,
	'<JobOptionsRoot><EmailNotification>False</EmailNotification><EnableIntegrityChecks>True</EnableIntegrityChecks><EnableDoubleSnapshot>False</EnableDoubleSnapshot>'
	|| '<SourceProxyAutoDetect>True</SourceProxyAutoDetect><EnableFullBackup>True</EnableFullBackup><VMToolsQuiesce>True</VMToolsQuiesce><ExcludeSwapFile>True</ExcludeSwapFile>'
	|| '<RunManually>False</RunManually><EnableChangeTracking>True</EnableChangeTracking><Algorithm>Increment</Algorithm><UseChangeTracking>True</UseChangeTracking>'
	|| '<StgBlockSize>KbBlockSize1024</StgBlockSize><CompressionLevel>6</CompressionLevel><EnableDeduplication>True</EnableDeduplication><StorageEncryptionEnabled>True</StorageEncryptionEnabled>'
	|| '<GenerationPolicy><RetentionPolicyType>GFS</RetentionPolicyType><SimpleRetentionRestorePoints>7</SimpleRetentionRestorePoints><KeepGfsBackups>True</KeepGfsBackups>'
	|| '<GFSRecentPoints>7</GFSRecentPoints><GFSWeeklyBackups>4</GFSWeeklyBackups><GFSMonthlyBackups>12</GFSMonthlyBackups><GFSQuarterlyBackups>0</GFSQuarterlyBackups><GFSYearlyBackups>3</GFSYearlyBackups></GenerationPolicy></JobOptionsRoot>',
	'E:\Backups\SQL Servers Backup', '88D4C1A2-3B5E-4F60-9172-8394A5B6C701', NULL, 0);

CREATE TABLE ObjectsInJobs (id UNIQUEIDENTIFIER, job_id UNIQUEIDENTIFIER, object_id UNIQUEIDENTIFIER, type INT, location NVARCHAR(1024));
INSERT INTO ObjectsInJobs VALUES ('0E1D2C3B-0001-4A59-8B7C-6D5E4F3A2B01', 'A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01', 0, 'vcsa.lab.local\Lab\app01'),
	('0E1D2C3B-0002-4A59-8B7C-6D5E4F3A2B02', 'A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03', 0, 'vcsa.lab.local\Lab\web01'),
	('0E1D2C3B-0003-4A59-8B7C-6D5E4F3A2B03', 'A1C3E5F7-2222-4B2D-8E4F-6A8C0E2F4A02', 'B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02', 0, 'vcsa.lab.local\Lab\db01');

-- job_id is text: the probe leaves out backups whose job_id reads 'NULL'
CREATE TABLE [Backup.Model.Backups] (id UNIQUEIDENTIFIER, job_id NVARCHAR(255), job_name NVARCHAR(255), job_target_type INT,
	repository_id UNIQUEIDENTIFIER, creation_time DATETIME, dir_path NVARCHAR(1024));
INSERT INTO [Backup.Model.Backups] VALUES ('BAC0FFEE-0001-4E2D-9C3B-A4F5E6D7C801', 'A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'Daily VM Backup', 0,
		'88D4C1A2-3B5E-4F60-9172-8394A5B6C701', '2024-05-01 22:00:05', 'E:\Backups\Daily VM Backup'),
	('BAC0FFEE-0002-4E2D-9C3B-A4F5E6D7C802', 'A1C3E5F7-2222-4B2D-8E4F-6A8C0E2F4A02', 'SQL Servers Backup', 0,
		'88D4C1A2-3B5E-4F60-9172-8394A5B6C701', '2024-05-02 12:00:03', 'E:\Backups\SQL Servers Backup');

-- result: 0 success, 1 warning, 2 failed
CREATE TABLE [Backup.Model.JobSessions] (id UNIQUEIDENTIFIER, job_id UNIQUEIDENTIFIER, job_name NVARCHAR(255), job_type INT,
	creation_time DATETIME, end_time DATETIME, state INT, result INT, progress INT, reason NVARCHAR(MAX), aux_data NVARCHAR(MAX));
INSERT INTO [Backup.Model.JobSessions] VALUES ('5E551011-0001-4C3D-8E9F-0A1B2C3D4E01', 'A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'Daily VM Backup', 0,
		'2024-05-01 22:00:05', '2024-05-01 22:41:37', -1, 0, 100, '',
		'<AuxData><CBackupStats><BackupSize>31138512896</BackupSize><DataSize>68719476736</DataSize><DedupRatio>78</DedupRatio><CompressRatio>58</CompressRatio></CBackupStats></AuxData>'),
	('5E551011-0002-4C3D-8E9F-0A1B2C3D4E02', 'A1C3E5F7-1111-4B2D-8E4F-6A8C0E2F4A01', 'Daily VM Backup', 0,
		'2024-05-02 22:00:04', '2024-05-02 22:18:50', -1, 0, 100, '',
		'<AuxData><CBackupStats><BackupSize>2466250752</BackupSize><DataSize>5368709120</DataSize><DedupRatio>92</DedupRatio><CompressRatio>50</CompressRatio></CBackupStats></AuxData>'),
	('5E551011-0003-4C3D-8E9F-0A1B2C3D4E03', 'A1C3E5F7-2222-4B2D-8E4F-6A8C0E2F4A02', 'SQL Servers Backup', 0,
		'2024-05-02 08:00:02', '2024-05-02 08:09:40', -1, 2, 100, 'Error: Failed to create VM snapshot. Cannot connect to host esx01.lab.local',
		'<AuxData><CBackupStats><BackupSize>0</BackupSize><DataSize>0</DataSize></CBackupStats></AuxData>'),
	('5E551011-0004-4C3D-8E9F-0A1B2C3D4E04', 'A1C3E5F7-2222-4B2D-8E4F-6A8C0E2F4A02', 'SQL Servers Backup', 0,
		'2024-05-02 12:00:03', '2024-05-02 12:11:15', -1, 1, 100, 'Changed block tracking cannot be enabled: one or more snapshots present',
		'<AuxData><CBackupStats><BackupSize>23622320128</BackupSize><DataSize>42949672960</DataSize><DedupRatio>100</DedupRatio><CompressRatio>55</CompressRatio></CBackupStats></AuxData>');

-- status: 0 success, 1 warning, 2 failed; schedule names the restore point (OIB) a task made
CREATE TABLE [Backup.Model.BackupTaskSessions] (id UNIQUEIDENTIFIER, session_id UNIQUEIDENTIFIER, object_id UNIQUEIDENTIFIER,
	object_name NVARCHAR(255), creation_time DATETIME, end_time DATETIME, status INT, reason NVARCHAR(MAX), total_size BIGINT,
	schedule NVARCHAR(MAX), work_details NVARCHAR(MAX));
INSERT INTO [Backup.Model.BackupTaskSessions] VALUES
	('7A5C0001-0001-4B6D-9E8F-1A2B3C4D5F01', '5E551011-0001-4C3D-8E9F-0A1B2C3D4E01', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01', 'app01',
		'2024-05-01 22:00:31', '2024-05-01 22:24:02', 0, '', 42949672960, '<TaskSessionDetails><OibId>0b1c0001-0001-4e5f-8a9b-0c1d2e3f4a01</OibId></TaskSessionDetails>', '<Details/>'),
	('7A5C0001-0002-4B6D-9E8F-1A2B3C4D5F02', '5E551011-0001-4C3D-8E9F-0A1B2C3D4E01', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03', 'web01',
		'2024-05-01 22:05:12', '2024-05-01 22:41:20', 0, '', 25769803776, '<TaskSessionDetails><OibId>0b1c0001-0002-4e5f-8a9b-0c1d2e3f4a02</OibId></TaskSessionDetails>', '<Details/>'),
	('7A5C0001-0003-4B6D-9E8F-1A2B3C4D5F03', '5E551011-0002-4C3D-8E9F-0A1B2C3D4E02', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01', 'app01',
		'2024-05-02 22:00:29', '2024-05-02 22:12:44', 0, '', 42949672960, '<TaskSessionDetails><OibId>0b1c0001-0003-4e5f-8a9b-0c1d2e3f4a03</OibId></TaskSessionDetails>', '<Details/>'),
	('7A5C0001-0004-4B6D-9E8F-1A2B3C4D5F04', '5E551011-0002-4C3D-8E9F-0A1B2C3D4E02', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03', 'web01',
		'2024-05-02 22:01:03', '2024-05-02 22:18:31', 0, '', 25769803776, '<TaskSessionDetails><OibId>0b1c0001-0004-4e5f-8a9b-0c1d2e3f4a04</OibId></TaskSessionDetails>', '<Details/>'),
	('7A5C0001-0005-4B6D-9E8F-1A2B3C4D5F05', '5E551011-0003-4C3D-8E9F-0A1B2C3D4E03', 'B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02', 'db01',
		'2024-05-02 08:00:27', '2024-05-02 08:09:38', 2, 'Failed to create VM snapshot. Cannot connect to host esx01.lab.local', 0, NULL, '<Details/>'),
	('7A5C0001-0006-4B6D-9E8F-1A2B3C4D5F06', '5E551011-0004-4C3D-8E9F-0A1B2C3D4E04', 'B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02', 'db01',
		'2024-05-02 12:00:30', '2024-05-02 12:11:02', 1, 'Changed block tracking cannot be enabled: one or more snapshots present', 42949672960,
		'<TaskSessionDetails><OibId>0b1c0001-0005-4e5f-8a9b-0c1d2e3f4a05</OibId></TaskSessionDetails>', '<Details/>');

-- restore points of the backups
CREATE TABLE [Backup.Model.Points] (id UNIQUEIDENTIFIER, backup_id UNIQUEIDENTIFIER, group_id UNIQUEIDENTIFIER, creation_time DATETIME, num INT, type INT);
INSERT INTO [Backup.Model.Points] VALUES ('90170001-0001-4D2E-8F3A-4B5C6D7E8F01', 'BAC0FFEE-0001-4E2D-9C3B-A4F5E6D7C801', '00000000-0000-0000-0000-000000000000', '2024-05-01 22:00:05', 0, 0),
	('90170001-0002-4D2E-8F3A-4B5C6D7E8F02', 'BAC0FFEE-0001-4E2D-9C3B-A4F5E6D7C801', '00000000-0000-0000-0000-000000000000', '2024-05-02 22:00:04', 1, 2),
	('90170001-0003-4D2E-8F3A-4B5C6D7E8F03', 'BAC0FFEE-0002-4E2D-9C3B-A4F5E6D7C802', '00000000-0000-0000-0000-000000000000', '2024-05-02 12:00:03', 0, 0);

-- the VMs' images in the restore points; type 0 full, 2 incremental
CREATE TABLE [Backup.Model.OIBs] (id UNIQUEIDENTIFIER, point_id UNIQUEIDENTIFIER, object_id UNIQUEIDENTIFIER, storage_id UNIQUEIDENTIFIER,
	type INT, creation_time DATETIME, is_corrupted BIT);
INSERT INTO [Backup.Model.OIBs] VALUES ('0B1C0001-0001-4E5F-8A9B-0C1D2E3F4A01', '90170001-0001-4D2E-8F3A-4B5C6D7E8F01', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01',
		'5704A6E0-0001-4F1A-9B2C-3D4E5F6A7B01', 0, '2024-05-01 22:00:31', 0),
	('0B1C0001-0002-4E5F-8A9B-0C1D2E3F4A02', '90170001-0001-4D2E-8F3A-4B5C6D7E8F01', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03',
		'5704A6E0-0002-4F1A-9B2C-3D4E5F6A7B02', 0, '2024-05-01 22:05:12', 0),
	('0B1C0001-0003-4E5F-8A9B-0C1D2E3F4A03', '90170001-0002-4D2E-8F3A-4B5C6D7E8F02', 'B0B1E2C3-0001-4A5B-9C6D-7E8F9A0B1C01',
		'5704A6E0-0003-4F1A-9B2C-3D4E5F6A7B03', 2, '2024-05-02 22:00:29', 0),
	('0B1C0001-0004-4E5F-8A9B-0C1D2E3F4A04', '90170001-0002-4D2E-8F3A-4B5C6D7E8F02', 'B0B1E2C3-0003-4A5B-9C6D-7E8F9A0B1C03',
		'5704A6E0-0004-4F1A-9B2C-3D4E5F6A7B04', 2, '2024-05-02 22:01:03', 0),
	('0B1C0001-0005-4E5F-8A9B-0C1D2E3F4A05', '90170001-0003-4D2E-8F3A-4B5C6D7E8F03', 'B0B1E2C3-0002-4A5B-9C6D-7E8F9A0B1C02',
		'5704A6E0-0005-4F1A-9B2C-3D4E5F6A7B05', 0, '2024-05-02 12:00:30', 0);

CREATE TABLE [Backup.Model.OIBsSensitiveInfo] (id UNIQUEIDENTIFIER, oib_id UNIQUEIDENTIFIER, vm_name NVARCHAR(255));
INSERT INTO [Backup.Model.OIBsSensitiveInfo] VALUES ('51BF0001-0001-4A2B-8C3D-4E5F6A7B8C01', '0B1C0001-0001-4E5F-8A9B-0C1D2E3F4A01', 'app01'),
	('51BF0001-0002-4A2B-8C3D-4E5F6A7B8C02', '0B1C0001-0002-4E5F-8A9B-0C1D2E3F4A02', 'web01'),
	('51BF0001-0003-4A2B-8C3D-4E5F6A7B8C03', '0B1C0001-0003-4E5F-8A9B-0C1D2E3F4A03', 'app01'),
	('51BF0001-0004-4A2B-8C3D-4E5F6A7B8C04', '0B1C0001-0004-4E5F-8A9B-0C1D2E3F4A04', 'web01'),
	('51BF0001-0005-4A2B-8C3D-4E5F6A7B8C05', '0B1C0001-0005-4E5F-8A9B-0C1D2E3F4A05', 'db01');

-- the backup files (ratios in percent)
CREATE TABLE [Backup.Model.Storages] (id UNIQUEIDENTIFIER, file_path NVARCHAR(1024), backup_size BIGINT, data_size BIGINT,
	dedup_ratio INT, compress_ratio INT, stats NVARCHAR(MAX), creation_time DATETIME);
INSERT INTO [Backup.Model.Storages] VALUES
	('5704A6E0-0001-4F1A-9B2C-3D4E5F6A7B01', 'E:\Backups\Daily VM Backup\app01.vm-101D2024-05-01T220031_6B1E.vbk', 19327352832, 42949672960, 80, 56,
		'<CBackupStats><BackupSize>19327352832</BackupSize><DataSize>42949672960</DataSize><DedupRatio>80</DedupRatio><CompressRatio>56</CompressRatio></CBackupStats>', '2024-05-01 22:00:31'),
	('5704A6E0-0002-4F1A-9B2C-3D4E5F6A7B02', 'E:\Backups\Daily VM Backup\web01.vm-103D2024-05-01T220512_2C7F.vbk', 11811160064, 25769803776, 76, 60,
		'<CBackupStats><BackupSize>11811160064</BackupSize><DataSize>25769803776</DataSize><DedupRatio>76</DedupRatio><CompressRatio>60</CompressRatio></CBackupStats>', '2024-05-01 22:05:12'),
	('5704A6E0-0003-4F1A-9B2C-3D4E5F6A7B03', 'E:\Backups\Daily VM Backup\app01.vm-101D2024-05-02T220029_9D40.vib', 1610612736, 3221225472, 94, 50,
		'<CBackupStats><BackupSize>1610612736</BackupSize><DataSize>3221225472</DataSize><DedupRatio>94</DedupRatio><CompressRatio>50</CompressRatio></CBackupStats>', '2024-05-02 22:00:29'),
	('5704A6E0-0004-4F1A-9B2C-3D4E5F6A7B04', 'E:\Backups\Daily VM Backup\web01.vm-103D2024-05-02T220103_4A15.vib', 855638016, 2147483648, 90, 40,
		'<CBackupStats><BackupSize>855638016</BackupSize><DataSize>2147483648</DataSize><DedupRatio>90</DedupRatio><CompressRatio>40</CompressRatio></CBackupStats>', '2024-05-02 22:01:03'),
	('5704A6E0-0005-4F1A-9B2C-3D4E5F6A7B05', 'E:\Backups\SQL Servers Backup\db01.vm-102D2024-05-02T120030_7E22.vbk', 23622320128, 42949672960, 100, 55,
		'<CBackupStats><BackupSize>23622320128</BackupSize><DataSize>42949672960</DataSize><DedupRatio>100</DedupRatio><CompressRatio>55</CompressRatio></CBackupStats>', '2024-05-02 12:00:30');
