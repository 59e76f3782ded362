/*
 * Builds model elements for a SQL Server instance from catalog and system queries: a database
 * service keyed by host, service name and process id; a database system with version, users,
 * languages, linked servers and error-log files; one CommonDatabase per sysdatabases row; and one
 * LogicalFile per sysaltfiles row. Queries go through helper.makeQuery, or service.query for
 * per-database lookups, and each element is created against the shared model instance mInst given
 * to the constructor. Most query results that come back null just leave the matching attributes
 * unset. Sizes read in 8 KB pages are turned into bytes. Ids for systems, databases and files all
 * begin with service.getInstanceId().
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelUtil;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComponentFactory2000 extends AbstractComponentFactory {

    public ComponentFactory2000(CachingModelInstanceImpl mInst, Helper helper) {
	super(mInst, helper);
    }

    /**
     * Doubles each closing bracket so a database name can sit inside [ ] in a USE statement: "a]b"
     * becomes "a]]b". A null name stays null.
     */
    private static String quoteBracketed(String name) {
	return name == null ? null : name.replace("]", "]]");
    }

    public String getServerNameProperty() {
	return "MachineName";
    }

    /**
     * Runs three single-value queries. A missing row or a null value in any of them gives an empty
     * set. The set holds at most one service, and only when mInst has no DatabaseService with the
     * built id yet, so a service that is already known also yields an empty set.
     */
    public Set<DatabaseService> makeDatabaseServices(QueryService service)
	    throws SQLException {
	Set databaseServices = new HashSet();
	ResultTable hostName = this.helper.makeQuery(service,
		"select @@servername");
	ResultTable serviceName = this.helper.makeQuery(service,
		"select @@servicename");
	ResultTable serviceId = this.helper.makeQuery(service,
		"SELECT SERVERPROPERTY('ProcessID')");
	if ((hostName == null) || (hostName.getRowCount() < 1))
	    return databaseServices;
	if ((serviceName == null) || (serviceName.getRowCount() < 1))
	    return databaseServices;
	if ((serviceId == null) || (serviceId.getRowCount() < 1)) {
	    return databaseServices;
	}
	String hostNameCol = hostName.getObjectAsString(0, 0);
	String serviceNameCol = serviceName.getObjectAsString(0, 0);
	String serviceIdCol = serviceId.getObjectAsString(0, 0);
	if ((hostNameCol == null) || (serviceIdCol == null)
		|| (serviceNameCol == null)) {
	    return databaseServices;
	}

	// Trimming and lowercasing keep the built id the same whatever case the server reports.
	String hostNameData = hostNameCol.trim().toLowerCase();
	String serviceIdData = serviceIdCol.trim().toLowerCase();
	String serviceNameData = serviceNameCol.trim().toLowerCase();

	// Keeps only the first label of a dotted host name: "DB01.Corp" becomes "db01". A name that
	// starts with a dot (index 0) is left whole.
	int firstDot = hostNameData.indexOf(".");
	if (firstDot > 0) {
	    hostNameData = hostNameData.substring(0, firstDot);
	}

	// For host "db01", service "mssqlserver" and process 1234 this gives
	// "sqlservice.hs.db01.sn.mssqlserver.pid.1234".
	String instanceId = "sqlservice.hs." + hostNameData + ".sn."
		+ serviceNameData + ".pid." + serviceIdData;

	DatabaseService databaseService = this.mInst
		.getElement(DatabaseService.class, instanceId);

	if (databaseService == null) {
	    databaseService = new DatabaseService(this.mInst);
	    databaseService.setInstanceID(instanceId);
	    databaseService.setElementName("MSSQLService");
	    databaseService.setCustomAttribute("hostName", hostNameData);
	    databaseService.setCustomAttribute("processId", serviceIdData);
	    databaseService.setCustomAttribute("serviceName", serviceNameData);
	    databaseServices.add(databaseService);
	}

	return databaseServices;
    }

    /**
     * Runs every query first, then builds a single system from row 0 of sysservers. Only
     * sysservers is required: when it is null or empty the method returns null. Each other query
     * is used only when its result is not null.
     */
    public DatabaseSystem makeDatabaseSystem(QueryService service)
	    throws SQLException, UnknownHostException {
	ResultTable servers = this.helper
		.makeQuery(
			service,
			"USE master; SELECT srvid, srvname, schemadate, connecttimeout, querytimeout FROM sysservers");

	ResultTable sqlServerVersionTable = this.helper
		.makeQuery(
			service,
			"SELECT SERVERPROPERTY('productversion') AS product_version");
	ResultTable sqlServerEditionTable = this.helper.makeQuery(service,
		"SELECT SERVERPROPERTY('Edition')");

	ResultTable isClustered = this.helper.makeQuery(service,
		"SELECT SERVERPROPERTY('IsClustered')");

	ResultTable users = this.helper.makeQuery(service,
		"USE master; SELECT * FROM sysusers");

	ResultTable memoryRevise = this.helper
		.makeQuery(
			service,
			"SELECT * FROM [master]..[sysconfigures]	WHERE [comment] IN ('Minimum size of server memory (MB)','Maximum size of server memory (MB)')");

	ResultTable sysLanguages = this.helper.makeQuery(service,
		"USE master; SELECT * FROM syslanguages");

	ResultTable osQuery = this.helper.makeQuery(service,
		"USE master; SELECT @@version");

	ResultTable sqlStartTime = this.helper
		.makeQuery(service,
			"SELECT sqlserver_start_time FROM sys.dm_os_sys_info");

	ResultTable tempdb = this.helper.makeQuery(service,
		"SELECT crdate FROM sysdatabases WHERE name='tempdb'");
	ResultTable errorLog = this.helper.makeQuery(service,
		"EXEC xp_enumerrorlogs");

	if ((servers == null) || (servers.getRowCount() == 0)) {
	    this.log.debug("USE master; SELECT * FROM sysservers returned null, or no Servers in cache.");

	    return null;
	}
	// Sized to the sysservers row count, but only index 0 is filled. The length drives the
	// linked-server loop below.
	DatabaseSystem[] databaseSystemArray = new DatabaseSystem[servers
		.getRowCount()];

	databaseSystemArray[0] = new DatabaseSystem(this.mInst);
	databaseSystemArray[0].setName(servers.getObjectAsString(0, "srvname"));

	if (sqlServerVersionTable != null) {
	    databaseSystemArray[0].setCustomAttribute("version_number",
		    sqlServerVersionTable.getRow(0).getObjectAsString(0));
	}

	if (sqlServerEditionTable != null) {
	    databaseSystemArray[0].setCustomAttribute("edition",
		    sqlServerEditionTable.getRow(0).getObjectAsString(0));
	}

	databaseSystemArray[0].setCustomAttribute("type", "Microsoft SQL Server");
	databaseSystemArray[0].setProperty("elementLabel", "MicrosoftSQLDbSys");

	databaseSystemArray[0].setCustomAttribute("last_modified",
		this.helper.parseTime(servers.getObjectAsString(0,
			"schemadate")));
	databaseSystemArray[0].setCustomAttribute("connect_timeout",
		servers.getObjectAsString(0, "connecttimeout"));
	databaseSystemArray[0].setCustomAttribute("query_timeout",
		servers.getObjectAsString(0, "querytimeout"));

	// Any value other than "0" counts as clustered.
	if (isClustered != null) {
	    if (isClustered.getRow(0).getObjectAsString(0).equals("0"))
		databaseSystemArray[0].setCustomAttribute("is_clustered", false);
	    else {
		databaseSystemArray[0].setCustomAttribute("is_clustered", true);
	    }
	}

	if (users != null) {
	    ArrayList datarole = new ArrayList();
	    ArrayList dataduser = new ArrayList();
	    // Positions follow the sysusers columns. A row with "1" in column 18 adds its column-2
	    // name to roles. Otherwise, a row with "1" in column 16 adds that name to users, unless it
	    // is one of the two schema names below.
	    for (int x = 0; x < users.getRowCount(); x++) {
		ResultTableRow row = users.getRow(x);
		if (row.getObjectAsString(18).equals("1")) {
		    datarole.add(row.getObjectAsString(2));
		} else if (row.getObjectAsString(16).equals("1")) {
		    if ((!row.getObjectAsString(2).equals("INFORMATION_SCHEMA"))
			    && (!row.getObjectAsString(2).equals(
				    "system_function_schema")))
			dataduser.add(row.getObjectAsString(2));
		}
	    }
	    databaseSystemArray[0].setCustomAttribute("users", dataduser);
	    databaseSystemArray[0].setCustomAttribute("roles", datarole);
	}

	ArrayList linkedServer = new ArrayList();
	// Starts at 1 because row 0 is the server itself. Every later sysservers row is stored as a
	// trimmed linked-server name.
	for (int x = 1; x < databaseSystemArray.length; x++) {
	    linkedServer.add(servers.getObjectAsString(x, "srvname").trim());
	}
	databaseSystemArray[0].setCustomAttribute("linked_servers",
		linkedServer);

	if (memoryRevise != null) {
	    // Takes the value in row 1, column 0 as megabytes and converts it to bytes: 2048 gives
	    // 2147483648.
	    long a = Long.parseLong(memoryRevise.getRow(1).getObjectAsString(0)) * 1024L * 1024L;
	    databaseSystemArray[0].setCustomAttribute("maximum_size", a);
	}

	if (sysLanguages != null) {
	    ArrayList langList = new ArrayList();
	    for (int x = 0; x < sysLanguages.getRowCount(); x++) {
		ResultTableRow rows = sysLanguages.getRow(x);
		// Collects column 5 of every syslanguages row.
		langList.add(rows.getObjectAsString(5));
	    }
	    databaseSystemArray[0].setCustomAttribute("languages", langList);
	}

	if (osQuery != null) {
	    // Keeps the first line of the version text, then the part before the first " - ", trimmed,
	    // with each pair of spaces made one. "Microsoft SQL Server  2000 - 8.00" becomes
	    // "Microsoft SQL Server 2000".
	    String str = osQuery.getRow(0).getObjectAsString(0);
	    String[] strArray = str.split("\n");
	    strArray = strArray[0].split("( - )");
	    databaseSystemArray[0].setCustomAttribute("os", strArray[0].trim()
		    .replace("  ", " "));
	}

	if (sqlStartTime != null) {
	    Long currentTime = sqlStartTime.getObjectAsTimeStamp(0,
		    "sqlserver_start_time");
	    if (currentTime != null)
		databaseSystemArray[0].setCustomAttribute(
			"sqlserver_start_time", currentTime);
	}
	// When the system has no "uptime" attribute, the tempdb creation date overwrites any
	// sqlserver_start_time set just above.
	if ((tempdb != null)
		&& (databaseSystemArray[0].getCustomAttribute("uptime") == null)) {
	    Long l = tempdb.getObjectAsTimeStamp(0, "crdate");
	    if (l != null) {
		databaseSystemArray[0].setCustomAttribute(
			"sqlserver_start_time", l);
	    }
	}
	// Must be set before the error-log loop, because each log file id is built from this id.
	databaseSystemArray[0].setInstanceID(service.getInstanceId() + "."
		+ databaseSystemArray[0].getName());

	// Creates one DataFile per xp_enumerrorlogs row that has both a date and a size, with the id
	// "<system id>.errorLog.<date>". A row is skipped when mInst already holds that id, so
	// repeated runs don't add duplicates. The index attribute records the row position.
	if (errorLog != null) {
	    for (int i = 0; i < errorLog.getRowCount(); i++) {
		String modelDate = errorLog.getObjectAsString(i, "Date");
		Long size = errorLog.getObjectAsLong(i, "Log File Size (Byte)");
		if ((modelDate != null) && (size != null)) {
		    String instance = databaseSystemArray[0].getInstanceID()
			    + ".errorLog." + modelDate;

		    if (this.mInst.getElement(instance) == null) {
			DataFile errFile = new DataFile(this.mInst);
			errFile.setInstanceID(instance);
			errFile.setElementName("MSSQLErrorLog");

			errFile.setCustomAttribute("size", size);
			errFile.setCustomAttribute("index", Integer.valueOf(i));
			errFile.setCustomAttribute("timestamp", modelDate);

			errFile.assocSetHostedDependencyAntecedent(databaseSystemArray[0]);
		    }
		}
	    }
	}

	return databaseSystemArray[0];
    }

    /**
     * Walks sysdatabases in dbid order. Four shared queries run once: primary file paths (fileid
     * 1), total pages per dbid, and the latest 'D' and 'Q' backups. Each database also gets its
     * own table and index queries through service.query.
     */
    public List<CommonDatabase> makeCommonDatabases(QueryService service)
	    throws SQLException {
	ResultTable results = this.helper
		.makeQuery(service,
			"USE master; SELECT * FROM sysdatabases ORDER by dbid");
	if (results == null) {
	    this.log.debug("USE master; SELECT * FROM sysdatabases returned null. No databases in cache.");

	    return new ArrayList();
	}

	List retval = new ArrayList();

	ResultTable fileNameQuery = this.helper
		.makeQuery(service,
			"USE master; SELECT sysdatabases.name, sysaltfiles.filename FROM sysaltfiles LEFT OUTER JOIN sysdatabases ON sysdatabases.dbid=sysaltfiles.dbid WHERE sysaltfiles.fileid=1;");

	ResultTable sizeQuery = this.helper
		.makeQuery(service,
			"USE master; SELECT dbid, SUM(size) AS [Total disk space] FROM sysaltfiles GROUP BY sysaltfiles.dbid ORDER BY sysaltfiles.dbid");

	ResultTable fullBackupQuery = this.helper
		.makeQuery(
			service,
			"SELECT database_name, CONVERT( SmallDateTime , MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'D' GROUP BY database_name");

	ResultTable diffBackupQuery = this.helper
		.makeQuery(
			service,
			"SELECT database_name, CONVERT( SmallDateTime, MAX(backup_finish_date)) as Last_Backup, DATEDIFF(d, MAX(backup_finish_date), Getdate()) as Days_Since_Last FROM msdb.dbo.backupset WHERE type = 'Q' GROUP BY database_name");

	for (int i = 0; i < results.getRowCount(); i++) {
	    String instanceID = null;
	    ResultTableRow row = results.getRow(i);

	    String dbName = row.getObjectAsString(0);

	    // The id comes first from the database's primary file path. If there is none, it comes
	    // from the name. A row whose name is null or blank is logged as an error and skipped, so
	    // no database is created for it.
	    if (fileNameQuery != null) {
		for (int j = 0; j < fileNameQuery.getRowCount(); j++) {
		    if (dbName != null && dbName.equals(fileNameQuery.getRow(j).getObject(0))) {
			instanceID = ComponentFactory
				.fixString(service.getInstanceId()
					+ "."
					+ fileNameQuery.getRow(j)
						.getObjectAsString(1).trim()
					+ ".CommonDatabase");

			break;
		    }
		}

	    }

	    if (instanceID == null) {
		if ((dbName == null) || (dbName.trim().isEmpty())) {
		    this.log.error("Failed to generate instanceID for database: "
			    + dbName);

		    continue;
		}

		this.log.debug("Failed to generate instanceID for database: "
			+ dbName + ". Using data base name for instance id.");

		instanceID = ComponentFactory.fixString(service.getInstanceId()
			+ "." + dbName + ".CommonDatabase");
	    }

	    CommonDatabase database = new CommonDatabase(this.mInst);
	    database.setElementName("MSSQL Database");
	    database.setInstanceID(instanceID);
	    retval.add(database);

	    database.setName(dbName);

	    // Stored as the Integer from column 1. It is read back later to match size rows and to
	    // test for system databases.
	    database.setCustomAttribute("database_id",
		    (Integer) results.getRow(i).getObject(1));

	    // Any failure, including an empty result, leaves number_of_tables unset and is not logged.
	    try {
		Integer tables = null;
		ResultTable tablesTable = service
			.query("USE ["
				+ quoteBracketed(database.getName())
				+ "]; SELECT COUNT(table_name) FROM information_schema.tables");

		tables = (Integer) tablesTable.getRow(0).getObject(0);
		database.setCustomAttribute("number_of_tables", tables);
	    } catch (Exception e) {
	    }

	    database.setCustomAttribute("creation_date",
		    this.helper.parseTime(row.getObjectAsString(6)));
	    // Column 3 of sysindexes: 0 counts as heap, 1 as clustered, anything else as nonclustered.
	    // A failure is logged as a warning and the counts are left unset.
	    try {
		ResultTable indexQuery = service.query("USE ["
			+ quoteBracketed(String.valueOf(row.getObject(0)))
			+ "]; SELECT * FROM sysindexes");
		if (indexQuery != null) {
		    database.setCustomAttribute("number_of_indexes",
			    indexQuery.getRowCount());

		    int cluster = 0;
		    int heap = 0;
		    int indexed = 0;

		    for (int k = 0; k < indexQuery.getRowCount(); k++) {
			if (indexQuery.getRow(k).getObject(3).equals(Integer.valueOf(0)))
			    heap++;
			else if (indexQuery.getRow(k).getObject(3)
				.equals(Integer.valueOf(1)))
			    cluster++;
			else {
			    indexed++;
			}
		    }

		    database.setCustomAttribute("number_of_heap_index",
			    Integer.valueOf(heap));

		    database.setCustomAttribute("number_of_clustered_index",
			    Integer.valueOf(cluster));

		    database.setCustomAttribute("number_of_nonclustered_index",
			    Integer.valueOf(indexed));
		}
	    } catch (Exception e) {
		this.log.warn("Non fatal: " + e);
	    }

	    // Tests the eleventh character from the right of the unpadded binary string. Strings of ten
	    // digits or fewer are treated as writable.
	    String binary = Integer.toBinaryString(Integer.parseInt(row
		    .getObjectAsString(4)));
	    // For example, status 1024 gives "10000000000", which has 11 digits. Its first character
	    // is '1', so read_only is true. Status 512 gives 10 digits, so read_only is false.
	    if (binary.length() <= 10) {
		database.setCustomAttribute("read_only", false);
	    } else if (binary.charAt(binary.length() - 11) == '1') {
		database.setCustomAttribute("read_only", true);
	    } else {
		database.setCustomAttribute("read_only", false);
	    }

	    // has_backup starts false. The full-backup match compares names exactly, while the 'Q'
	    // match below ignores case and also sets backup_type to "PARTIAL". Each loop stops at its
	    // first match.
	    long lastBackup = 0L;
	    database.setCustomAttribute("has_backup", false);

	    if (fullBackupQuery != null) {
		for (int k = 0; k < fullBackupQuery.getRowCount(); k++) {
		    if (fullBackupQuery.getRow(k).getObject(0)
			    .equals(database.getName())) {
			lastBackup = this.helper.parseTime(fullBackupQuery
				.getRow(k).getObjectAsString(1));

			database.setCustomAttribute("has_backup", true);
			database.setCustomAttribute("last_backup",
				Long.valueOf(lastBackup));

			break;
		    }
		}
	    }
	    if (diffBackupQuery != null) {
		long lastDiffBackup = 0L;
		String da = database.getName().toLowerCase();

		for (int k = 0; k < diffBackupQuery.getRowCount(); k++) {
		    String databaseName = null;
		    if ((diffBackupQuery.getRow(k).getObject(0) instanceof String)) {
			databaseName = ((String) diffBackupQuery.getRow(k)
				.getObject(0)).toLowerCase();
		    }
		    if (!ModelUtil.safeEquals(databaseName, da))
			continue;
		    lastDiffBackup = this.helper.parseTime(diffBackupQuery
			    .getRow(k).getObjectAsString(1));

		    database.setCustomAttribute("has_backup", true);
		    database.setCustomAttribute("last_diff_backup",
			    Long.valueOf(lastDiffBackup));
		    database.setCustomAttribute("backup_type", "PARTIAL");

		    break;
		}
	    }

	    // SUM(size) counts 8 KB pages, so times 8 times 1024 gives bytes: 1280 pages becomes
	    // 10485760.0. Matching compares the dbid object with the stored database_id.
	    if (sizeQuery != null) {
		for (int k = 0; k < sizeQuery.getRowCount(); k++) {
		    if (sizeQuery.getRow(k).getObject(0)
			    .equals(database.getCustomAttribute("database_id"))) {
			double a = Double.parseDouble(sizeQuery.getRow(k)
				.getObjectAsString(1)) * 8.0D;
			a *= 1024.0D;
			database.setCustomAttribute("database_size",
				Double.valueOf(a));
			database.setSizeUnits(3);
		    }
		}

	    }

	    database.setCustomAttribute("type", "Microsoft SQL Server");
	    // Databases with dbid 4 or lower are flagged as system databases.
	    if (((Integer) database.getCustomAttribute("database_id"))
		    .intValue() <= 4)
		database.setCustomAttribute("is_system_database", true);
	    else {
		database.setCustomAttribute("is_system_database", false);
	    }
	}
	return retval;
    }

    /**
     * Creates one LogicalFile per sysaltfiles row. The id is built with fixString from the trimmed
     * path, and rows whose id comes back null are skipped.
     */
    public List<LogicalFile> makeLogicalFile(QueryService service)
	    throws SQLException {
	// Column positions below follow sysaltfiles. A failed query gives an empty list.
	ResultTable results = this.helper.makeQuery(service,
		"SELECT * FROM sysaltfiles ORDER BY dbid, fileid");

	List retval = new ArrayList();
	if (results == null) {
	    return retval;
	}
	for (ResultTableRow row : results.getRows()) {
	    Object databaseID = row.getObject(7);

	    String absolutePath = row.getObjectAsString(9).trim();
	    String instance = ComponentFactory.fixString(service.getInstanceId()
		    + "." + absolutePath + ".LogicalFile");
	    if (instance == null) {
		continue;
	    }
	    LogicalFile fileQuery = new LogicalFile(this.mInst);
	    fileQuery.setInstanceID(instance);
	    retval.add(fileQuery);

	    fileQuery.setCustomAttribute("database_id", databaseID);

	    // Column 2 counts 8 KB pages: 128 pages gives 1048576 bytes.
	    fileQuery.setFileSize(((Integer) row.getObject(2)).intValue() * 8192L);

	    fileQuery.setCustomAttribute("absolute_path", absolutePath);

	    // The text after the last dot decides the type, matched case-sensitively: "ldf" is LOG,
	    // "mdf" or "ndf" is ROWS, and any other extension sets no file_type.
	    String[] stringArray = absolutePath.split("\\.");
	    String a = stringArray[(stringArray.length - 1)];
	    if (a.equals("ldf")) {
		fileQuery.setCustomAttribute("file_type", "LOG");
	    } else if ((a.equals("mdf")) || (a.equals("ndf"))) {
		fileQuery.setCustomAttribute("file_type", "ROWS");
	    }

	    String binary = Integer.toBinaryString(Integer.parseInt(row
		    .getObjectAsString(5)));

	    // Pads to 22 digits so the character 21 places from the right tests the 2^20 bit. For
	    // example, 1048576 pads to "01" followed by 20 zeros.
	    int size = 22 - binary.length();
	    for (int j = 0; j < size; j++) {
		binary = "0" + binary;
	    }

	    boolean percent = false;

	    if (binary.charAt(binary.length() - 21) == '1')
		percent = true;
	    double growth;
	    // With the percent bit set, the growth value is kept as a percentage. Otherwise it is
	    // pages turned into bytes: 10 becomes 81920.0.
	    if (percent)
		growth = Double.parseDouble(row.getObjectAsString(4));
	    else {
		growth = Double.parseDouble(row.getObjectAsString(4)) * 8192.0D;
	    }
	    fileQuery.setCustomAttribute("growth", Double.valueOf(growth));
	    fileQuery.setCustomAttribute("percentalGrowth",
		    Boolean.valueOf(percent));

	    long maxSize = Long.parseLong(row.getObjectAsString(3));
	    // 0 and -1 are stored unchanged. Other values are pages turned into bytes: 1280 becomes
	    // 10485760.
	    if ((maxSize == 0L) || (maxSize == -1L))
		fileQuery.setCustomAttribute("max_size", Long.valueOf(maxSize));
	    else {
		fileQuery.setCustomAttribute("max_size", Long.valueOf(maxSize * 8192L));
	    }
	    // The name is the text after the last backslash: "C:\data\x.mdf" gives "x.mdf".
	    a = absolutePath.split("\\\\")[(absolutePath.split("\\\\").length - 1)];
	    fileQuery.setName(a);
	}
	return retval;
    }
}
