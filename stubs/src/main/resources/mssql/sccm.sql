-- Data of the stand-in SQL Server (stubs.mssql.SqlServerStandIn) for the SCCM probe: the instance CMSRV01
-- (SQL Server 2019) holding the site database CM_P01 of the primary site P01 (ConfigMgr build 9122) and a
-- ReportServer database without a site. CM_P01 keeps its data in tables named as ConfigMgr's (discovery
-- *_DISC and *_ARR, hardware inventory *_DATA keyed by MachineID and InstanceKey) under the v_ views the
-- probe reads. Inventory: the client WS-0042 (Windows 10) and the server SRV-APP01 (Windows Server 2019),
-- each with OS, BIOS, processors, network adapters, disks, TPM and workstation status; WS-0099 is known
-- from Active Directory only and has no client. USE <database> switches the database the statements fill.

USE master;

CREATE SCHEMA standin;

CREATE TABLE standin.serverproperty (ProductVersion NVARCHAR(128), ProductLevel NVARCHAR(128), Edition NVARCHAR(128),
	EngineEdition INT, MachineName NVARCHAR(128), ComputerNamePhysicalNetBIOS NVARCHAR(128), ServerName NVARCHAR(128),
	InstanceName NVARCHAR(128), ProcessID INT, IsClustered INT, Collation NVARCHAR(128));
INSERT INTO standin.serverproperty VALUES ('15.0.4345.5', 'RTM', 'Standard Edition (64-bit)', 2, 'CMSRV01', 'CMSRV01', 'CMSRV01',
	NULL, 2212, 0, 'SQL_Latin1_General_CP1_CI_AS');

CREATE TABLE standin.globalvariables (servername NVARCHAR(128), servicename NVARCHAR(128), version NVARCHAR(300), language NVARCHAR(128));
INSERT INTO standin.globalvariables VALUES ('CMSRV01', 'MSSQLSERVER',
	'Microsoft SQL Server 2019 (RTM-CU24) (KB5031908) - 15.0.4345.5 (X64) Standard Edition (64-bit) on Windows Server 2019 Standard 10.0 <X64> (Build 17763: )',
	'us_english');

CREATE TABLE sys.databases (name NVARCHAR(128), database_id INT, create_date DATETIME, compatibility_level SMALLINT DEFAULT 150,
	collation_name NVARCHAR(128) DEFAULT 'SQL_Latin1_General_CP1_CI_AS', state TINYINT DEFAULT 0, state_desc NVARCHAR(60) DEFAULT 'ONLINE');
INSERT INTO sys.databases (name, database_id, create_date) VALUES ('master', 1, '2003-04-08 09:13:36'), ('tempdb', 2, '2024-03-04 05:10:12'),
	('model', 3, '2003-04-08 09:13:36'), ('msdb', 4, '2019-09-24 14:21:42'), ('CM_P01', 5, '2021-06-14 10:02:55'),
	('ReportServer', 6, '2021-06-14 11:30:08');

-- OBJECT_ID and QUOTENAME, as the probe's database discovery calls them
CREATE ALIAS OBJECT_ID FOR 'stubs.mssql.Catalog.objectId';
CREATE ALIAS QUOTENAME FOR 'stubs.mssql.Catalog.quoteName';

USE ReportServer;

CREATE TABLE dbo.Catalog (ItemID VARCHAR(36), Path NVARCHAR(425), Name NVARCHAR(425), Type INT);
INSERT INTO dbo.Catalog VALUES ('6F1C2A3B-1111-4C3D-9E8F-0A1B2C3D4E5F', '/ConfigMgr_P01', 'ConfigMgr_P01', 1);

USE CM_P01;

-- the site; TimeZoneInfo starts with the bias in minutes as 32-bit hex (FFFFFFC4 = -60, Central European Time)
CREATE TABLE dbo.Sites (SiteKey INT, SiteCode NVARCHAR(3), SiteName NVARCHAR(50), SiteServer NVARCHAR(128), ReportToSite NVARCHAR(3),
	BuildNumber INT, Version NVARCHAR(32), SiteType INT, Status INT, InstallDir NVARCHAR(255), TimeZoneInfo NVARCHAR(255));
INSERT INTO dbo.Sites VALUES (1, 'P01', 'Primary Site Stockholm', 'CMSRV01.corp.example.com', '', 9122, '5.00.9122.1000', 2, 1,
	'C:\Program Files\Microsoft Configuration Manager',
	'FFFFFFC4 0000 000A 0000 0005 0003 0000 0000 0000 00000000 0000 0003 0000 0005 0002 0000 0000 0000 FFFFFFC4');

-- discovery data
CREATE TABLE dbo.System_DISC (ItemKey INT, Name0 NVARCHAR(255), Netbios_Name0 NVARCHAR(16), Resource_Domain_OR_Workgr0 NVARCHAR(255),
	Full_Domain_Name0 NVARCHAR(255), Distinguished_Name0 NVARCHAR(255), SID0 NVARCHAR(255), Client0 INT, Client_Version0 NVARCHAR(255),
	Decommissioned0 INT, Obsolete0 INT, Active0 INT, Operating_System_Name_and0 NVARCHAR(255), Build01 NVARCHAR(255),
	Last_Logon_Timestamp0 DATETIME, User_Name0 NVARCHAR(255), User_Domain0 NVARCHAR(255), AD_Site_Name0 NVARCHAR(255),
	SMBIOS_GUID0 NVARCHAR(255), Is_Virtual_Machine0 INT, Creation_Date0 DATETIME);
