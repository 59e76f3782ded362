/*
 * Builds an in-memory model of one Oracle deployment by running queries through an OracleCache and
 * turning each result row into model elements registered in a CachingModelInstanceImpl.
 * createHostingSystem is the entry point. It derives the host computer system, then the instances,
 * database systems, the database collection and any pluggable containers, and from those the
 * tablespaces, users, schemas, sessions, tables, indexes, files, segments and ASM storage. Each
 * later step looks up elements that earlier steps put into local maps or into InstanceLookup, so
 * the order matters. Element IDs are built from the database collection's ID plus query columns,
 * and where the code checks impl.getElement first, repeated rows reuse the existing element.
 * processSchemas is a separate pass over a finished model.
 */
package com.fennerix.discovery.probe.oracle.modelfactory;

import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.core.resource.ResourcePool;
import com.fennerix.cim.database.storage.DatabaseSegment;
import com.fennerix.cim.database.storage.DatabaseStorageArea;
import com.fennerix.cim.database.system.CommonDatabase;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.database.system.DatabaseSystem;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StorageSetting;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.BaseMetricValue;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.logs.LogEntry;
import com.fennerix.cim.system.logs.RecordLog;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.probe.oracle.cache.CachableResult;
import com.fennerix.discovery.probe.oracle.cache.OracleCache;
import com.fennerix.discovery.probe.oracle.db.OracleUtil;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Used to build a model of the Oracle instance structure on a given system.
 */
public class ModelElementsFactory {
    public static Set<DatabaseSystem> createDatabaseSystems(OracleCache cache, CachingModelInstanceImpl impl) throws SQLException {

        Set<DatabaseSystem> result = new HashSet<DatabaseSystem>();

        return result;
    }