INSERT INTO dbo.System_DISC VALUES
	(16777220, 'WS-0042', 'WS-0042', 'CORP', 'corp.example.com', 'CN=WS-0042,OU=Workstations,DC=corp,DC=example,DC=com',
	'S-1-5-21-1004336348-1177238915-682003330-1105', 1, '5.00.9122.1000', 0, 0, 1, 'Microsoft Windows NT Workstation 10.0', '10.0.19045',
	'2024-03-01 07:58:12', 'jdoe', 'CORP', 'Stockholm', '4C4C4544-0042-3510-8052-B4C04F4B3332', 0, '2022-02-10 09:15:00'),
	(16777221, 'SRV-APP01', 'SRV-APP01', 'CORP', 'corp.example.com', 'CN=SRV-APP01,OU=Servers,DC=corp,DC=example,DC=com',
	'S-1-5-21-1004336348-1177238915-682003330-1210', 1, '5.00.9122.1000', 0, 0, 1, 'Microsoft Windows NT Server 10.0', '10.0.17763',
	'2024-02-28 16:40:03', 'asmith', 'CORP', 'Stockholm', '4C4C4544-0037-5810-8051-B7C04F513333', 0, '2021-06-20 13:02:44'),
	(16777222, 'WS-0099', 'WS-0099', 'CORP', 'corp.example.com', 'CN=WS-0099,OU=Workstations,DC=corp,DC=example,DC=com',
	'S-1-5-21-1004336348-1177238915-682003330-1377', NULL, NULL, 0, 0, 0, 'Microsoft Windows NT Workstation 10.0', NULL,
	'2023-11-12 08:01:40', NULL, NULL, 'Stockholm', NULL, NULL, '2023-10-02 10:20:00');
CREATE VIEW dbo.v_R_System AS SELECT ItemKey AS ResourceID, 5 AS ResourceType, * EXCEPT (ItemKey) FROM dbo.System_DISC;

CREATE TABLE dbo.System_IP_Address_ARR (ItemKey INT, IP_Addresses0 NVARCHAR(255));
INSERT INTO dbo.System_IP_Address_ARR VALUES (16777220, '10.20.30.42'), (16777220, 'fe80::1c2b:3a4d:5e6f:7a8b'), (16777221, '10.20.40.11'),
	(16777221, '10.20.40.12');
CREATE VIEW dbo.v_RA_System_IPAddresses AS SELECT ItemKey AS ResourceID, IP_Addresses0 FROM dbo.System_IP_Address_ARR;

CREATE TABLE dbo.System_MAC_Addres_ARR (ItemKey INT, MAC_Addresses0 NVARCHAR(255));
INSERT INTO dbo.System_MAC_Addres_ARR VALUES (16777220, '00:1A:2B:3C:4D:5E'), (16777221, '00:50:56:A1:B2:C3');
CREATE VIEW dbo.v_RA_System_MACAddresses AS SELECT ItemKey AS ResourceID, MAC_Addresses0 FROM dbo.System_MAC_Addres_ARR;

CREATE TABLE dbo.User_DISC (ItemKey INT, User_Name0 NVARCHAR(255), Name0 NVARCHAR(255), Unique_User_Name0 NVARCHAR(255),
	Windows_NT_Domain0 NVARCHAR(255), Full_Domain_Name0 NVARCHAR(255), Full_User_Name0 NVARCHAR(255), displayName0 NVARCHAR(255),
	Mail0 NVARCHAR(255), User_Principal_Name0 NVARCHAR(255), Distinguished_Name0 NVARCHAR(255), SID0 NVARCHAR(255),
	Object_GUID0 NVARCHAR(255), Primary_Group_ID0 INT, AD_Object_Creation_Time0 DATETIME, Creation_Date0 DATETIME);
INSERT INTO dbo.User_DISC VALUES
	(2063597570, 'jdoe', 'CORP\jdoe (John Doe)', 'CORP\jdoe', 'CORP', 'CORP.EXAMPLE.COM', 'John Doe', 'John Doe', 'john.doe@corp.example.com',
	'jdoe@corp.example.com', 'CN=John Doe,OU=Staff,DC=corp,DC=example,DC=com', 'S-1-5-21-1004336348-1177238915-682003330-1602',
	'8E2B9C4F-3A71-4D0E-9B3A-5C1F2E7D6A01', 513, '2019-05-06 08:30:00', '2021-06-15 02:00:00'),
	(2063597571, 'asmith', 'CORP\asmith (Anna Smith)', 'CORP\asmith', 'CORP', 'CORP.EXAMPLE.COM', 'Anna Smith', NULL, 'anna.smith@corp.example.com',
	'asmith@corp.example.com', 'CN=Anna Smith,OU=IT,DC=corp,DC=example,DC=com', 'S-1-5-21-1004336348-1177238915-682003330-1603',
	'1D4A7E20-6B5C-4F8A-8E9D-2A3B4C5D6E02', 513, '2020-01-13 09:45:00', '2021-06-15 02:00:00');
CREATE VIEW dbo.v_R_User AS SELECT ItemKey AS ResourceID, 4 AS ResourceType, * EXCEPT (ItemKey) FROM dbo.User_DISC;

-- user device affinity: primary users of the machines
CREATE TABLE dbo.UserMachineRelation (RelationshipResourceID INT, MachineResourceID INT, UniqueUserName NVARCHAR(255), IsActive INT,
	Types INT, CreationTime DATETIME);
INSERT INTO dbo.UserMachineRelation VALUES (25165825, 16777220, 'CORP\jdoe', 1, 1, '2022-02-12 10:00:00'),
	(25165826, 16777221, 'CORP\asmith', 1, 1, '2021-06-22 11:00:00'), (25165827, 16777221, 'CORP\jdoe', 0, 1, '2021-06-22 11:00:00');
CREATE VIEW dbo.v_UsersPrimaryMachines AS SELECT u.ItemKey AS UserResourceID, r.MachineResourceID AS MachineID
	FROM dbo.UserMachineRelation r JOIN dbo.User_DISC u ON LOWER(u.Unique_User_Name0) = LOWER(r.UniqueUserName) WHERE r.IsActive = 1;

-- client health
CREATE TABLE dbo.CH_ClientSummary (MachineID INT, ClientActiveStatus INT, LastActiveTime DATETIME, LastPolicyRequest DATETIME,
	LastHW DATETIME, LastSW DATETIME, ClientStateDescription NVARCHAR(255));
INSERT INTO dbo.CH_ClientSummary VALUES (16777220, 1, '2024-03-01 08:05:00', '2024-03-01 08:05:00', '2024-02-29 12:00:00', '2024-02-27 12:00:00',
	'Active/Pass'), (16777221, 1, '2024-03-01 06:41:10', '2024-03-01 06:41:10', '2024-02-28 03:12:00', '2024-02-25 03:12:00', 'Active/Pass');
CREATE VIEW dbo.v_CH_ClientSummary AS SELECT MachineID AS ResourceID, * EXCEPT (MachineID) FROM dbo.CH_ClientSummary;

-- hardware inventory: one table per class, each row a class instance (MachineID, InstanceKey) of one inventory revision
CREATE TABLE dbo.PC_BIOS_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, SerialNumber00 NVARCHAR(255),
	Manufacturer00 NVARCHAR(255), SMBIOSBIOSVersion00 NVARCHAR(255), ReleaseDate00 DATETIME);
INSERT INTO dbo.PC_BIOS_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', '5CG1234XYZ', 'HP', 'T37 Ver. 01.15.00', '2023-08-21 00:00:00'),
	(16777221, 1, 12, '2024-02-28 03:12:00', '7XK9Q33', 'Dell Inc.', '2.19.1', '2023-05-10 00:00:00');

CREATE TABLE dbo.Operating_System_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, Caption00 NVARCHAR(255),
	Name00 NVARCHAR(255), Version00 NVARCHAR(255), BuildNumber00 NVARCHAR(255), Manufacturer00 NVARCHAR(255), Description00 NVARCHAR(255),
	SerialNumber00 NVARCHAR(255), OSArchitecture00 NVARCHAR(255), InstallDate00 DATETIME, LastBootUpTime00 DATETIME);
INSERT INTO dbo.Operating_System_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'Microsoft Windows 10 Enterprise', 'Microsoft Windows 10 Enterprise|C:\WINDOWS|\Device\Harddisk0\Partition3',
	'10.0.19045', '19045', 'Microsoft Corporation', '', '00329-00000-00003-AA123', '64-bit', '2022-02-10 09:40:00', '2024-02-26 07:55:00'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'Microsoft Windows Server 2019 Standard',
	'Microsoft Windows Server 2019 Standard|C:\Windows|\Device\Harddisk0\Partition2', '10.0.17763', '17763', 'Microsoft Corporation',
	'Application server', '00429-70000-00000-AA456', '64-bit', '2021-06-20 12:10:00', '2024-02-11 02:30:00');

CREATE TABLE dbo.Computer_System_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, Name00 NVARCHAR(255),
	Domain00 NVARCHAR(255), Manufacturer00 NVARCHAR(255), Model00 NVARCHAR(255), SystemType00 NVARCHAR(255), Roles00 NVARCHAR(255),
	NumberOfProcessors00 INT, DomainRole00 INT);
INSERT INTO dbo.Computer_System_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'WS-0042', 'corp.example.com', 'HP', 'HP EliteBook 840 G8 Notebook PC', 'x64-based PC',
	'LM_Workstation,LM_Server,NT', 1, 1),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'SRV-APP01', 'corp.example.com', 'Dell Inc.', 'PowerEdge R640', 'x64-based PC',
	'LM_Workstation,LM_Server,NT,Server_NT', 2, 3);

CREATE TABLE dbo.Computer_System_Product_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME,
	IdentifyingNumber00 NVARCHAR(255), Name00 NVARCHAR(255), UUID00 NVARCHAR(255), Vendor00 NVARCHAR(255), Version00 NVARCHAR(255));
INSERT INTO dbo.Computer_System_Product_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', '5CG1234XYZ', 'HP EliteBook 840 G8 Notebook PC', '4C4C4544-0042-3510-8052-B4C04F4B3332', 'HP', ''),
	(16777221, 1, 12, '2024-02-28 03:12:00', '7XK9Q33', 'PowerEdge R640', '4C4C4544-0037-5810-8051-B7C04F513333', 'Dell Inc.', '');

CREATE TABLE dbo.BASEBOARD_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, Manufacturer00 NVARCHAR(255),
	Product00 NVARCHAR(255), SerialNumber00 NVARCHAR(255));
INSERT INTO dbo.BASEBOARD_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', 'HP', '880D', 'PKBXX0AB1C2D3E'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'Dell Inc.', '0H28RR', '/7XK9Q33/CNFCP0019A00FB/');

CREATE TABLE dbo.TPM_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, IsActivated_InitialValue00 INT,
	IsEnabled_InitialValue00 INT, IsOwned_InitialValue00 INT, ManufacturerId00 INT, ManufacturerVersion00 NVARCHAR(255),
	SpecVersion00 NVARCHAR(255));
INSERT INTO dbo.TPM_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', 1, 1, 1, 1229346816, '7.2.2.0', '2.0, 0, 1.59'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 1, 1, 1, 1314145024, '1.3.2.8', '2.0, 0, 1.38');

CREATE TABLE dbo.WorkstationStatus_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, LastHWScan DATETIME);
INSERT INTO dbo.WorkstationStatus_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', '2024-02-29 11:58:40'),
	(16777221, 1, 12, '2024-02-28 03:12:00', '2024-02-28 03:11:05');

CREATE TABLE dbo.Advanced_Client_SSL_Configurations_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME,
	CertificateSelectionCriteria00 NVARCHAR(255), CertificateStore00 NVARCHAR(255), ClientAlwaysOnInternet00 INT, HttpsStateFlags00 INT);
INSERT INTO dbo.Advanced_Client_SSL_Configurations_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', '', 'MY', 0, 224),
	(16777221, 1, 12, '2024-02-28 03:12:00', '', 'MY', 0, 224);

CREATE TABLE dbo.X86_PC_Memory_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, TotalPhysicalMemory00 INT,
	TotalVirtualMemory00 INT, AvailableVirtualMemory00 INT);
INSERT INTO dbo.X86_PC_Memory_DATA VALUES (16777220, 1, 7, '2024-02-29 12:00:00', 16497816, 19512472, 9012340),
	(16777221, 1, 12, '2024-02-28 03:12:00', 67108352, 75496960, 41200112);