    /**
     * Walks the associations held by me1 and reports whether any of them has me2 at its other end.
     * A null associtionClass accepts every association. Otherwise the runtime class must equal it
     * exactly, so a subclass of the given class does not match. The callers in this class check it
     * before adding an association, so that running a binding step again does not link the same
     * pair twice.
     */
    public static boolean doesAssocExist(ManagedElement me1, ManagedElement me2, Class<? extends AssociationClass> associtionClass) {
        for (AssociationClass ac : (Set<AssociationClass>) (Set) me1.getAssociations()) {
            if (associtionClass == null || associtionClass.equals(ac.getClass())) {
                if (Objects.equals(ac.getOtherEnd(me1), me2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static ComputerSystem createHostingSystem(OracleCache cache, CachingModelInstanceImpl impl, String ipAddress) throws SQLException {
        // Get host name
        String hostName = null;
        try {
            CachableResult rs = cache.query("select sys_context('USERENV','SERVER_HOST') from dual");
            hostName = rs.getObject(1, String.class);
        } catch (Exception e) {

        }

        // Later gv$ loops resolve their INST_ID column through this lookup. It is filled with the
        // instance services here and with the database systems in the gv$version loop.
        InstanceLookup instanceContainer = new InstanceLookup();

        String instanceNumber = null;
        String instanceName = null;

        // v$instance describes the instance this session is connected to. Its number and name are
        // recorded as the current instance, and its HOST_NAME is used only when the session
        // context gave no host name.
        CachableResult rs = cache.query("select * from v$instance");
        if (rs != null) {
            instanceNumber = rs.getObject("INSTANCE_NUMBER", String.class);
            instanceName = rs.getObject("INSTANCE_NAME", String.class);
            instanceContainer.setCurrentInstanceNumber(instanceNumber);
            instanceContainer.setCurrentInstanceName(instanceName);
            LoggerFactory.getLogger(ModelElementsFactory.class).debug("Connected to instance " + instanceNumber + ":" + instanceName);
        }

        if (hostName == null && rs != null) {
            hostName = rs.getObject("HOST_NAME", String.class);
        }

        // Every element ID below starts from the host name, so without one discovery stops here
        // with an SQLException.
        if (hostName == null) {
            throw new SQLException("No host name could be found for oracle instance. Please verify that the current user has sufficient access rights to v$instance or dual");
        }

        ComputerSystem system = new ComputerSystem(impl);
        // Host names are upper-cased and trimmed, so ' db01 ' becomes 'DB01' and the system ID
        // becomes 'oracleHost.DB01'. Later comparisons against system.getName() use
        // equalsIgnoreCase, so lower-case host names from gv$instance still match.
        hostName = hostName.toUpperCase().trim();
        system.setInstanceID("oracleHost." + hostName);
        system.setName(hostName);

        // Create network access point
        LANEndpoint lanEndpoint = new LANEndpoint(impl);
        lanEndpoint.setInstanceID(system.getInstanceID() + ".lan");
        lanEndpoint.assocSetHostedAccessPointAntecedent(system);

        // Create IP endpoint
        IPProtocolEndpoint ipEndpoint = new IPProtocolEndpoint(impl);
        // The address goes into the IPv4 or the IPv6 field, depending on which validator accepts
        // it. An address that neither validator accepts still gets an endpoint and an ID, only
        // without an address field or label.
        if (IPAddressValidator.get().isValidAddressIPv4(ipAddress)) {
            ipEndpoint.setIPv4Address(ipAddress);
            ipEndpoint.setProperty("elementLabel", "IPv4");
        }
        else if (IPAddressValidator.get().isValidAddressIPv6(ipAddress)) {
            ipEndpoint.setIPv6Address(ipAddress);
            ipEndpoint.setProperty("elementLabel", "IPv6");
        }

        // The endpoint ID embeds the raw address, for example 'oracleHost.DB01.ip.10.0.0.5'. The
        // IP endpoint binds to the LAN endpoint, which in turn is hosted by the system.
        ipEndpoint.setInstanceID(system.getInstanceID() + ".ip." + ipAddress);
        ipEndpoint.assocAddBindsToLANEndpointAntecedent(lanEndpoint);

        // databaseId keeps the instance_number parameter. It defaults to '0', which the code below
        // treats as matching every instance. The clustered flag and log_archive_min_succeed_dest
        // stay null unless their parameters are present, and a null value is not copied onto the
        // database system.
        String databaseId = "0";
        Boolean databaseIsClustered = null;
        Long logArchiveMinSucceedDest = null;

        rs = cache.query("select * from v$parameter2");
        // Only three parameter names are read. If a name repeats across rows, the last non-null
        // value wins.
        while (rs.next()) {
            String key = rs.getObject("NAME", String.class);
            if (Objects.equals(key, "instance_number")) {
                String value = rs.getObject("VALUE", String.class);
                if (value != null) {
                    databaseId = value;
                }
            }
            else if (Objects.equals(key, "cluster_database")) {
                Boolean value = rs.getObject("VALUE", Boolean.class);
                if (value != null) {
                    databaseIsClustered = value;
                }
            }
            else if (Objects.equals(key, "log_archive_min_succeed_dest")) {
                Long value = rs.getObject("VALUE", Long.class);
                if (value != null) {
                    logArchiveMinSucceedDest = value;
                }
            }
        }

        // Create instance set
        try {
            // v$active_instances is read only to log the active instances as 'number:name'
            // entries, for example '1:ORCL1'. Any failure is ignored because nothing else uses the
            // result.
            rs = cache.query("select * from v$active_instances");

            Set<String> instNames = new LinkedHashSet<>();
            while (rs.next()) {
                String instNumber = rs.getObject("INST_NUMBER", String.class);
                String instName = rs.getObject("INST_NAME", String.class);
                instNames.add(instNumber + ":" + (instName != null ? instName.trim() : null));
            }

            if (!instNames.isEmpty()) {
                LoggerFactory.getLogger(ModelElementsFactory.class).debug("Instances found: " + instNames);
            }
        }
        catch (Exception e) {
            // Ignore this
        }

        // Each gv$instance row becomes a DatabaseService with the ID 'oracleInstance.' + host +
        // '.' + number + ':' + name, for example 'oracleInstance.node1.2:ORCL2'. The host name is
        // used as returned, without the upper-casing applied to the system.
        rs = cache.query("select * from gv$instance");
        while (rs.next()) {
            String instId = rs.getObject("INST_ID", String.class);
            instanceNumber = rs.getObject("INSTANCE_NUMBER", String.class);
            instanceName = rs.getObject("INSTANCE_NAME", String.class);
            hostName = rs.getObject("HOST_NAME", String.class);
            Date startupTime = rs.getObject("STARTUP_TIME", Date.class);
            String databaseState = rs.getObject("DATABASE_STATUS", String.class);

            String instanceId = "oracleInstance." + hostName + "." + instanceNumber + ":" + instanceName;

            DatabaseService instance = impl.getElement(DatabaseService.class, instanceId);
            // An instance already in impl is not created again, so a repeat run does not duplicate
            // it. Such a row is still added to instanceContainer.
            if (instance != null) {
                instanceContainer.addInstance(instance, instId, instanceName, instanceNumber, hostName, hostName.equalsIgnoreCase(system.getName()) ? system : null);
                continue;
            }

            instance = new DatabaseService(impl);
            instance.setName(hostName + ":" + instanceName);
            rs.populateCustomAttributes(instance);
            instance.setElementName("OracleInstance");
            if (startupTime != null) {
                instance.setStartupTime(startupTime.toString());
                // startupTimeStamp stores the same Date as epoch milliseconds, next to its string
                // form.
                instance.setCustomAttribute("startupTimeStamp", startupTime.getTime());
            }
            // Both ACTIVE and INSTANCE RECOVERY count as started. Any other status, including
            // null, marks the instance as not started.
            if (Objects.equals(databaseState, "ACTIVE")) {
                instance.setStarted(true);
            }
            else if (Objects.equals(databaseState, "INSTANCE RECOVERY")) {
                instance.setStarted(true);
            }
            else {
                instance.setStarted(false);
            }

            instance.setInstanceID(instanceId);

            // The local system hosts the service only when databaseId is '0' or equals this row's
            // instance number. With instance_number=2, instance 1 is not linked through this
            // association, though it is still recorded with its host below when the host names
            // match.
            if (Objects.equals(databaseId, "0") || Objects.equals(databaseId, instanceNumber)) {
                instance.assocSetHostedServiceAntecedent(system);
            }

            ComputerSystem host = null;
            if (hostName.equalsIgnoreCase(system.getName())) {
                host = system;
            }

            instanceContainer.addInstance(instance, instId, instanceName, instanceNumber, hostName, host);

        }

        // An empty lookup means gv$instance gave nothing usable. Discovery stops here because
        // every later gv$ step is keyed by INST_ID.
        if (instanceContainer.isEmpty()) {
            throw new SQLException("No instance information could be found. Please verify that the current user has sufficient access rights to v$instance or dual");
        }

        // Parameters of all instances
        // TYPE: 1=BOOLEAN, 2=STRING, 3=NUMBER, 4=LIST, 5 = FILE, 6 = BIG INTEGER
        rs = cache.queryIgnoreException("select * from gv$parameter2");
        // Each parameter row is filed under its instance's settings element, which is created once
        // per instance with the ID '<instance ID>.parameters'. Rows whose INST_ID matches no known
        // instance are skipped.
        while (rs != null && rs.next()) {
            String instId = rs.getObject("INST_ID", String.class);
            String key = rs.getObject("NAME", String.class);
            Integer dataType = rs.getObject("TYPE", Integer.class);

            DatabaseService instance = instanceContainer.getInstanceServiceById(instId);
            if (instance == null) {
                continue;
            }

            String settingsId = instance.getInstanceID() + ".parameters";
            ResourceAllocationSettingData settings = impl.getElement(ResourceAllocationSettingData.class, settingsId);
            if (settings == null) {
                settings = new ResourceAllocationSettingData(impl);
                settings.setInstanceID(settingsId);
                settings.setElementName(instance.getElementName() + "Settings");
                settings.assocAddSettingsDefineStateManagedElement(instance);
            }

            Object value = null;
            // Following the TYPE codes above, booleans are read as Boolean, numbers and big
            // integers as Long, and strings, lists and files as String.
            switch (dataType) {
            case 1:
                value = rs.getObject("VALUE", Boolean.class);
                break;
            case 3:
            case 6:
                value = rs.getObject("VALUE", Long.class);
                break;
            default:
                value = rs.getObject("VALUE", String.class);
                break;
            }

            // Names and values are kept as two parallel lists on the settings element: entry i of
            // propertyKeys belongs with entry i of propertyValues. This holds because both lists
            // are appended together, and a null value skips both.
            String propertyKeys = "propertyKeys";
            Object oc_keys = settings.getCustomAttribute(propertyKeys);
            if (oc_keys == null) {
                oc_keys = new ArrayList<String>();
            }

            String propertyValues = "propertyValues";
            Object oc_values = settings.getCustomAttribute(propertyValues);
            if (oc_values == null) {
                oc_values = new ArrayList<String>();
            }

            // These caps bound the stored lists. Once an instance has 500 keys, or its summed key
            // text or summed value text exceeds 16384 characters, further parameters for it are
            // dropped. The check runs before appending, so the total can pass 16384 by one entry:
            // keys totalling 16380 characters still accept a 30-character name and end at 16410.
            int maxKeysCount = 500;
            int maxKeysLength = 16384;
            int maxValuesLength = 16384;

            if (((ArrayList<String>) oc_keys).size() >= maxKeysCount) {
                continue;
            }
            int keysLength = 0;
            for (String item : ((ArrayList<String>) oc_keys)) {
                keysLength += ("" + item).length();
            }
            if (keysLength > maxKeysLength) {
                continue;
            }
            int valuesLength = 0;
            for (Object item : ((ArrayList<Object>) oc_values)) {
                valuesLength += ("" + item).length();
            }
            if (valuesLength > maxValuesLength) {
                continue;
            }
            if (value == null) {
                continue;
            }

            ((ArrayList<String>) oc_keys).add(OracleUtil.makeCamelCase(key));
            settings.setCustomAttribute(propertyKeys, oc_keys);

            ((ArrayList<Object>) oc_values).add(value);
            settings.setCustomAttribute(propertyValues, oc_values);

        }



        // License info
        rs = cache.queryIgnoreException("select * from gv$license");
        // Each license row becomes a ResourcePool hosted by its instance. Its ID ends with the row
        // number, so several rows for one instance get distinct IDs.
        while (rs != null && rs.next()) {
            String instId = rs.getObject("INST_ID", String.class);

            DatabaseService instance = instanceContainer.getInstanceServiceById(instId);
            if (instance == null) {
                continue;
            }

            ResourcePool pool = new ResourcePool(impl);

            rs.populateCustomAttributes(pool);
            pool.setInstanceID(instance.getInstanceID() + ".licenseinfo." + rs.getRowNumber());
            pool.setElementName("OracleLicenseInfo");
            pool.assocSetHostedDependencyAntecedent(instance);
        }



        // Databases
        String version = null;
        // version becomes the VERSION of the first row whose PRODUCT starts with 'oracle
        // database', in any case. If no row matches, it is the last row's VERSION, or null for an
        // empty result.
        rs = cache.query("select * from PRODUCT_COMPONENT_VERSION");
        while (rs.next()) {
            String product = rs.getObject("PRODUCT", String.class);
            version = rs.getObject("VERSION", String.class);
            if (product != null && product.toLowerCase().startsWith("oracle database")) {
                break;
            }
        }

        // The first gv$version row for an INST_ID creates that instance's DatabaseSystem and
        // registers it in the lookup. Later rows for the same INST_ID find it there and only add
        // their banner.
        rs = cache.query("select * from gv$version");
        while (rs.next()) {

            String instId = rs.getObject("INST_ID", String.class);

            DatabaseSystem oracleDatabaseSystem = instanceContainer.getDbInstanceById(instId);

            if (oracleDatabaseSystem == null) {

                DatabaseService instance = instanceContainer.getInstanceServiceById(instId);
                if (instance == null) {
                    continue;
                }

                oracleDatabaseSystem = new DatabaseSystem(impl);
                oracleDatabaseSystem.setInstanceID(instance.getInstanceID() + ".oracleDbSystem");

                rs.populateCustomAttributes(oracleDatabaseSystem);

                // hostName is present only if populateCustomAttributes copied it as a String from
                // the gv$instance row onto the service.
                if (instance.getCustomAttribute("hostName") instanceof String) {
                    oracleDatabaseSystem.setName((String) instance.getCustomAttribute("hostName"));
                }
                if (version != null) {
                    oracleDatabaseSystem.setCustomAttribute("version_number", version);
                }
                oracleDatabaseSystem.setCustomAttribute("type", "Oracle Database");

                oracleDatabaseSystem.setProperty("elementLabel", "OracleDbSys");
                oracleDatabaseSystem.assocAddProvidesServiceToElementAntecedent(instance);
                oracleDatabaseSystem.setElementName("OracleDatabaseSystem");
                if (databaseIsClustered != null) {
                    oracleDatabaseSystem.setCustomAttribute("is_clustered", databaseIsClustered);
                }
                if (logArchiveMinSucceedDest != null) {
                    oracleDatabaseSystem.setCustomAttribute("log_archive_min_succeed_dest", logArchiveMinSucceedDest);
                }

                // As with the service above, the database system becomes a component of the local
                // system only when databaseId is '0' or matches. Here it is compared with INST_ID
                // rather than INSTANCE_NUMBER.
                if (Objects.equals(databaseId, "0") || Objects.equals(databaseId, instId)) {
                    system.assocAddSystemComponentPartComponent(oracleDatabaseSystem);
                }

                instanceContainer.addInstance(oracleDatabaseSystem, instId);

            }

            // Banners accumulate in the 'banners' list attribute. A banner starting with 'oracle
            // database' also becomes the description, and if several rows do, the last one wins.
            String banner = rs.getObject("BANNER", String.class);
            String caption = "banners";
            Object oc = oracleDatabaseSystem.getCustomAttribute(caption);
            if (oc == null) {
                oc = new ArrayList<String>();
            }

            ((List<String>) oc).add(banner);

            if (banner.toLowerCase().startsWith("oracle database")) {
                oracleDatabaseSystem.setDescription(banner);
            }
            if (!((List<String>) oc).isEmpty()) {
                oracleDatabaseSystem.setCustomAttribute(caption, oc);
            }
        }

        if (instanceContainer.isEmpty()) {
            throw new SQLException("No database system information could be found. Please verify that the current user has sufficient access rights to v$version");
        }

        // databaseCluster ends up holding the collection from the last gv$database row, and all
        // later IDs, the container query and the file bindings are built on it. databaseClusters
        // keeps every collection by DBID for the high-water-mark and feature lookups.
        ConcreteCollection databaseCluster = null;
        Map<String, ConcreteCollection> databaseClusters = new HashMap<>();

        rs = cache.query("select * from gv$database");
        while (rs.next()) {
            String instId = rs.getObject("INST_ID", String.class);

            String dbId = rs.getObject("DBID", String.class);
            String name = rs.getObject("NAME", String.class);
            Date created = rs.getObject("CREATED", Date.class);

            // DBID, NAME and CREATED together form the collection ID, so a row missing any of them
            // aborts discovery.
            if (dbId == null || name == null || created == null) {
                throw new SQLException("No database information could be found. Please verify that the current user has sufficient access rights to v$database");
            }

            // Rows that share DBID, name and creation date resolve to the same collection, for
            // example '1234567890.ORCL.' followed by the Date text. Each instance's database
            // system and service are then added to it once, guarded by doesAssocExist.
            String databaseClusterId = dbId + "." + name + "." + created;

            databaseCluster = impl.getElement(ConcreteCollection.class, databaseClusterId);
            if (databaseCluster == null) {
                databaseCluster = new ConcreteCollection(impl);
                databaseCluster.setInstanceID(databaseClusterId);
                rs.populateCustomAttributes(databaseCluster);
                databaseCluster.setElementName("OracleDatabase");
            }

            DatabaseSystem db = instanceContainer.getDbInstanceById(instId);
            if (db != null && !doesAssocExist(databaseCluster, db, null)) {
                databaseCluster.assocAddConcreteComponentGroupComponent(db);
            }

            DatabaseService instance = instanceContainer.getInstanceServiceById(instId);
            if (instance != null && !doesAssocExist(databaseCluster, instance, null)) {
                databaseCluster.assocAddConcreteComponentGroupComponent(instance);
            }

            databaseClusters.put(dbId, databaseCluster);
        }

        if (databaseClusters.isEmpty()) {
            throw new SQLException("No database information could be found. Please verify that the current user has sufficient access rights to v$database");
        }

        // An empty map means no containers were found. From here on, that selects the dba_ views,
        // while a non-empty map selects the cdb_ views, whose CON_ID column picks the matching
        // container.
        Map<String, ConcreteCollection> databaseContainers = queryPDBs(cache, impl, system, databaseCluster);


        // Table spaces
        Map<String, DatabaseStorageArea> tableSpaces = new HashMap<>();
        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_tablespaces");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_tablespaces");
        }
        while (rs != null && rs.next()) {
            String name = rs.getObject("TABLESPACE_NAME", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            if (name == null) {
                continue;
            }

            DatabaseStorageArea tableSpace = new DatabaseStorageArea(impl);
            // IDs and map keys include the container only when CON_ID is non-null. 'USERS' in
            // container 3 gets the ID '<cluster>.tablespace.con3.USERS' and the key 'USERS.3'.
            // Without a container it gets '<cluster>.tablespace.USERS' and 'USERS'. Users, tables,
            // files and segments below build the same key to find the tablespace.
            String tableSpaceId = databaseCluster.getInstanceID() + ".tablespace." + (containerId != null ? "con" + containerId + "." : "") + name;
            tableSpace.setInstanceID(tableSpaceId);
            tableSpace.setName(name);
            tableSpace.setElementName("OracleTableSpace");
            rs.populateCustomAttributes(tableSpace);

            tableSpaces.put(tableSpace.getName() + (containerId != null ? "." + containerId : ""), tableSpace);

            // A CON_ID with no container entry, including null, puts the tablespace into the
            // database collection. Container '0' maps to the database collection itself, as
            // registered by queryPDBs.
            ConcreteCollection databaseContainerInstanceCluster = databaseContainers.get(containerId);
            if (databaseContainerInstanceCluster == null) {
                tableSpace.assocAddConcreteComponentGroupComponent(databaseCluster);
            }
            else {
                if (!doesAssocExist(databaseContainerInstanceCluster, tableSpace, null)) {
                    tableSpace.assocAddConcreteComponentGroupComponent(databaseContainerInstanceCluster);
                }
            }
        }

        // Users
        Map<String, Account> users = new HashMap<>();
        Map<String, CommonDatabase> schemas = new HashMap<>();

        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_users");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_users");
        }
        Set<String> userIds = new HashSet<>();
        while (rs != null && rs.next()) {
            String name = rs.getObject("USERNAME", String.class);
            String id = rs.getObject("USER_ID", String.class);
            String defaultTsName = rs.getObject("DEFAULT_TABLESPACE", String.class);
            String tempTsName = rs.getObject("TEMPORARY_TABLESPACE", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            if (name == null || id == null) {
                continue;
            }

            // A name repeated in the same container gets '.id.' plus USER_ID appended, so a second
            // 'SCOTT.3' becomes 'SCOTT.3.id.107' and the element IDs stay distinct. The users and
            // schemas maps still key by name plus container, so the later row replaces the earlier
            // one there.
            String uniqueId = name + (containerId != null ? "." + containerId : "");
            if (userIds.contains(uniqueId)) {
                LoggerFactory.getLogger(ModelElementsFactory.class).warn("Duplicate user name found: " + name + " / " + id + " / " + containerId);
                uniqueId = uniqueId + ".id." + id;
            }
            userIds.add(uniqueId);

            Account user = new Account(impl);
            rs.populateCustomAttributes(user);
            user.setInstanceID(databaseCluster.getInstanceID() + ".user." + uniqueId);
            user.setName(name);
            user.setElementName("OracleDbUser");
            users.put(user.getName() + (containerId != null ? "." + containerId : ""), user);

            // Each user also yields a schema of the same name. The schema is tied to the user by a
            // same-element association and to every database system registered so far.
            // processSchemas later counts objects through this user link.
            CommonDatabase schema = new CommonDatabase(impl);
            rs.populateCustomAttributes(schema);
            schema.setInstanceID(databaseCluster.getInstanceID() + ".schema." + uniqueId);
            schema.setName(name);
            schema.setElementName("OracleDbSchema");
            schema.setCustomAttribute("type", "Oracle Schema");
            schemas.put(schema.getName() + (containerId != null ? "." + containerId : ""), schema);

            if (version != null) {
                schema.setCustomAttribute("version_number", version);
            }

            schema.assocAddConcreteIdentitySameElement(user);

            for (DatabaseSystem dbInstance : instanceContainer.getDbInstances()) {
                schema.assocAddAssociatedDatabaseSystemAntecedent(dbInstance);
            }

            // Default and temporary tablespaces are looked up with the same container suffix. A
            // name absent from the tablespace map leaves the user and schema without that link.
            if (defaultTsName != null) {
                DatabaseStorageArea ts = tableSpaces.get(defaultTsName + (containerId != null ? "." + containerId : ""));
                if (ts != null) {
                    user.assocSetHostedDependencyAntecedent(ts);
                    schema.assocSetHostedDependencyAntecedent(ts);
                }
            }
            if (tempTsName != null) {
                DatabaseStorageArea ts = tableSpaces.get(tempTsName + (containerId != null ? "." + containerId : ""));
                if (ts != null) {
                    user.assocSetHostedDependencyAntecedent(ts);
                    schema.assocSetHostedDependencyAntecedent(ts);
                }
            }
        }

        // Logins
        rs = cache.queryIgnoreException("select * from gv$session where username IS NOT NULL");
        // Each session row can produce three collections: a per-schema session keyed by serial
        // number, a per-machine SystemDatabaseSession and a per-machine-and-login
        // UserDatabaseSession. The last two IDs carry no database ID, so sessions from any
        // database discovered into the same model share them.
        while (rs != null && rs.next()) {
            String instId = rs.getObject("INST_ID", String.class);

            String serialNumber = rs.getObject("SERIAL#", String.class);
            String status = rs.getObject("STATUS", String.class);
            String loginName = rs.getObject("USERNAME", String.class); // this is the login
            String osUserName = rs.getObject("OSUSER", String.class);
            String remoteMachineName = rs.getObject("MACHINE", String.class);
            String schemaName = rs.getObject("SCHEMANAME", String.class);
            String jdbcClientId = rs.getObject("PROGRAM", String.class);
            Integer remotePort = rs.getObject("PORT", Integer.class);
            String containerId = rs.getObject("CON_ID", String.class);

            // Sessions with no client machine, an empty one or '.' are skipped. So are sessions
            // whose schema was not created from the users query.
            if (remoteMachineName == null || remoteMachineName.isEmpty() || Objects.equals(remoteMachineName, ".")) {
                continue;
            }

            CommonDatabase schema = schemas.get(schemaName + (containerId != null ? "." + containerId : ""));
            if (schema == null) {
                continue;
            }

            ConcreteCollection session = null;

            // Existing session collections are reused by ID, so only the first row for a schema
            // and serial number sets the caption, for example 'HR:client01:APPUSER:ACTIVE'.
            String sessionId = schema.getInstanceID() + ".session." + serialNumber;
            session = impl.getElement(ConcreteCollection.class, sessionId);
            if (session == null) {
                session = new ConcreteCollection(impl);
                session.setInstanceID(sessionId);
                session.setElementName("DatabaseSession");
                if (remoteMachineName != null) {
                    session.setCustomAttribute("hostname", remoteMachineName);
                }
                if (loginName != null) {
                    session.setCustomAttribute("loginname", loginName); // This is the shared DB login
                }
                if (schemaName != null) {
                    session.setCustomAttribute("schemaname", schemaName); // This is the shared DB schema
                }
                String caption = schemaName + ":" + remoteMachineName + ":" + loginName + ":" + status;
                session.setCaption(caption);
                session.setDescription(jdbcClientId);
                if (!doesAssocExist(session, schema, null)) {
                    session.assocSetHostedDependencyAntecedent(schema);
                }
            }

            // Create system info
            if (remoteMachineName != null) {
                String systemSessionId = "SystemDatabaseSession." + remoteMachineName;
                ConcreteCollection systemSession = impl.getElement(ConcreteCollection.class, systemSessionId);
                if (systemSession == null) {
                    systemSession = new ConcreteCollection(impl);
                    systemSession.setInstanceID(systemSessionId);
                    systemSession.setElementName("SystemDatabaseSession");
                    systemSession.setCustomAttribute("host_name", remoteMachineName);
                    systemSession.setCaption(remoteMachineName);
                    systemSession.setDescription(jdbcClientId);
                }
                // Links are checked from the session side before they are added, so a repeated row
                // does not link the same pair again.
                if (!doesAssocExist(session, systemSession, null)) {
                    systemSession.assocSetHostedDependencyAntecedent(session);
                }

                if (loginName != null) {
                    String userSessionId = "UserDatabaseSession." + remoteMachineName + ":" + loginName;
                    ConcreteCollection userSession = impl.getElement(ConcreteCollection.class, userSessionId);
                    if (userSession == null) {
                        userSession = new ConcreteCollection(impl);
                        userSession.setInstanceID(userSessionId);
                        userSession.setElementName("UserDatabaseSession");
                        userSession.setCustomAttribute("login", loginName); // This is the shared DB login
                        userSession.setCustomAttribute("nt_user_name", osUserName);
                        userSession.setCustomAttribute("host_name", remoteMachineName);
                        userSession.setCaption(remoteMachineName + ":" + loginName);
                        userSession.setDescription(jdbcClientId);
                    }
                    if (!doesAssocExist(session, userSession, null)) {
                        userSession.assocSetHostedDependencyAntecedent(session);
                    }
                }
            }
        }



        // Tables
        Map<String, ConcreteCollection> tables = new HashMap<>();

        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_all_tables");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_all_tables");
        }
        while (rs != null && rs.next()) {
            String tableName = rs.getObject("TABLE_NAME", String.class);
            String tableSpaceName = rs.getObject("TABLESPACE_NAME", String.class);
            String userName = rs.getObject("OWNER", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            if (userName == null || tableName == null) {
                continue;
            }

            ConcreteCollection table = new ConcreteCollection(impl);
            rs.populateCustomAttributes(table);
            // Tables are keyed by owner, name and container, for example 'HR.EMPLOYEES.3'. Indexes
            // and TABLE segments look them up with the same key. Each table depends on its owner's
            // account and its tablespace; a tablespace name that is not in the map only logs a
            // warning.
            table.setInstanceID(databaseCluster.getInstanceID() + ".table." + userName + "." + tableName + (containerId != null ? "." + containerId : ""));
            table.setElementName("OracleTable");
            tables.put(userName + "." + tableName + (containerId != null ? "." + containerId : ""), table);

            Account user = users.get(userName + (containerId != null ? "." + containerId : ""));
            if (user != null) {
                table.assocSetHostedDependencyAntecedent(user);
            }

            DatabaseStorageArea ts = tableSpaces.get(tableSpaceName + (containerId != null ? "." + containerId : ""));
            if (ts != null) {
                table.assocSetHostedDependencyAntecedent(ts);
            }
            else {
                if (tableSpaceName != null) {
                    LoggerFactory.getLogger(ModelElementsFactory.class).warn("Table '" + tableName + "' is missing table space '" + tableSpaceName + "'");
                }
            }
        }

        // Indexes
        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_indexes");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_indexes");
        }
        while (rs != null && rs.next()) {
            String tableName = rs.getObject("TABLE_NAME", String.class);
            String indexName = rs.getObject("INDEX_NAME", String.class);
            String userName = rs.getObject("OWNER", String.class);
            String indexType = rs.getObject("INDEX_TYPE", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            if (userName == null || indexName == null || tableName == null) {
                continue;
            }

            ConcreteCollection index = new ConcreteCollection(impl);
            rs.populateCustomAttributes(index);
            // Index IDs include the owner, table and index name, so equal index names on different
            // tables stay distinct.
            index.setInstanceID(databaseCluster.getInstanceID() + ".index." + userName + "." + tableName + "." + indexName + (containerId != null ? "." + containerId : ""));
            index.setElementName("OracleIndex");

            Account user = users.get(userName + (containerId != null ? "." + containerId : ""));
            if (user != null) {
                index.assocSetHostedDependencyAntecedent(user);
            }

            ConcreteCollection table = tables.get(userName + "." + tableName + (containerId != null ? "." + containerId : ""));
            if (table != null) {
                index.assocSetHostedDependencyAntecedent(table);
            }
            else {
                // CLUSTER indexes produce no warning when their table is not found.
                if (tableName != null && !Objects.equals(indexType, "CLUSTER")) {
                    LoggerFactory.getLogger(ModelElementsFactory.class).warn("Index '" + indexName + "' is missing table '" + tableName + "' (Owner: " + userName + ") (Container: " + containerId + ")");
                }
            }
        }



        // Advanced info
        queryDatabaseHighWaterMarks(cache, impl, databaseClusters);

        // Advanced info
        queryFeatures(cache, impl, databaseClusters);

        // Patches info
        queryPatches(cache, impl, instanceContainer);

        // Alert logs
        queryAlertLogs(cache, impl, instanceContainer);

        // Look for standalone files on host file system
        Set<LogicalFile> missingParents = new HashSet<>();

        // control files
        rs = cache.queryIgnoreException("select * from v$controlfile");
        // A path with no file-system root, such as an ASM path beginning with '+', makes
        // bindToSharedFileSystem return null. Such files are collected in missingParents and
        // matched to an ASM disk group at the end by queryASM.
        while (rs != null && rs.next()) {
            String fileName = rs.getObject("NAME", String.class);

            if (fileName == null) {
                continue;
            }

            DataFile controlFile = new DataFile(impl);
            rs.populateCustomAttributes(controlFile);
            controlFile.setInstanceID(databaseCluster.getInstanceID() + ".controlfile." + fileName);
            controlFile.setElementName("OracleControlFile");

            controlFile.setCustomAttribute("fileName", fileName);
            {
                Object winAttribute = bindToSharedFileSystem(controlFile, system, instanceContainer, databaseCluster, impl);
                if (winAttribute == null) {
                    missingParents.add(controlFile);
                }
            }

            // The size is blockSize times fileSizeBlks when both attributes are Long, for example
            // 16384 * 1118 = 18317312 bytes. Otherwise no size is set.
            if (controlFile.getCustomAttribute("blockSize") instanceof Long && controlFile.getCustomAttribute("fileSizeBlks") instanceof Long) {
                long fileSize = (Long) controlFile.getCustomAttribute("blockSize") * (Long) controlFile.getCustomAttribute("fileSizeBlks");
                controlFile.setFileSize(fileSize);
            }

            controlFile.assocSetHostedDependencyAntecedent(databaseCluster);
        }

        // redo logs
        rs = cache.queryIgnoreException("SELECT a.GROUP#, a.THREAD#, a.SEQUENCE#, a.ARCHIVED, a.STATUS, b.MEMBER, a.BYTES FROM v$log a JOIN v$logfile b ON a.Group#=b.Group#");
        while (rs != null && rs.next()) {
            Integer groupNumber = rs.getObject("GROUP#", Integer.class);
            Integer threadId = rs.getObject("THREAD#", Integer.class);
            Integer sequenceNumber = rs.getObject("SEQUENCE#", Integer.class);
            String fileName = rs.getObject("MEMBER", String.class);

            if (groupNumber == null || threadId == null || sequenceNumber == null) {
                continue;
            }

            // The ID combines group, thread, sequence and member path, for example
            // 'grp1thread1seq42fileName/u01/redo01.log'. Each member of a group is therefore its
            // own element, and a repeated row reuses it.
            String id = "grp" + groupNumber + "thread" + threadId + "seq" + sequenceNumber + "fileName" + fileName;
            String logFileId = databaseCluster.getInstanceID() + ".redolog." + id;

            DataFile logFile = impl.getElement(DataFile.class, logFileId);

            if (logFile == null) {
                logFile = new DataFile(impl);
                rs.populateCustomAttributes(logFile);

                logFile.setInstanceID(logFileId);
                logFile.setElementName("OracleRedoLog");

                logFile.setCustomAttribute("fileName", fileName);

                // Only redo rows with a member path are bound to a file system. Others stay
                // unbound and are not added to missingParents.
                if (fileName != null) {
                    Object winAttribute = bindToSharedFileSystem(logFile, system, instanceContainer, databaseCluster, impl);
                    if (winAttribute == null) {
                        missingParents.add(logFile);
                    }
                }

                if (logFile.getCustomAttribute("bytes") instanceof Long) {
                    long fileSize = (Long) logFile.getCustomAttribute("bytes");
                    logFile.setFileSize(fileSize);
                }

                logFile.assocSetHostedDependencyAntecedent(databaseCluster);
            }
        }

        // recover file dest
        String recoveryFileDestName = null;
        rs = cache.queryIgnoreException("SELECT * FROM V$RECOVERY_FILE_DEST");
        while (rs != null && rs.next()) {
            String recoveryFileName = rs.getObject("NAME", String.class);
            Long spaceLimit = rs.getObject("SPACE_LIMIT", Long.class);
            Long spaceUsed = rs.getObject("SPACE_USED", Long.class);
            Long spaceReclaimable = rs.getObject("SPACE_RECLAIMABLE", Long.class);
            Long numberOfFiles = rs.getObject("NUMBER_OF_FILES", Long.class);

            if (recoveryFileName == null) {
                continue;
            }

            // The folder ID lower-cases the path, so case variants of one destination share an
            // element. recoveryFileDestName is set only when the folder is newly created, and the
            // archive destination loop below reads it, so this query has to run first.
            String recoverFolderId = databaseCluster.getInstanceID() + ".folder." + recoveryFileName.toLowerCase();

            Directory recoveryFolder = impl.getElement(Directory.class, recoverFolderId);

            if (recoveryFolder == null) {
                recoveryFolder = new Directory(impl);
                recoveryFolder.setInstanceID(recoverFolderId);

                rs.populateCustomAttributes(recoveryFolder);
                recoveryFolder.setName(recoveryFileName);
                recoveryFolder.setCustomAttribute("fileName", recoveryFileName);
                recoveryFolder.setElementName("OracleFastRecovery");

                recoveryFolder.setCustomAttribute("isFastRecoveryArea", true);

                Object winAttribute = bindToSharedFileSystem(recoveryFolder, system, instanceContainer, databaseCluster, impl);
                if (winAttribute == null) {
                    missingParents.add(recoveryFolder);
                }

                recoveryFileDestName = recoveryFileName;
            }
        }

        // archive destinations
        Map<String, Directory> archiveFolders = new HashMap<>();
        rs = cache.queryIgnoreException("SELECT * FROM gv$archive_dest");
        while (rs != null && rs.next()) {

            String destId = rs.getObject("DEST_ID", String.class);
            String destName = rs.getObject("DEST_NAME", String.class);
            String destStatus = rs.getObject("STATUS", String.class);
            String destLocation = rs.getObject("DESTINATION", String.class);
            String instId = rs.getObject("INST_ID", String.class);

            // USE_DB_RECOVERY_FILE_DEST is replaced by the recovery destination found above. If
            // none was found, the destination becomes null and the row is skipped.
            if (Objects.equals(destLocation, "USE_DB_RECOVERY_FILE_DEST")) {
                destLocation = recoveryFileDestName;
            }

            if (destLocation == null) {
                continue;
            }

            // Archive folders are per instance, for example '<cluster>.inst.2.folder./u01/arch'.
            // They are bound with bindToLocalFileSystem, so their file system belongs to that
            // instance's database system rather than being shared by all of them.
            String archiveFolderId = databaseCluster.getInstanceID() + ".inst." + instId + ".folder." + destLocation.toLowerCase();

            Directory archiveFolder = impl.getElement(Directory.class, archiveFolderId);

            if (archiveFolder == null) {
                archiveFolder = new Directory(impl);
                archiveFolder.setInstanceID(archiveFolderId);

                archiveFolder.setName(destLocation);
                archiveFolder.setCustomAttribute("isFastRecoveryArea", false);
                archiveFolder.setCustomAttribute("fileName", destLocation);

                Instance targetInstance = instanceContainer.getInstanceById(instId);
                bindToLocalFileSystem(archiveFolder, system, instanceContainer, targetInstance, impl);
            }

            // The row's attributes and the element name are applied on every row, including rows
            // that reuse an existing folder.
            rs.populateCustomAttributes(archiveFolder);
            archiveFolder.setElementName("OracleArchiveDestination");

            // The key combines INST_ID and DEST_ID, for example '2.1'. The archived-log loop uses
            // it to find each log's folder.
            archiveFolders.put(instId + "." + destId, archiveFolder);
        }

        // archive logs
        rs = cache.queryIgnoreException("SELECT * FROM gV$ARCHIVED_LOG");
        long archivedLogsCount = 0;
        while (rs != null && rs.next()) {
            String fileName = rs.getObject("NAME", String.class);
            String destId = rs.getObject("DEST_ID", String.class);
            String instId = rs.getObject("INST_ID", String.class);

            if (fileName == null) {
                continue;
            }

            // Every archived log row with a name creates an element, without a lookup by ID. Logs
            // whose INST_ID and DEST_ID match no destination are counted but left without a
            // folder.
            DataFile logFile = new DataFile(impl);
            rs.populateCustomAttributes(logFile);
            String logFileId = databaseCluster.getInstanceID() + ".inst" + instId + ".datafile." + fileName;
            logFile.setInstanceID(logFileId);
            logFile.setElementName("OracleArchivedRedoLog");
            ++archivedLogsCount;

            Directory archiveFolder = archiveFolders.get(instId + "." + destId);
            if (archiveFolder != null) {
                if (!doesAssocExist(logFile, archiveFolder, null)) {
                    archiveFolder.assocAddDirectoryContainsFilePartComponent(logFile);
                }
            }
        }

        if (archivedLogsCount > 0) {
            LoggerFactory.getLogger(ModelElementsFactory.class).debug("Archived redo logs: " + archivedLogsCount + ", destinations: " + archiveFolders.keySet());
        }


        // Data Files
        Map<String, DataFile> dataFilesMap = new HashMap<>();
        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_data_files");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_data_files");
        }
        while (rs != null && rs.next()) {
            String tableSpaceName = rs.getObject("TABLESPACE_NAME", String.class);
            String fileName = rs.getObject("FILE_NAME", String.class);
            String fileId = rs.getObject("FILE_ID", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            // Data files whose tablespace is unknown are skipped with a warning. dataFilesMap is
            // keyed by FILE_ID alone, without the container, and the segment loop uses it to
            // resolve HEADER_FILE.
            DatabaseStorageArea tableSpace = tableSpaces.get(tableSpaceName + (containerId != null ? "." + containerId : ""));
            if (tableSpace == null) {
                LoggerFactory.getLogger(ModelElementsFactory.class).warn("Data file '" + fileName + "' is missing table space '" + tableSpaceName + "'");
                continue;
            }

            DataFile dataFile = new DataFile(impl);
            rs.populateCustomAttributes(dataFile);
            String dataFileId = databaseCluster.getInstanceID() + ".datafile." + fileName + (containerId != null ? "." + containerId : "");
            dataFile.setInstanceID(dataFileId);
            dataFile.setElementName("OracleDataFile");

            if (fileName != null) {
                Object winAttribute = bindToSharedFileSystem(dataFile, system, instanceContainer, databaseCluster, impl);
                if (winAttribute == null) {
                    missingParents.add(dataFile);
                }
            }

            if (fileId != null) {
                dataFilesMap.put(fileId, dataFile);
            }

            if (dataFile.getCustomAttribute("bytes") instanceof Long) {
                long fileSize = (Long) dataFile.getCustomAttribute("bytes");
                dataFile.setFileSize(fileSize);
            }

            // The file joins its tablespace. It then joins either the container named by CON_ID
            // or, when CON_ID has no container entry, the database collection through a hosted
            // dependency.
            dataFile.assocAddConcreteComponentGroupComponent(tableSpace);

            ConcreteCollection databaseContainerInstanceCluster = databaseContainers.get(containerId);
            if (databaseContainerInstanceCluster == null) {
                dataFile.assocSetHostedDependencyAntecedent(databaseCluster);
            }
            else {
                if (!doesAssocExist(databaseContainerInstanceCluster, dataFile, null)) {
                    dataFile.assocAddConcreteComponentGroupComponent(databaseContainerInstanceCluster);
                }
            }
        }

        // temp files
        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_temp_files");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_temp_files");
        }
        while (rs != null && rs.next()) {
            String tableSpaceName = rs.getObject("TABLESPACE_NAME", String.class);
            String fileName = rs.getObject("FILE_NAME", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            DatabaseStorageArea tableSpace = tableSpaces.get(tableSpaceName + (containerId != null ? "." + containerId : ""));
            if (tableSpace == null) {
                LoggerFactory.getLogger(ModelElementsFactory.class).warn("Temp file '" + fileName + "' is missing table space '" + tableSpaceName + "'");
                continue;
            }

            // Temp files follow the data-file steps but get a '.tempdatafile.' ID and are not put
            // into dataFilesMap, so segments never resolve to them.
            DataFile dataFile = new DataFile(impl);
            rs.populateCustomAttributes(dataFile);
            dataFile.setInstanceID(databaseCluster.getInstanceID() + ".tempdatafile." + fileName + (containerId != null ? "." + containerId : ""));
            dataFile.setElementName("OracleTempDataFile");

            if (fileName != null) {
                Object winAttribute = bindToSharedFileSystem(dataFile, system, instanceContainer, databaseCluster, impl);
                if (winAttribute == null) {
                    missingParents.add(dataFile);
                }
            }

            if (dataFile.getCustomAttribute("bytes") instanceof Long) {
                long fileSize = (Long) dataFile.getCustomAttribute("bytes");
                dataFile.setFileSize(fileSize);
            }

            dataFile.assocAddConcreteComponentGroupComponent(tableSpace);

            ConcreteCollection databaseContainerInstanceCluster = databaseContainers.get(containerId);
            if (databaseContainerInstanceCluster == null) {
                dataFile.assocSetHostedDependencyAntecedent(databaseCluster);
            }
            else {
                if (!doesAssocExist(databaseContainerInstanceCluster, dataFile, null)) {
                    dataFile.assocAddConcreteComponentGroupComponent(databaseContainerInstanceCluster);
                }
            }
        }


        if (databaseContainers.isEmpty()) {
            rs = cache.queryIgnoreException("select * from dba_segments");
        }
        else {
            // Multi-tenant
            rs = cache.queryIgnoreException("select * from cdb_segments");
        }
        while (rs != null && rs.next()) {
            String tableSpaceName = rs.getObject("TABLESPACE_NAME", String.class);
            String segmentName = rs.getObject("SEGMENT_NAME", String.class);
            String segmentType = rs.getObject("SEGMENT_TYPE", String.class);
            String headerFile = rs.getObject("HEADER_FILE", String.class);
            String headerBlock = rs.getObject("HEADER_BLOCK", String.class);
            String userName = rs.getObject("OWNER", String.class);
            String containerId = rs.getObject("CON_ID", String.class);

            if (headerFile == null || headerBlock == null) {
                continue;
            }

            // Segments are identified by type, header file, header block and container. Rows
            // without a header file or header block are skipped.
            String segmentId = databaseCluster.getInstanceID() + ".segment." + segmentType + "." + headerFile + "." + headerBlock + (containerId != null ? "." + containerId : "");
            DatabaseSegment segment = new DatabaseSegment(impl);
            rs.populateCustomAttributes(segment);
            segment.setInstanceID(segmentId);
            segment.setElementName("OracleDatabaseSegment");

            if (headerFile != null) {
                // HEADER_FILE is matched against the FILE_ID values collected from the data files;
                // no match logs a warning.
                DataFile dataFile = dataFilesMap.get(headerFile);
                if (dataFile != null) {
                    segment.assocAddConcreteComponentGroupComponent(dataFile);
                }
                else {
                    LoggerFactory.getLogger(ModelElementsFactory.class).warn("Segment '" + segmentName + "' without datafile");
                }
            }

            // The table, account and tablespace links all need OWNER, so a segment with no owner
            // joins only its data file. TABLE segments also join the table keyed by owner, segment
            // name and container.
            if (userName != null) {
                if (segmentName != null) {
                    if (Objects.equals(segmentType, "TABLE")) {
                        ConcreteCollection table = tables.get(userName + "." + segmentName + (containerId != null ? "." + containerId : ""));
                        if (table != null) {
                            segment.assocAddConcreteComponentGroupComponent(table);
                        }
                    }
                }

                Account user = users.get(userName + (containerId != null ? "." + containerId : ""));
                if (user != null) {
                    segment.assocAddConcreteComponentGroupComponent(user);
                }

                if (tableSpaceName != null) {
                    DatabaseStorageArea ts = tableSpaces.get(tableSpaceName + (containerId != null ? "." + containerId : ""));
                    if (ts != null) {
                        segment.assocAddConcreteComponentGroupComponent(ts);
                    }
                }
            }
        }

        // Query for ASM
        queryASM(cache, impl, system, databaseCluster, instanceContainer, missingParents);

        // Everything built above stays registered in impl; only the host system is returned.
        return system;
    }

    /**
     * Reads v$containers and returns a map from CON_ID to a container collection, each a part of
     * databaseCluster with the ID '<cluster>.pdb.<id>.<name>'. A null result or no rows gives an
     * empty map, which the caller treats as non-multitenant.
     */
    private static Map<String, ConcreteCollection> queryPDBs(OracleCache cache, CachingModelInstanceImpl impl, ComputerSystem system, ConcreteCollection databaseCluster) {
        // PDB containers
        Map<String, ConcreteCollection> databaseContainers = new LinkedHashMap<>();
        CachableResult rs = cache.queryIgnoreException("SELECT CON_ID, DBID, CON_UID, GUID, NAME, OPEN_MODE, RESTRICTED, to_char(OPEN_TIME, 'IYYY-MM-DD HH24:MI:SS TZD') as OPEN_TIME, CREATE_SCN, TOTAL_SIZE, BLOCK_SIZE, RECOVERY_STATUS, SNAPSHOT_PARENT_CON_ID FROM v$containers");
        while (rs != null && rs.next()) {

            String id = rs.getObject("CON_ID", String.class);
            String name = rs.getObject("NAME", String.class);
            Long openTime = rs.getObject("OPEN_TIME", Long.class);

            if (id == null || name == null) {
                continue;
            }

            String databaseClusterId = databaseCluster.getInstanceID() + ".pdb." + id + "." + name;

            ConcreteCollection container = impl.getElement(ConcreteCollection.class, databaseClusterId);
            // A container already in impl is left untouched and is not put into the returned map.
            if (container == null) {
                container = new ConcreteCollection(impl);
                rs.populateCustomAttributes(container);
                container.setInstanceID(databaseClusterId);
                container.setElementName("OracleContainer");
                // containerName copies whatever name attribute populateCustomAttributes set from
                // the row.
                container.setCustomAttribute("containerName", container.getCustomAttribute("name"));
                // A name starting with CDB$ROOT, in any case, marks the root container.
                if (name.toUpperCase().startsWith("CDB$ROOT")) {
                    container.setCustomAttribute("cdbRoot", true);
                }
                else {
                    container.setCustomAttribute("cdbRoot", false);
                }

                if (openTime != null) {
                    container.setCustomAttribute("openTimeTimestamp", openTime);
                }

                if (!doesAssocExist(databaseCluster, container, null)) {
                    databaseCluster.assocAddConcreteComponentPartComponent(container);
                }
                databaseContainers.put(id, container);
            }
        }

        // '0' is added only when real containers exist. For non-multitenant databases the map
        // stays empty, which keeps the dba_ view selection in the caller.
        if (!databaseContainers.isEmpty()) {
            // Register the CDB itself as container "0" named "Database"
            databaseCluster.setCustomAttribute("containerName", "Database");
            databaseContainers.put("0", databaseCluster);
        }



        return databaseContainers;
    }

    /**
     * Models ASM disk groups as file systems and disks as logical disks, each disk with a mount
     * setting per database system. It logs ASM file counts by type, and finally binds each file in
     * missingParents whose path has the form '+GROUP/...' to the disk group of that name.
     */
    private static void queryASM(OracleCache cache, CachingModelInstanceImpl impl, ComputerSystem system, ConcreteCollection databaseCluster, InstanceLookup instanceContainer, Set<LogicalFile> missingParents) {
        CachableResult rsDiskGroups = cache.queryIgnoreException("SELECT * FROM gv$asm_diskgroup");
        CachableResult rsDisks = cache.queryIgnoreException("SELECT * FROM gv$asm_disk");
        CachableResult rsAliases = cache.queryIgnoreException("SELECT * FROM v$asm_alias");
        Map<String, FileSystem> driveMap = new HashMap<>();//mapGroupNumber -> FileSystem 

        CachableResult rs = rsDiskGroups;

        while (rs != null && rs.next()) {
            String groupName = rs.getObject("NAME", String.class);
            String instanceNumber = rs.getObject("INST_ID", String.class);
            String groupNumber = rs.getObject("GROUP_NUMBER", String.class);

            if (groupName == null || groupNumber == null) {
                continue;
            }

            // Disk group IDs use the group name, so rows from several instances for the same group
            // share one element. Only the row that creates the group puts it into driveMap under
            // GROUP_NUMBER.
            String diskGroupId = databaseCluster.getInstanceID() + ".fs." + groupName;
            FileSystem diskGroup = impl.getElement(FileSystem.class, diskGroupId);

            if (diskGroup == null) {
                diskGroup = new FileSystem(impl);
                rs.populateCustomAttributes(diskGroup);
                diskGroup.setInstanceID(diskGroupId);
                diskGroup.setRoot(groupName);
                diskGroup.setElementName("OracleASMDiskGroup");

                diskGroup.setCustomAttribute("driveTypeString", "Oracle ASM");
                driveMap.put(groupNumber, diskGroup);

                if (diskGroup.getCustomAttribute("totalMb") instanceof Long) {
                    // totalMb and freeMb are converted to bytes: 2048 MB gives 2048 * 1024 * 1024
                    // = 2147483648. The product is computed in long because the attribute is
                    // unboxed first.
                    long size = (Long) diskGroup.getCustomAttribute("totalMb") * 1024 * 1024;
                    diskGroup.setFileSystemSize(size);
                }
                if (diskGroup.getCustomAttribute("freeMb") instanceof Long) {
                    long size = (Long) diskGroup.getCustomAttribute("freeMb") * 1024 * 1024;
                    diskGroup.setAvailableSpace(size);
                }

                if (!doesAssocExist(system, diskGroup, null)) {
                    system.assocAddHostedFileSystemPartComponent(diskGroup);
                }
            }

            // Each row links the group to the database system of its INST_ID, so one group can
            // serve several instances' systems.
            DatabaseSystem oracleDatabaseSystem = instanceContainer.getDbInstanceById(instanceNumber);
            if (oracleDatabaseSystem != null) {
                if (!doesAssocExist(oracleDatabaseSystem, diskGroup, null)) {
                    diskGroup.assocSetHostedFileSystemGroupComponent(oracleDatabaseSystem);
                }
            }
        }

        rs = rsDisks;

        while (rs != null && rs.next()) {
            String diskName = rs.getObject("NAME", String.class);
            String instanceNumber = rs.getObject("INST_ID", String.class);
            String groupNumber = rs.getObject("GROUP_NUMBER", String.class);

            if (diskName == null || groupNumber == null) {
                continue;
            }

            // Disks are identified by name within the cluster, while the mount below is per
            // database system, for example '<dbsys>.diskmount.<diskId>'. A disk seen by two
            // instances thus has one disk element and two mounts.
            String diskId = databaseCluster.getInstanceID() + ".disk." + diskName;
            LogicalDisk disk = impl.getElement(LogicalDisk.class, diskId);

            if (disk == null) {
                disk = new LogicalDisk(impl);
                rs.populateCustomAttributes(disk);

                disk.setName((String) disk.getCustomAttribute("name"));
                disk.setInstanceID(diskId);
                disk.setElementName("OracleASMDisk");

                // A disk is attached to a group only if that group was created in this call and
                // recorded in driveMap.
                FileSystem diskGroup = driveMap.get(groupNumber);
                if (diskGroup != null) {
                    disk.assocAddResidesOnExtentDependent(diskGroup);
                }
            }

            DatabaseSystem oracleDatabaseSystem = instanceContainer.getDbInstanceById(instanceNumber);
            if (oracleDatabaseSystem != null) {
                String mountId = oracleDatabaseSystem.getInstanceID() + ".diskmount." + diskId;
                StorageSetting mount = impl.getElement(StorageSetting.class, mountId);
                if (mount == null) {
                    mount = new StorageSetting(impl);
                    rs.populateCustomAttributes(mount);

                    mount.setInstanceID(mountId);
                    mount.setElementName("OracleASMDiskMount");
                    mount.assocAddElementSettingDataManagedElement(disk);
                    mount.assocSetHostedDependencyAntecedent(oracleDatabaseSystem);
                }
            }
        }

        Map<String, DataFile> aliasMap = new HashMap<>();
        Map<String, Long> typeCountMap = new TreeMap<>();

        CachableResult rsFiles = cache.queryIgnoreException("SELECT * FROM v$asm_file");
        //only for display purposes
        while (rsFiles != null && rsFiles.next()) {
            String fileNumber = rsFiles.getObject("FILE_NUMBER", String.class);
            String groupNumber = rsFiles.getObject("GROUP_NUMBER", String.class);
            String type = rsFiles.getObject("TYPE", String.class);

            if (fileNumber == null || groupNumber == null || type == null) {
                continue;
            }

            // Counts are kept per TYPE; the TreeMap keeps the logged types sorted, for example
            // {CONTROLFILE=2, DATAFILE=7}.
            Long count = typeCountMap.get(type);
            typeCountMap.put(type, count != null ? (count + 1) : 1);

        }

        if (!typeCountMap.isEmpty()) {
            LoggerFactory.getLogger(ModelElementsFactory.class).debug("ASM file count: " + typeCountMap);
        }

        rs = rsAliases;

        while (rs != null && rs.next()) {
            String fileNumber = rs.getObject("FILE_NUMBER", String.class);
            String groupNumber = rs.getObject("GROUP_NUMBER", String.class);

            if (fileNumber == null || groupNumber == null) {
                continue;
            }

            DataFile dataFile = aliasMap.get(groupNumber + "." + fileNumber);
            if (dataFile == null) {
                continue;
            }

            rs.populateCustomAttributes(dataFile);
            dataFile.setName((String) dataFile.getCustomAttribute("name"));
            dataFile.setCustomAttribute("fileName", dataFile.getName());
        }

        // Bind missing logical files to ASM drive
        Set<LogicalFile> allFiles = new HashSet<>();
        // A null or empty missingParents leaves nothing to bind.
        if (missingParents != null && !missingParents.isEmpty()) {
            allFiles.addAll(missingParents);
        }

        for (LogicalFile me : allFiles) {
            String fileName = (String) me.getCustomAttribute("fileName");
            if (fileName == null) {
                continue;
            }
            String groupName = null;
            // '+DATA/ORCL/datafile/users.dbf' yields the group name 'DATA', the text between the
            // '+' and the next '/'. A '+' path with no later '/' yields no group. Matching against
            // disk group roots ignores case, and the first match wins.
            if (fileName.startsWith("+")) {
                int secondSlash = fileName.indexOf("/", 1);
                if (secondSlash > 0) {
                    groupName = fileName.substring(1, secondSlash);
                }
            }

            boolean boundToDrive = false;
            if (groupName != null) {
                for (FileSystem drive : driveMap.values()) {
                    if (groupName.equalsIgnoreCase(drive.getRoot())) {
                        boundToDrive = true;
                        if (!doesAssocExist(me, drive, null)) {
                            me.assocSetFileStorageGroupComponent(drive);
                        }
                        break;
                    }
                }
            }
            // Files that match no disk group only log a warning and stay without file storage.
            if (!boundToDrive) {
                LoggerFactory.getLogger(ModelElementsFactory.class).warn("Unbound logical file: " + fileName);
            }
        }
    }

    /**
     * Turns each DBA_HIGH_WATER_MARK_STATISTICS row into a metric definition on the database
     * collection with the row's DBID, plus a value element tied to that definition. Rows without
     * DBID or NAME, or whose DBID matches no collection, are skipped. Both IDs combine the name
     * and the version.
     */
    private static void queryDatabaseHighWaterMarks(OracleCache cache, CachingModelInstanceImpl impl, Map<String, ConcreteCollection> databaseClusters) {
        // High watermark statistics
        CachableResult rs = cache.queryIgnoreException("SELECT * FROM DBA_HIGH_WATER_MARK_STATISTICS");
        while (rs != null && rs.next()) {
            String databaseId = rs.getObject("DBID", String.class);
            String name = rs.getObject("NAME", String.class);
            String version = rs.getObject("VERSION", String.class);
            String description = rs.getObject("DESCRIPTION", String.class);

            Long highWatermark = rs.getObject("HIGHWATER", Long.class);
            Long lastValue = rs.getObject("LAST_VALUE", Long.class);

            if (databaseId == null || name == null) {
                continue;
            }

            ConcreteCollection databaseCluster = databaseClusters.get(databaseId);
            if (databaseCluster == null) {
                continue;
            }

            String metricDefinitionId = databaseCluster.getInstanceID() + ".watermarkdef." + name + ".ver." + version;
            BaseMetricDefinition metricDefinition = new BaseMetricDefinition(impl);
            metricDefinition.setElementName("OracleDatabaseHighWaterMarkDef");
            metricDefinition.setInstanceID(metricDefinitionId);
            metricDefinition.setName(name);
            metricDefinition.setDescription(description);
            metricDefinition.assocAddMetricDefForMEAntecedent(databaseCluster);

            String metricInstanceId = databaseCluster.getInstanceID() + ".watermark." + name + ".ver." + version;
            BaseMetricValue metricInstance = new BaseMetricValue(impl);
            metricInstance.setInstanceID(metricInstanceId);
            metricInstance.setElementName("OracleDatabaseHighWaterMark");
            rs.populateCustomAttributes(metricInstance);

            metricInstance.setMetricDefinitionId(name);
            metricInstance.setDescription(description);

            metricInstance.assocSetMetricInstanceAntecedent(metricDefinition);

        }
    }

    /**
     * Creates a SoftwareFeature on the database collection named by each row's DBID, with an ID of
     * the form '<cluster>.feature.<NAME>.ver.<VERSION>'. Feature names are gathered per DBID into
     * two sorted maps, for rows with and without a matching collection. Both maps are logged
     * together only when some feature lacked a match.
     */
    private static void queryFeatures(OracleCache cache, CachingModelInstanceImpl impl, Map<String, ConcreteCollection> databaseClusters) {
        CachableResult rs = cache.queryIgnoreException("SELECT * FROM DBA_FEATURE_USAGE_STATISTICS");
        Map<String, Set<String>> databaseMissingFeatures = new TreeMap<>();
        Map<String, Set<String>> databaseFoundFeatures = new TreeMap<>();
        while (rs != null && rs.next()) {
            String databaseId = rs.getObject("DBID", String.class);
            String name = rs.getObject("NAME", String.class);
            String version = rs.getObject("VERSION", String.class);
            Long detectedUsages = rs.getObject("DETECTED_USAGES", Long.class);
            Long totalSamples = rs.getObject("TOTAL_SAMPLES", Long.class);
            Boolean currentlyUsed = rs.getObject("CURRENTLY_USED", Boolean.class);
            Long firstUsageDate = rs.getObject("FIRST_USAGE_DATE", Long.class);
            firstUsageDate = rs.getObject("FIRST_USAGE_DATE", Long.class);
            Long auxCount = rs.getObject("AUX_COUNT", Long.class);
            String featureInfo = rs.getObject("FEATURE_INFO", String.class);
            Long lastSampleDate = rs.getObject("LAST_SAMPLE_DATE", Long.class);
            Long lastSamplePeriod = rs.getObject("LAST_SAMPLE_PERIOD", Long.class);
            Long sampleInterval = rs.getObject("SAMPLE_INTERVAL", Long.class);
            String description = rs.getObject("DESCRIPTION", String.class);

            if (databaseId == null || name == null) {
                continue;
            }

            ConcreteCollection databaseCluster = databaseClusters.get(databaseId);
            if (databaseCluster == null) {

                Set<String> features = databaseMissingFeatures.get(databaseId);
                if (features == null) {
                    features = new HashSet<>();
                    databaseMissingFeatures.put(databaseId, features);
                }
                features.add(name);

                continue;
            }
            else {
                String featureInstanceId = databaseCluster.getInstanceID() + ".feature." + name + ".ver." + version;
                SoftwareFeature feature = new SoftwareFeature(impl);
                feature.setInstanceID(featureInstanceId);
                feature.assocAddConcreteDependencyAntecedent(databaseCluster);
                rs.populateCustomAttributes(feature);

                feature.setElementName("OracleDatabaseFeature");
                feature.setName(name);
                feature.setDescription(description);
                feature.setVersion(version);
                feature.setCustomAttribute("currentlyUsed", currentlyUsed);

                Set<String> features = databaseFoundFeatures.get(databaseId);
                if (features == null) {
                    features = new HashSet<>();
                    databaseFoundFeatures.put(databaseId, features);
                }
                features.add(name);
            }
        }

        if (!databaseMissingFeatures.isEmpty()) {
            LoggerFactory.getLogger(ModelElementsFactory.class).warn("Features without matching DB: " + databaseMissingFeatures + ", available Databases: " + databaseClusters.keySet());
            LoggerFactory.getLogger(ModelElementsFactory.class).warn("Features with matching DB: " + databaseFoundFeatures + ", available Databases: " + databaseClusters.keySet());
        }
    }

    private static void queryPatches(OracleCache cache, CachingModelInstanceImpl impl, InstanceLookup instanceContainer) {

        cache.queryIgnoreException("select * from sys.registry$history");

        cache.queryIgnoreException("select * from sys.registry$sqlpatch");
    }

    /**
     * Adds recent alert log lines from X$DBGALERTEXT to a RecordLog per instance. These are ORA-
     * errors from the last 60 days and instance start or shutdown messages from the last 360 days,
     * since subtracting a number from systimestamp counts days. Each query is capped at its 50
     * newest rows, and rows are matched to instances by INST_ID.
     */
    private static void queryAlertLogs(OracleCache cache, CachingModelInstanceImpl impl, InstanceLookup instanceContainer) {

        CachableResult rs = cache.queryIgnoreException(
                "select * from (SELECT INDX, INST_ID, HOST_ID, to_char(ORIGINATING_TIMESTAMP, 'IYYY-MM-DD HH24:MI:SS TZD') as TIMESTAMP, MESSAGE_TEXT FROM X$DBGALERTEXT WHERE originating_timestamp > systimestamp - 60 AND regexp_like(message_text, '(ORA-)') ORDER BY ORIGINATING_TIMESTAMP DESC) WHERE ROWNUM <= 50");
        while (rs != null && rs.next()) {
            String id = rs.getObject("INDX", String.class);
            String instanceNumber = rs.getObject("INST_ID", String.class);
            String hostName = rs.getObject("HOST_ID", String.class);
            Long timestamp = rs.getObject("TIMESTAMP", Long.class);
            String message = rs.getObject("MESSAGE_TEXT", String.class);

            // Rows missing an index, instance, timestamp or text are skipped, as are rows for
            // instances not in the lookup.
            if (id == null || instanceNumber == null || timestamp == null || message == null) {
                continue;
            }

            DatabaseService instance = instanceContainer.getInstanceServiceById(instanceNumber);
            if (instance == null) {
                continue;
            }

            // One RecordLog per instance, '<instance ID>.alertlog', is created on the first
            // matching row and reused by both queries.
            String recordLogId = instance.getInstanceID() + ".alertlog";
            RecordLog recordLog = impl.getElement(RecordLog.class, recordLogId);
            if (recordLog == null) {
                recordLog = new RecordLog(impl);
                recordLog.setInstanceID(recordLogId);
                recordLog.setElementName("OracleAlertLog");
                recordLog.assocSetHostedDependencyAntecedent(instance);
            }

            // Entry IDs combine the timestamp and INDX, so running again over the same window
            // finds the existing entries instead of adding them twice.
            String logEntryId = recordLog.getInstanceID() + ".entry." + timestamp + "." + id;
            LogEntry logEntry = impl.getElement(LogEntry.class, logEntryId);
            if (logEntry == null) {
                logEntry = new LogEntry(impl);
                logEntry.setInstanceID(logEntryId);
                logEntry.setCustomAttribute("timestamp", timestamp);

                logEntry.setElementName("OracleAlertLogEntryORA");
                logEntry.setDescription(message);
                logEntry.setCustomAttribute("hostId", hostName);
                logEntry.setCustomAttribute("instanceId", instanceNumber);
                logEntry.assocSetLogManagesRecordLog(recordLog);
            }
        }


        rs = cache.queryIgnoreException(
                "select * from (SELECT INDX, INST_ID, HOST_ID, to_char(ORIGINATING_TIMESTAMP, 'IYYY-MM-DD HH24:MI:SS TZD') as TIMESTAMP, MESSAGE_TEXT FROM X$DBGALERTEXT WHERE originating_timestamp > systimestamp - 360 AND regexp_like(message_text, '(starting|shutting).*instance', 'i') ORDER BY ORIGINATING_TIMESTAMP DESC) WHERE ROWNUM <= 50");
        while (rs != null && rs.next()) {
            String id = rs.getObject("INDX", String.class);
            String instanceNumber = rs.getObject("INST_ID", String.class);
            String hostName = rs.getObject("HOST_ID", String.class);
            Long timestamp = rs.getObject("TIMESTAMP", Long.class);
            String message = rs.getObject("MESSAGE_TEXT", String.class);

            if (id == null || instanceNumber == null || timestamp == null || message == null) {
                continue;
            }

            DatabaseService instance = instanceContainer.getInstanceServiceById(instanceNumber);
            if (instance == null) {
                continue;
            }

            String recordLogId = instance.getInstanceID() + ".alertlog";
            RecordLog recordLog = impl.getElement(RecordLog.class, recordLogId);
            if (recordLog == null) {
                recordLog = new RecordLog(impl);
                recordLog.setInstanceID(recordLogId);
                recordLog.setElementName("OracleAlertLog");
                recordLog.assocSetHostedDependencyAntecedent(instance);
            }

            // The '.instanceentry.' part keeps these IDs apart from the ORA- entries above, even
            // for the same timestamp and INDX.
            String logEntryId = recordLog.getInstanceID() + ".instanceentry." + timestamp + "." + id;
            LogEntry logEntry = impl.getElement(LogEntry.class, logEntryId);
            if (logEntry == null) {
                logEntry = new LogEntry(impl);
                logEntry.setInstanceID(logEntryId);
                logEntry.setCustomAttribute("timestamp", timestamp);

                // The query's pattern requires 'starting' or 'shutting', which contain 'start' and
                // 'shut'. 'start' is tested first, so a message containing both is tagged as a
                // start.
                if (message.toLowerCase().contains("start")) {
                    logEntry.setElementName("OracleAlertLogEntryORAInstanceStart");
                }
                else if (message.toLowerCase().contains("shut")) {
                    logEntry.setElementName("OracleAlertLogEntryORAInstanceStop");
                }

                logEntry.setDescription(message);
                logEntry.setCustomAttribute("hostId", hostName);
                logEntry.setCustomAttribute("instanceId", instanceNumber);
                logEntry.assocSetLogManagesRecordLog(recordLog);
            }
        }
    }

    /**
     * Derives a file-system root from the file's fileName attribute and finds or creates the
     * FileSystem '<cluster>.fs.<root>'. It links the file to that file system, the file system to
     * the host, and the file system to every database system in the lookup. It returns null when
     * there is no fileName or no root, and callers use that to collect the file for ASM binding.
     */
    private static FileSystem bindToSharedFileSystem(LogicalFile logicalFile, ComputerSystem runningSystem, InstanceLookup instanceContainer, ConcreteCollection databaseCluster, CachingModelInstanceImpl impl) {
        Object s = logicalFile.getCustomAttribute("fileName");
        if (s == null) {
            return null;
        }
        String fileName = (String) s;

        int firstBackSlash = fileName.indexOf('\\');

        String fileSystemName = null;

        // Unix paths take everything up to and including the second slash, so
        // '/u01/app/oradata/users01.dbf' gives '/u01/'. A path such as '/ab' has no second slash
        // and gives no root.
        if (fileName.startsWith("/") && fileName.length() >= 3) {
            // Linux style
            int secondSlash = fileName.indexOf("/", 1);
            if (secondSlash > 0) {
                fileSystemName = fileName.substring(0, secondSlash + 1);
            }
        }
        else if (firstBackSlash > 0) {
            // Windows style
            fileSystemName = fileName.substring(0, firstBackSlash + 1).toUpperCase();
        }

        FileSystem fileStorage = null;
        if (fileSystemName != null) {
            String fsId = databaseCluster.getInstanceID() + ".fs." + fileSystemName;
            fileStorage = impl.getElement(FileSystem.class, fsId);
            if (fileStorage == null) {
                fileStorage = new FileSystem(impl);
                fileStorage.setInstanceID(fsId);
                fileStorage.setRoot(fileSystemName);
            }

            if (!doesAssocExist(logicalFile, fileStorage, null)) {
                logicalFile.assocSetFileStorageGroupComponent(fileStorage);
            }

            if (!doesAssocExist(runningSystem, fileStorage, null)) {
                runningSystem.assocAddHostedFileSystemPartComponent(fileStorage);
            }

            // Here every registered database system is linked to the file system, unlike
            // bindToLocalFileSystem, which links only one instance's system.
            for (DatabaseSystem oracleDatabaseSystem : instanceContainer.getDbInstances()) {
                if (oracleDatabaseSystem != null) {
                    if (!doesAssocExist(oracleDatabaseSystem, fileStorage, null)) {
                        fileStorage.assocSetHostedFileSystemGroupComponent(oracleDatabaseSystem);
                    }
                }
            }
        }

        return fileStorage;
    }

    /**
     * Uses the same root rules as bindToSharedFileSystem, but bases the file system ID on
     * targetInstance's database system, for example '<dbsys>.fs./u01/', so each instance gets its
     * own element for one root. The host is linked only when the instance's host is the same
     * object as runningSystem. targetInstance is dereferenced whenever a root is derived, so it
     * must be non-null then.
     */
    private static FileSystem bindToLocalFileSystem(LogicalFile logicalFile, ComputerSystem runningSystem, InstanceLookup instanceContainer, Instance targetInstance, CachingModelInstanceImpl impl) {
        Object s = logicalFile.getCustomAttribute("fileName");
        if (s == null) {
            return null;
        }
        String fileName = (String) s;

        int firstBackSlash = fileName.indexOf('\\');

        String fileSystemName = null;

        if (fileName.startsWith("/") && fileName.length() >= 3) {
            // Linux style
            int secondSlash = fileName.indexOf("/", 1);
            if (secondSlash > 0) {
                fileSystemName = fileName.substring(0, secondSlash + 1);
            }
        }
        else if (firstBackSlash > 0) {
            // Windows style
            fileSystemName = fileName.substring(0, firstBackSlash + 1).toUpperCase();
        }

        FileSystem fileStorage = null;
        if (fileSystemName != null) {
            String fsId = targetInstance.getDbSystem().getInstanceID() + ".fs." + fileSystemName;
            fileStorage = impl.getElement(FileSystem.class, fsId);
            if (fileStorage == null) {
                fileStorage = new FileSystem(impl);
                fileStorage.setInstanceID(fsId);
                fileStorage.setRoot(fileSystemName);
            }

            if (!doesAssocExist(logicalFile, fileStorage, null)) {
                logicalFile.assocSetFileStorageGroupComponent(fileStorage);
            }

            if (targetInstance.getInstanceHostSystem() == runningSystem && !doesAssocExist(runningSystem, fileStorage, null)) {
                runningSystem.assocAddHostedFileSystemPartComponent(fileStorage);
            }

            DatabaseSystem oracleDatabaseSystem = targetInstance.getDbSystem();
            if (oracleDatabaseSystem != null) {
                if (!doesAssocExist(oracleDatabaseSystem, fileStorage, null)) {
                    fileStorage.assocSetHostedFileSystemGroupComponent(oracleDatabaseSystem);
                }
            }
        }

        return fileStorage;
    }

    /**
     * For each CommonDatabase in the model, counts the OracleTable and OracleIndex elements
     * associated with the accounts linked to an OracleDbSchema, and stores the count as
     * schemaObjects. When deleteEmptySchemas is true, schemas with a count of zero are removed. A
     * CommonDatabase with another element name keeps the count 0, so it is removed too in that
     * mode. The counts rely on createHostingSystem having tied tables and indexes to their owner
     * accounts.
     */
    public static void processSchemas(CachingModelInstanceImpl modelInstance, boolean deleteEmptySchemas) {
        Set<String> deletedSchemas = new TreeSet<>();

        for (CommonDatabase schema : (Set<CommonDatabase>) (Set) modelInstance.getElements(CommonDatabase.class)) {
            int objectCount = 0;
            if (Objects.equals(schema.getElementName(), "OracleDbSchema")) {

                for (AssociationClass ac : (Set<AssociationClass>) (Set) schema.getAssociations()) {
                    if (ac.getOtherEnd(schema) instanceof Account) {
                        Account user = (Account) ac.getOtherEnd(schema);
                        for (AssociationClass ac2 : (Set<AssociationClass>) (Set) user.getAssociations()) {
                            ManagedElement schemaObject = ac2.getOtherEnd(user);
                            // Segments and tablespaces associated with the same user are not
                            // counted; only these two element names are.
                            if (Objects.equals(schemaObject.getElementName(), "OracleIndex")) {
                                ++objectCount;
                            }
                            else if (Objects.equals(schemaObject.getElementName(), "OracleTable")) {
                                ++objectCount;
                            }
                        }
                    }
                }
            }

            schema.setCustomAttribute("schemaObjects", objectCount);
            if (deleteEmptySchemas && objectCount <= 0) {
                if (schema.getName() != null) {
                    deletedSchemas.add(schema.getName());
                }
                modelInstance.removeElement(schema);
            }
        }

        // The names come from a TreeSet, so the log lists them sorted. Fifty or more removed
        // schemas are logged as a count only.
        if (!deletedSchemas.isEmpty()) {
            // Debugging
            if (deletedSchemas.size() < 50) {
                LoggerFactory.getLogger(ModelElementsFactory.class).debug("Removed empty schemas: " + deletedSchemas);
            }
            else {
                LoggerFactory.getLogger(ModelElementsFactory.class).debug("Removed " + deletedSchemas.size() + " empty schemas");
            }
        }
    }
}