CREATE TABLE dbo.Processor_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, DeviceID00 NVARCHAR(255),
	Name00 NVARCHAR(255), Manufacturer00 NVARCHAR(255), ProcessorId00 NVARCHAR(255), ProcessorType00 INT, Revision00 INT,
	SocketDesignation00 NVARCHAR(255), DataWidth00 INT, Family00 INT, MaxClockSpeed00 INT, NumberOfCores00 INT,
	NumberOfLogicalProcessors00 INT);
INSERT INTO dbo.Processor_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'CPU0', '11th Gen Intel(R) Core(TM) i7-1185G7 @ 3.00GHz', 'GenuineIntel', 'BFEBFBFF000806C1',
	3, 35841, 'U3E1', 64, 198, 3000, 4, 8),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'CPU0', 'Intel(R) Xeon(R) Silver 4210 CPU @ 2.20GHz', 'GenuineIntel', 'BFEBFBFF00050657',
	3, 21767, 'CPU1', 64, 179, 2200, 10, 20),
	(16777221, 2, 12, '2024-02-28 03:12:00', 'CPU1', 'Intel(R) Xeon(R) Silver 4210 CPU @ 2.20GHz', 'GenuineIntel', 'BFEBFBFF00050657',
	3, 21767, 'CPU2', 64, 179, 2200, 10, 20);

-- network adapter configurations; multi-valued properties are comma separated
CREATE TABLE dbo.Network_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, Index00 INT, Description00 NVARCHAR(255),
	MACAddress00 NVARCHAR(255), IPAddress00 NVARCHAR(255), IPSubnet00 NVARCHAR(255), DefaultIPGateway00 NVARCHAR(255), DHCPEnabled00 INT,
	DHCPServer00 NVARCHAR(255), DNSDomain00 NVARCHAR(255), IPEnabled00 INT, ServiceName00 NVARCHAR(255));
INSERT INTO dbo.Network_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 1, 'Intel(R) Wi-Fi 6 AX201 160MHz', '00:1A:2B:3C:4D:5E', '10.20.30.42,fe80::1c2b:3a4d:5e6f:7a8b',
	'255.255.255.0,64', '10.20.30.1', 1, '10.20.30.5', 'corp.example.com', 1, 'Netwtw10'),
	(16777220, 2, 7, '2024-02-29 12:00:00', 2, 'Microsoft Kernel Debug Network Adapter', NULL, NULL, NULL, NULL, 1, NULL, NULL, 0, 'kdnic'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 1, 'vmxnet3 Ethernet Adapter', '00:50:56:A1:B2:C3', '10.20.40.11,10.20.40.12',
	'255.255.255.0,255.255.255.0', '10.20.40.1', 0, NULL, 'corp.example.com', 1, 'vmxnet3ndis6');

CREATE TABLE dbo.Quick_Fix_Engineering_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, HotFixID00 NVARCHAR(255),
	Caption00 NVARCHAR(255), Description00 NVARCHAR(255), InstalledBy00 NVARCHAR(255), InstalledOn00 NVARCHAR(255));
INSERT INTO dbo.Quick_Fix_Engineering_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'KB5034441', 'https://support.microsoft.com/help/5034441', 'Security Update', 'NT AUTHORITY\SYSTEM', '1/10/2024'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'KB5034127', 'https://support.microsoft.com/help/5034127', 'Security Update', 'NT AUTHORITY\SYSTEM', '1/12/2024');

CREATE TABLE dbo.Logical_Disk_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, DeviceID00 NVARCHAR(255),
	Name00 NVARCHAR(255), Description00 NVARCHAR(255), DriveType00 INT, FileSystem00 NVARCHAR(255), VolumeName00 NVARCHAR(255),
	VolumeSerialNumber00 NVARCHAR(255), Size00 INT, FreeSpace00 INT);
INSERT INTO dbo.Logical_Disk_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'C:', 'C:', 'Local Fixed Disk', 3, 'NTFS', 'OS', '6A3F2B10', 486745, 301223),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'C:', 'C:', 'Local Fixed Disk', 3, 'NTFS', '', '1E2D3C4B', 102047, 61420),
	(16777221, 2, 12, '2024-02-28 03:12:00', 'D:', 'D:', 'Local Fixed Disk', 3, 'NTFS', 'Data', '5F6E7D8C', 511997, 200310);

CREATE TABLE dbo.Partition_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, DeviceID00 NVARCHAR(255),
	Name00 NVARCHAR(255), Description00 NVARCHAR(255), DiskIndex00 INT, Index00 INT, BlockSize00 BIGINT, NumberOfBlocks00 BIGINT, Size00 INT,
	Status00 NVARCHAR(255), SystemName00 NVARCHAR(255), ErrorDescription00 NVARCHAR(255));
INSERT INTO dbo.Partition_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'Disk #0, Partition #2', 'Disk #0, Partition #2', 'GPT: Basic Data', 0, 2, 512, 996854784, 486745, NULL, 'WS-0042', NULL),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'Disk #0, Partition #1', 'Disk #0, Partition #1', 'Installable File System', 0, 1, 512, 208992256, 102047, NULL, 'SRV-APP01', NULL),
	(16777221, 2, 12, '2024-02-28 03:12:00', 'Disk #1, Partition #0', 'Disk #1, Partition #0', 'GPT: Basic Data', 1, 0, 512, 1048569856, 511997, NULL, 'SRV-APP01', NULL);

CREATE TABLE dbo.Disk_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, DeviceID00 NVARCHAR(255), Index00 INT,
	Name00 NVARCHAR(255), Caption00 NVARCHAR(255), Description00 NVARCHAR(255), Manufacturer00 NVARCHAR(255), Model00 NVARCHAR(255),
	Capabilities00 NVARCHAR(255), CapabilityDescriptions00 NVARCHAR(255), ConfigManagerErrorCode00 INT, ErrorDescription00 NVARCHAR(255),
	LastErrorCode00 INT, Partitions00 INT, PNPDeviceID00 NVARCHAR(255), Size00 INT, Status00 NVARCHAR(255), SystemName00 NVARCHAR(255));
INSERT INTO dbo.Disk_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', '\\.\PHYSICALDRIVE0', 0, '\\.\PHYSICALDRIVE0', 'SAMSUNG MZVLB512HBJQ-000H1', 'Disk drive',
	'(Standard disk drives)', 'SAMSUNG MZVLB512HBJQ-000H1', '3,4', 'Random Access,Supports Writing', 0, NULL, NULL, 3,
	'SCSI\DISK&VEN_NVME&PROD_SAMSUNG_MZVLB512\5&2D4B3C1&0&000000', 488386, 'OK', 'WS-0042'),
	(16777221, 1, 12, '2024-02-28 03:12:00', '\\.\PHYSICALDRIVE0', 0, '\\.\PHYSICALDRIVE0', 'VMware Virtual disk SCSI Disk Device', 'Disk drive',
	'(Standard disk drives)', 'VMware Virtual disk SCSI Disk Device', '3,4', 'Random Access,Supports Writing', 0, NULL, NULL, 2,
	'SCSI\DISK&VEN_VMWARE&PROD_VIRTUAL_DISK\5&1982005&0&000000', 102400, 'OK', 'SRV-APP01'),
	(16777221, 2, 12, '2024-02-28 03:12:00', '\\.\PHYSICALDRIVE1', 1, '\\.\PHYSICALDRIVE1', 'VMware Virtual disk SCSI Disk Device', 'Disk drive',
	'(Standard disk drives)', 'VMware Virtual disk SCSI Disk Device', '3,4', 'Random Access,Supports Writing', 0, NULL, NULL, 1,
	'SCSI\DISK&VEN_VMWARE&PROD_VIRTUAL_DISK\5&1982005&0&000100', 512000, 'OK', 'SRV-APP01');

CREATE TABLE dbo.Encryptable_Volume_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, DriveLetter00 NVARCHAR(255),
	DeviceID00 NVARCHAR(255), PersistentVolumeID00 NVARCHAR(255), ProtectionStatus00 INT);
INSERT INTO dbo.Encryptable_Volume_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'C:', '\\?\Volume{3b1f2a40-0000-0000-0000-100000000000}\', '', 1),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'C:', '\\?\Volume{8a7c6d50-0000-0000-0000-300000000000}\', '', 0);

CREATE TABLE dbo.SoftwareLicensingProduct_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, Name00 NVARCHAR(255),
	Description00 NVARCHAR(255), LicenseStatus00 INT, PartialProductKey00 NVARCHAR(255));
INSERT INTO dbo.SoftwareLicensingProduct_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'Windows(R), Enterprise edition', 'Windows(R) Operating System, VOLUME_KMSCLIENT channel', 1, 'T83GX'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'Windows(R), ServerStandard edition', 'Windows(R) Operating System, VOLUME_KMSCLIENT channel', 1, 'Y4TGP');

-- the v_GS_ views name the instance's machine ResourceID and its instance GroupID, and drop the class columns' second digit
CREATE VIEW dbo.v_GS_PC_BIOS AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	SerialNumber00 AS SerialNumber0, Manufacturer00 AS Manufacturer0, SMBIOSBIOSVersion00 AS SMBIOSBIOSVersion0, ReleaseDate00 AS ReleaseDate0
	FROM dbo.PC_BIOS_DATA;
CREATE VIEW dbo.v_GS_OPERATING_SYSTEM AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	Caption00 AS Caption0, Name00 AS Name0, Version00 AS Version0, BuildNumber00 AS BuildNumber0, Manufacturer00 AS Manufacturer0,
	Description00 AS Description0, SerialNumber00 AS SerialNumber0, OSArchitecture00 AS OSArchitecture0, InstallDate00 AS InstallDate0,
	LastBootUpTime00 AS LastBootUpTime0 FROM dbo.Operating_System_DATA;
CREATE VIEW dbo.v_GS_COMPUTER_SYSTEM AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	Name00 AS Name0, Domain00 AS Domain0, Manufacturer00 AS Manufacturer0, Model00 AS Model0, SystemType00 AS SystemType0, Roles00 AS Roles0,
	NumberOfProcessors00 AS NumberOfProcessors0, DomainRole00 AS DomainRole0 FROM dbo.Computer_System_DATA;
CREATE VIEW dbo.v_GS_COMPUTER_SYSTEM_PRODUCT AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	IdentifyingNumber00 AS IdentifyingNumber0, Name00 AS Name0, UUID00 AS UUID0, Vendor00 AS Vendor0, Version00 AS Version0
	FROM dbo.Computer_System_Product_DATA;
CREATE VIEW dbo.v_GS_BASEBOARD AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	Manufacturer00 AS Manufacturer0, Product00 AS Product0, SerialNumber00 AS SerialNumber0 FROM dbo.BASEBOARD_DATA;
CREATE VIEW dbo.v_GS_TPM AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	IsActivated_InitialValue00 AS IsActivated_InitialValue0, IsEnabled_InitialValue00 AS IsEnabled_InitialValue0,
	IsOwned_InitialValue00 AS IsOwned_InitialValue0, ManufacturerId00 AS ManufacturerId0, ManufacturerVersion00 AS ManufacturerVersion0,
	SpecVersion00 AS SpecVersion0 FROM dbo.TPM_DATA;
CREATE VIEW dbo.v_GS_WORKSTATION_STATUS AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	LastHWScan FROM dbo.WorkstationStatus_DATA;
CREATE VIEW dbo.v_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID,
	TimeKey AS [TimeStamp], CertificateSelectionCriteria00 AS CertificateSelectionCriteria0, CertificateStore00 AS CertificateStore0,
	ClientAlwaysOnInternet00 AS ClientAlwaysOnInternet0, HttpsStateFlags00 AS HttpsStateFlags0 FROM dbo.Advanced_Client_SSL_Configurations_DATA;
CREATE VIEW dbo.v_GS_X86_PC_MEMORY AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	TotalPhysicalMemory00 AS TotalPhysicalMemory0, TotalVirtualMemory00 AS TotalVirtualMemory0,
	AvailableVirtualMemory00 AS AvailableVirtualMemory0 FROM dbo.X86_PC_Memory_DATA;
CREATE VIEW dbo.v_GS_PROCESSOR AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	DeviceID00 AS DeviceID0, Name00 AS Name0, Manufacturer00 AS Manufacturer0, ProcessorId00 AS ProcessorId0, ProcessorType00 AS ProcessorType0,
	Revision00 AS Revision0, SocketDesignation00 AS SocketDesignation0, DataWidth00 AS DataWidth0, Family00 AS Family0,
	MaxClockSpeed00 AS MaxClockSpeed0, NumberOfCores00 AS NumberOfCores0, NumberOfLogicalProcessors00 AS NumberOfLogicalProcessors0
	FROM dbo.Processor_DATA;
CREATE VIEW dbo.v_GS_NETWORK_ADAPTER_CONFIGURATION AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID,
	TimeKey AS [TimeStamp], Index00 AS Index0, Description00 AS Description0, MACAddress00 AS MACAddress0, IPAddress00 AS IPAddress0,
	IPSubnet00 AS IPSubnet0, DefaultIPGateway00 AS DefaultIPGateway0, DHCPEnabled00 AS DHCPEnabled0, DHCPServer00 AS DHCPServer0,
	DNSDomain00 AS DNSDomain0, IPEnabled00 AS IPEnabled0, ServiceName00 AS ServiceName0 FROM dbo.Network_DATA;
CREATE VIEW dbo.v_GS_QUICK_FIX_ENGINEERING AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	HotFixID00 AS HotFixID0, Caption00 AS Caption0, Description00 AS Description0, InstalledBy00 AS InstalledBy0, InstalledOn00 AS InstalledOn0
	FROM dbo.Quick_Fix_Engineering_DATA;
CREATE VIEW dbo.v_GS_LOGICAL_DISK AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	DeviceID00 AS DeviceID0, Name00 AS Name0, Description00 AS Description0, DriveType00 AS DriveType0, FileSystem00 AS FileSystem0,
	VolumeName00 AS VolumeName0, VolumeSerialNumber00 AS VolumeSerialNumber0, Size00 AS Size0, FreeSpace00 AS FreeSpace0
	FROM dbo.Logical_Disk_DATA;
CREATE VIEW dbo.v_GS_PARTITION AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	DeviceID00 AS DeviceID0, Name00 AS Name0, Description00 AS Description0, DiskIndex00 AS DiskIndex0, Index00 AS Index0,
	BlockSize00 AS BlockSize0, NumberOfBlocks00 AS NumberOfBlocks0, Size00 AS Size0, Status00 AS Status0, SystemName00 AS SystemName0,
	ErrorDescription00 AS ErrorDescription0 FROM dbo.Partition_DATA;
CREATE VIEW dbo.v_GS_DISK AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	DeviceID00 AS DeviceID0, Index00 AS Index0, Name00 AS Name0, Caption00 AS Caption0, Description00 AS Description0,
	Manufacturer00 AS Manufacturer0, Model00 AS Model0, Capabilities00 AS Capabilities0, CapabilityDescriptions00 AS CapabilityDescriptions0,
	ConfigManagerErrorCode00 AS ConfigManagerErrorCode0, ErrorDescription00 AS ErrorDescription0, LastErrorCode00 AS LastErrorCode0,
	Partitions00 AS Partitions0, PNPDeviceID00 AS PNPDeviceID0, Size00 AS Size0, Status00 AS Status0, SystemName00 AS SystemName0
	FROM dbo.Disk_DATA;
CREATE VIEW dbo.v_GS_ENCRYPTABLE_VOLUME AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	DriveLetter00 AS DriveLetter0, DeviceID00 AS DeviceID0, PersistentVolumeID00 AS PersistentVolumeID0, ProtectionStatus00 AS ProtectionStatus0
	FROM dbo.Encryptable_Volume_DATA;
CREATE VIEW dbo.v_GS_SOFTWARE_LICENSING_PRODUCT AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID,
	TimeKey AS [TimeStamp], Name00 AS Name0, Description00 AS Description0, LicenseStatus00 AS LicenseStatus0,
	PartialProductKey00 AS PartialProductKey0 FROM dbo.SoftwareLicensingProduct_DATA;

-- installed software: 32-bit and 64-bit uninstall entries
CREATE TABLE dbo.Add_Remove_Programs_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, ProdID00 NVARCHAR(255),
	DisplayName00 NVARCHAR(255), Publisher00 NVARCHAR(255), Version00 NVARCHAR(255), InstallDate00 NVARCHAR(255));
INSERT INTO dbo.Add_Remove_Programs_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', 'Microsoft Edge', 'Microsoft Edge', 'Microsoft Corporation', '122.0.2365.59', '20240227'),
	(16777221, 1, 12, '2024-02-28 03:12:00', 'Microsoft Edge', 'Microsoft Edge', 'Microsoft Corporation', '121.0.2277.128', '20240212');
CREATE TABLE dbo.Add_Remove_Programs_64_DATA (MachineID INT, InstanceKey INT, RevisionID INT, TimeKey DATETIME, ProdID00 NVARCHAR(255),
	DisplayName00 NVARCHAR(255), Publisher00 NVARCHAR(255), Version00 NVARCHAR(255), InstallDate00 NVARCHAR(255));
INSERT INTO dbo.Add_Remove_Programs_64_DATA VALUES
	(16777220, 1, 7, '2024-02-29 12:00:00', '{23170F69-40C1-2702-2301-000001000000}', '7-Zip 23.01 (x64 edition)', 'Igor Pavlov', '23.01.00.0', '20240115'),
	(16777221, 1, 12, '2024-02-28 03:12:00', '{F8A6D6C6-34F5-4C1B-A6E2-6C5D3F7E8A90}', 'Microsoft SQL Server 2019 (64-bit)', 'Microsoft Corporation', '15.0.4345.5', '20231120');
CREATE VIEW dbo.v_Add_Remove_Programs AS SELECT MachineID AS ResourceID, InstanceKey AS GroupID, RevisionID, TimeKey AS [TimeStamp],
	ProdID00 AS ProdID0, DisplayName00 AS DisplayName0, Publisher00 AS Publisher0, Version00 AS Version0, InstallDate00 AS InstallDate0
	FROM dbo.Add_Remove_Programs_DATA
	UNION ALL SELECT MachineID, InstanceKey, RevisionID, TimeKey, ProdID00, DisplayName00, Publisher00, Version00, InstallDate00
	FROM dbo.Add_Remove_Programs_64_DATA;

-- collections and their members (ResourceType 5 systems, 4 users)
CREATE TABLE dbo.Collections_G (CollectionID INT, SiteID NVARCHAR(8), CollectionName NVARCHAR(255), CollectionComment NVARCHAR(512),
	LimitToCollectionID NVARCHAR(8), CollectionType INT, RefreshType INT, CurrentStatus INT, LastChangeTime DATETIME,
	EvaluationStartTime DATETIME, LastRefreshTime DATETIME, LastMemberChangeTime DATETIME);
INSERT INTO dbo.Collections_G VALUES
	(1, 'SMS00001', 'All Systems', 'All Systems', NULL, 2, 4, 1, '2021-06-14 10:30:00', '2024-03-01 04:00:00', '2024-03-01 04:00:00', '2023-10-02 10:30:00'),
	(2, 'SMS00002', 'All Users', 'All Users', NULL, 1, 4, 1, '2021-06-14 10:30:00', '2024-03-01 04:00:00', '2024-03-01 04:00:00', '2021-06-15 02:00:00'),
	(16777230, 'P0100014', 'Workstations', 'Windows 10 clients', 'SMS00001', 2, 6, 1, '2022-01-20 14:11:00', '2024-03-01 04:10:00',
	'2024-03-01 04:10:00', '2022-02-10 10:00:00');
CREATE TABLE dbo.CollectionMembers (SiteID NVARCHAR(8), MachineID INT, ArchitectureKey INT, IsDirect INT);
INSERT INTO dbo.CollectionMembers VALUES ('SMS00001', 16777220, 5, 0), ('SMS00001', 16777221, 5, 0), ('SMS00001', 16777222, 5, 0),
	('SMS00002', 2063597570, 4, 0), ('SMS00002', 2063597571, 4, 0), ('P0100014', 16777220, 5, 0);
CREATE VIEW dbo.v_Collections AS SELECT c.CollectionID, c.SiteID, c.CollectionName, c.CollectionComment, l.CollectionName AS LimitToCollectionName,
	c.LimitToCollectionID, c.CollectionType, c.RefreshType, c.CurrentStatus, c.LastChangeTime, c.EvaluationStartTime, c.LastRefreshTime,
	c.LastMemberChangeTime, (SELECT CAST(COUNT(*) AS INT) FROM dbo.CollectionMembers m WHERE m.SiteID = c.SiteID) AS MemberCount,
	CASE c.CollectionType WHEN 1 THEN 'SMS_R_User' WHEN 2 THEN 'SMS_R_System' END AS MemberClassName
	FROM dbo.Collections_G c LEFT JOIN dbo.Collections_G l ON l.SiteID = c.LimitToCollectionID;
CREATE VIEW dbo.v_FullCollectionMembership_Valid AS SELECT m.SiteID AS CollectionID, m.MachineID AS ResourceID, m.ArchitectureKey AS ResourceType,
	m.IsDirect FROM dbo.CollectionMembers m LEFT JOIN dbo.System_DISC s ON m.ArchitectureKey = 5 AND s.ItemKey = m.MachineID
	WHERE COALESCE(s.Obsolete0, 0) = 0 AND COALESCE(s.Decommissioned0, 0) = 0;

-- applications: the application CI 16777500 (7-Zip) and its MSI deployment type CI 16777501, deployed to Workstations
CREATE TABLE dbo.CI_ConfigurationItems (CI_ID INT, CI_UniqueID NVARCHAR(512), CIType_ID INT, IsExpired INT, IsLatest INT,
	SDMPackageDigest NVARCHAR(4000), DateCreated DATETIME);
INSERT INTO dbo.CI_ConfigurationItems VALUES
	(16777500, 'ScopeId_5F0C1D2E-3A4B-4C5D-8E9F-0A1B2C3D4E5F/Application_1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d/2', 10, 0, 1,
	'<AppMgmtDigest xmlns="http://schemas.microsoft.com/SystemCenterConfigurationManager/2009/AppMgmtDigest"><Application AuthoringScopeId="ScopeId_5F0C1D2E-3A4B-4C5D-8E9F-0A1B2C3D4E5F" LogicalName="Application_1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d" Version="2"><DisplayInfo DefaultLanguage="en-US"><Info Language="en-US"><Title>7-Zip</Title><Publisher>Igor Pavlov</Publisher><Version>23.01</Version></Info></DisplayInfo></Application></AppMgmtDigest>',
	'2024-01-15 09:00:00'),
	(16777501, 'ScopeId_5F0C1D2E-3A4B-4C5D-8E9F-0A1B2C3D4E5F/DeploymentType_6d7e8f90-1a2b-4c3d-9e4f-5a6b7c8d9e0f/2', 21, 0, 1,
	'<AppMgmtDigest xmlns="http://schemas.microsoft.com/SystemCenterConfigurationManager/2009/AppMgmtDigest" xmlns:p1="http://schemas.microsoft.com/SystemCenterConfigurationManager/2009/AppMgmtDigest"><p1:DeploymentType AuthoringScopeId="ScopeId_5F0C1D2E-3A4B-4C5D-8E9F-0A1B2C3D4E5F" LogicalName="DeploymentType_6d7e8f90-1a2b-4c3d-9e4f-5a6b7c8d9e0f" Version="2"><p1:Title>7-Zip 23.01 (x64) - Windows Installer</p1:Title><p1:Technology>MSI</p1:Technology><p1:Installer Technology="MSI"><p1:DetectAction><p1:Provider>MSI</p1:Provider><p1:Args><p1:Arg Name="ProductCode" Type="String">{23170F69-40C1-2702-2301-000001000000}</p1:Arg><p1:Arg Name="PackageCode" Type="String">{5A1E7C2B-8D3F-4E6A-9B0C-1D2E3F4A5B6C}</p1:Arg></p1:Args></p1:DetectAction></p1:Installer></p1:DeploymentType></AppMgmtDigest>',
	'2024-01-15 09:05:00');
CREATE VIEW dbo.v_ConfigurationItems AS SELECT CI_ID, CI_UniqueID, CIType_ID, IsExpired, IsLatest, SDMPackageDigest, DateCreated
	FROM dbo.CI_ConfigurationItems;

CREATE TABLE dbo.AppDeploymentSummary (AssignmentID INT, CI_ID INT, ParentID INT, TargetCollectionID NVARCHAR(8), Descript NVARCHAR(255),
	DeploymentTime DATETIME);
INSERT INTO dbo.AppDeploymentSummary VALUES (16777301, 16777501, 16777500, 'P0100014', '7-Zip 23.01 (x64) - Windows Installer',
	'2024-01-16 08:00:00');
CREATE TABLE dbo.AppDeploymentResults (ResourceID INT, ParentID INT, CI_ID INT, TargetCollectionID NVARCHAR(8), StartTime DATETIME,
	EnforcementState INT);
INSERT INTO dbo.AppDeploymentResults VALUES (16777220, 16777500, 16777501, 'P0100014', '2024-01-16 09:12:00', 2000),
	(16777220, 16777500, 16777501, 'P0100014', '2024-01-16 10:45:00', 1000);
CREATE VIEW dbo.vAppDeploymentResultsPerClient AS SELECT ResourceID, ParentID, CI_ID, TargetCollectionID, StartTime, EnforcementState
	FROM dbo.AppDeploymentResults;
-- per deployment type: the number of clients in each enforcement state class of their latest result
CREATE VIEW dbo.v_AppDTDeploymentSummary AS SELECT d.AssignmentID, d.CI_ID, d.ParentID, d.TargetCollectionID, d.Descript, d.DeploymentTime,
	CAST(COUNT(CASE WHEN r.EnforcementState = 1001 THEN 1 END) AS INT) AS AlreadyPresent,
	CAST(COUNT(CASE WHEN r.EnforcementState BETWEEN 1000 AND 1999 AND r.EnforcementState <> 1001 THEN 1 END) AS INT) AS Success,
	CAST(COUNT(CASE WHEN r.EnforcementState BETWEEN 2000 AND 2999 THEN 1 END) AS INT) AS InProgress,
	CAST(COUNT(CASE WHEN r.EnforcementState BETWEEN 4000 AND 4999 THEN 1 END) AS INT) AS [Unknown],
	CAST(COUNT(CASE WHEN r.EnforcementState BETWEEN 5000 AND 5999 THEN 1 END) AS INT) AS Error,
	CAST(COUNT(CASE WHEN r.EnforcementState BETWEEN 3000 AND 3999 THEN 1 END) AS INT) AS RequirementsNotMet
	FROM dbo.AppDeploymentSummary d LEFT JOIN dbo.AppDeploymentResults r ON r.CI_ID = d.CI_ID AND r.TargetCollectionID = d.TargetCollectionID
	AND r.StartTime = (SELECT MAX(x.StartTime) FROM dbo.AppDeploymentResults x WHERE x.ResourceID = r.ResourceID AND x.CI_ID = r.CI_ID)
	GROUP BY d.AssignmentID, d.CI_ID, d.ParentID, d.TargetCollectionID, d.Descript, d.DeploymentTime;

-- software updates
CREATE TABLE dbo.CI_SoftwareUpdates (CI_ID INT, ArticleID NVARCHAR(64), BulletinID NVARCHAR(64), Title NVARCHAR(512), DatePosted DATETIME,
	IsExpired INT, Severity INT);
INSERT INTO dbo.CI_SoftwareUpdates VALUES
	(16778001, '5034441', '', '2024-01 Security Update for Windows 10 Version 22H2 for x64-based Systems (KB5034441)', '2024-01-09 18:00:00', 0, 8),
	(16778002, '5034127', '', '2024-01 Cumulative Update for Windows Server 2019 for x64-based Systems (KB5034127)', '2024-01-09 18:00:00', 0, 10);
CREATE VIEW dbo.v_UpdateInfo AS SELECT CI_ID, ArticleID, BulletinID, Title, DatePosted, IsExpired, Severity FROM dbo.CI_SoftwareUpdates;
CREATE TABLE dbo.Update_ComplianceStatus (MachineID INT, CI_ID INT, Status INT, LastStatusCheckTime DATETIME);
INSERT INTO dbo.Update_ComplianceStatus VALUES (16777220, 16778001, 3, '2024-02-29 12:10:00'), (16777221, 16778002, 3, '2024-02-28 03:20:00');
CREATE VIEW dbo.v_Update_ComplianceStatus AS SELECT MachineID AS ResourceID, CI_ID, Status, LastStatusCheckTime FROM dbo.Update_ComplianceStatus;
CREATE TABLE dbo.UpdateScanStatus (MachineID INT, UpdateSourceID INT, LastScanTime DATETIME, LastScanState INT, LastErrorCode INT);
INSERT INTO dbo.UpdateScanStatus VALUES (16777220, 16777217, '2024-02-29 12:08:00', 3, 0), (16777221, 16777217, '2024-02-28 03:18:00', 3, 0);
CREATE VIEW dbo.v_UpdateScanStatus AS SELECT MachineID AS ResourceID, UpdateSourceID, LastScanTime, LastScanState, LastErrorCode
	FROM dbo.UpdateScanStatus;
