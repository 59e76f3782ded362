/*
 * Reads a set of database views about managed computers, filters the machines by operating-system
 * class and cache settings, and turns each remaining machine into a ComputerSystem element in the
 * model. process drives the work. It first maps resource ids to operating-system captions, then
 * uses that map in processSystems to decide which system rows to keep. It then runs one pass per
 * secondary view, and each pass keeps only rows whose resource id is already among the kept
 * systems. bindSystems joins all the per-view maps by resource id, derives an instance id, creates
 * elements not yet in the model and registers them with the shared SccmProcessor. getQueries
 * describes the same views as Query objects.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowAdvancedClientSSLConfiguration;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowBaseboard;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowClientActivity;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowComputerSystem;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowComputerSystemProduct;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowOperatingSystem;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowPCBIOS;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowSystem;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowTrustedPlatformModel;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowWorkstationStatus;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ClassifyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance is bound to one database name. Its maps fill up during process and are not cleared
 * there, so a second call to process adds to, and overwrites entries from, the first run.
 */
public class QuerySetComputerSystems extends QuerySet
{
    /**
     * Gets the full exception with stack trace when process fails; the ProbeLogger passed to
     * process only gets a one-line message.
     */
    private static volatile Logger log = LoggerFactory.getLogger(QuerySetComputerSystems.class);

    private final String databaseName;
    /**
     * Treated as minutes: bindSystems multiplies it by 60000L and subtracts the product from the
     * last-active and last-logon times, so an offset of 60 shifts each value back by 3,600,000 ms.
     */
    private final long sccmTimeOffset;
    private final SccmProcessor sccmProcessor;

    /**
     * Resource id (decimal string of the ResourceID column) to the Caption0 value of the
     * operating-system view; processSystems prefers it over the OS reported on the system row
     * itself.
     */
    private Map<String, String> osNames;
    /**
     * Per OS caption, how many kept systems had an OS that is neither a server nor a client OS;
     * process logs one line per entry at the end.
     */
    private HashMap<String, AtomicInteger> unclassifiedOSCount;
    /**
     * The master set of kept machines by resource id. Every other map below only receives ids
     * already present here, so processSystems must run before any of the other process methods.
     */
    private HashMap<String, SCCMSqlRowSystem> systems;
    /**
     * Secondary rows keyed by resource id, one row per id. Because HashMap.put replaces, a later
     * row with the same id overwrites an earlier one.
     */
    private HashMap<String, SCCMSqlRowPCBIOS> pcBIOS;
    private HashMap<String, SCCMSqlRowClientActivity> clientSummary;
    private HashMap<String, SCCMSqlRowComputerSystem> computerSystems;
    private HashMap<String, SCCMSqlRowComputerSystemProduct> computerSystemProducts;
    private HashMap<String, SCCMSqlRowBaseboard> computerSystemBaseboards;
    private HashMap<String, SCCMSqlRowOperatingSystem> computerSystemOperatingSystems;
    private HashMap<String, SCCMSqlRowTrustedPlatformModel> computerSystemTrustedPlatformModels;
    private HashMap<String, SCCMSqlRowWorkstationStatus> computerSystemWorkstationStatuses;
    private HashMap<String, SCCMSqlRowAdvancedClientSSLConfiguration> computerSystemAdvancedClientSSLConfigurations;

    /**
     * Each view has three strings: a cache key (database name plus a suffix), a bracketed table
     * label, and a SELECT * statement. process passes the key and statement to the cache, and
     * getQueries passes all three to Query.
     */
    private final String SCCMv_R_System;
    private final String tablev_R_System;
    private final String queryv_R_System;

    private final String SCCMv_GS_PC_BIOS;
    private final String tablev_GS_PC_BIOS;
    private final String queryv_GS_PC_BIOS;

    private final String SCCMv_CH_ClientSummary;
    private final String tablev_CH_ClientSummary;
    private final String queryv_CH_ClientSummary;

    private final String SCCMv_GS_COMPUTER_SYSTEM;
    private final String tablev_GS_COMPUTER_SYSTEM;
    private final String queryv_GS_COMPUTER_SYSTEM;

    private final String SCCMv_GS_COMPUTER_SYSTEM_PRODUCT;
    private final String tablev_GS_COMPUTER_SYSTEM_PRODUCT;
    private final String queryv_GS_COMPUTER_SYSTEM_PRODUCT;

    private final String SCCMv_GS_OPERATING_SYSTEM;
    private final String tablev_GS_OPERATING_SYSTEM;
    private final String queryv_GS_OPERATING_SYSTEM;

    private final String SCCMv_GS_BASEBOARD;
    private final String tablev_GS_BASEBOARD;
    private final String queryv_GS_BASEBOARD;

    private final String SCCMv_GS_TPM;
    private final String tablev_GS_TPM;
    private final String queryv_GS_TPM;

    private final String SCCMv_GS_WORKSTATION_STATUS;
    private final String tablev_GS_WORKSTATION_STATUS;
    private final String queryv_GS_WORKSTATION_STATUS;

    private final String SCCMv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS;
    private final String tablev_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS;
    private final String queryv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS;

    /**
     * Tags that mark which view a row came from; each view uses the same tag when its rows are
     * reported in a process method and when they are applied to the element in bindSystems.
     */
    private final String systemPrefix = "[v_R_System]";
    private final String biosPrefix = "[v_GS_PC_BIOS]";
    private final String csPrefix = "[v_GS_COMPUTER_SYSTEM]";
    private final String csProductPrefix = "[v_GS_COMPUTER_SYSTEM_PRODUCT]";
    private final String csBaseboardPrefix = "[v_GS_BASEBOARD]";
    private final String csOperatingSystemPrefix = "[v_GS_OPERATING_SYSTEM]";
    private final String csTrustedPlatformModelPrefix = "[v_GS_TPM]";
    private final String csWorkstationStatusPrefix = "[v_GS_WORKSTATION_STATUS]";
    private final String csAdvancedClientSSLConfigurationPrefix = "[v_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS]";

    /**
     * Only stores the arguments, creates empty maps and builds the view strings; nothing is read
     * from the database here. For a database name "CM" the system view gets the key
     * "CM.SCCMv_R_System", the label "[CM][dbo].[v_R_System]" and the query "SELECT * FROM
     * [CM].[dbo].[v_R_System]".
     */
    public QuerySetComputerSystems(SccmProcessor sccmProcessor, String databaseName, long sccmTimeOffset)
    {
        this.sccmProcessor = sccmProcessor;
        this.databaseName = databaseName;
        this.sccmTimeOffset = sccmTimeOffset;
        this.osNames = new HashMap<String, String>();
        this.unclassifiedOSCount = new HashMap<String, AtomicInteger>();
        this.systems = new HashMap<String, SCCMSqlRowSystem>();
        this.pcBIOS = new HashMap<String, SCCMSqlRowPCBIOS>();
        this.clientSummary = new HashMap<String, SCCMSqlRowClientActivity>();
        this.computerSystems = new HashMap<String, SCCMSqlRowComputerSystem>();
        this.computerSystemProducts = new HashMap<String, SCCMSqlRowComputerSystemProduct>();
        this.computerSystemBaseboards = new HashMap<String, SCCMSqlRowBaseboard>();
        this.computerSystemOperatingSystems = new HashMap<String, SCCMSqlRowOperatingSystem>();
        this.computerSystemTrustedPlatformModels = new HashMap<String, SCCMSqlRowTrustedPlatformModel>();
        this.computerSystemWorkstationStatuses = new HashMap<String, SCCMSqlRowWorkstationStatus>();
        this.computerSystemAdvancedClientSSLConfigurations = new HashMap<String, SCCMSqlRowAdvancedClientSSLConfiguration>();

        this.SCCMv_R_System = new StringBuilder().append(this.databaseName).append(".SCCMv_R_System").toString();
        this.tablev_R_System = new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_R_System]")
                .toString();
        this.queryv_R_System = new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_R_System]")
                .toString();

        this.SCCMv_GS_PC_BIOS = new StringBuilder().append(this.databaseName).append(".SCCMv_GS_PC_BIOS").toString();
        this.tablev_GS_PC_BIOS = new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_PC_BIOS]")
                .toString();
        this.queryv_GS_PC_BIOS = new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_PC_BIOS]")
                .toString();

        this.SCCMv_CH_ClientSummary = new StringBuilder().append(this.databaseName).append(".SCCMv_CH_ClientSummary").toString();
        this.tablev_CH_ClientSummary = new StringBuilder().append("[").append(this.databaseName)
                .append("][dbo].[v_CH_ClientSummary]").toString();
        this.queryv_CH_ClientSummary = new StringBuilder().append("SELECT * FROM [").append(this.databaseName)
                .append("].[dbo].[v_CH_ClientSummary]").toString();

        this.SCCMv_GS_COMPUTER_SYSTEM = new StringBuilder().append(this.databaseName).append(".SCCMv_GS_COMPUTER_SYSTEM").toString();
        this.tablev_GS_COMPUTER_SYSTEM = new StringBuilder().append("[").append(this.databaseName)
                .append("][dbo].[v_GS_COMPUTER_SYSTEM]").toString();
        this.queryv_GS_COMPUTER_SYSTEM = new StringBuilder().append("SELECT * FROM [").append(this.databaseName)
                .append("].[dbo].[v_GS_COMPUTER_SYSTEM]").toString();

        this.SCCMv_GS_COMPUTER_SYSTEM_PRODUCT =
                new StringBuilder().append(this.databaseName).append(".SCCMv_GS_COMPUTER_SYSTEM_PRODUCT").toString();
        this.tablev_GS_COMPUTER_SYSTEM_PRODUCT =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_COMPUTER_SYSTEM_PRODUCT]")
                        .toString();
        this.queryv_GS_COMPUTER_SYSTEM_PRODUCT =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_COMPUTER_SYSTEM_PRODUCT]")
                        .toString();

        // From this view on, the cache key is the database name followed by the bare view name,
        // e.g. "CM.v_GS_OPERATING_SYSTEM". process and getQueries read the same fields, so both
        // always use identical keys.
        this.SCCMv_GS_OPERATING_SYSTEM =
                new StringBuilder().append(this.databaseName).append(".v_GS_OPERATING_SYSTEM").toString();
        this.tablev_GS_OPERATING_SYSTEM =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_OPERATING_SYSTEM]")
                        .toString();
        this.queryv_GS_OPERATING_SYSTEM =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_OPERATING_SYSTEM]")
                        .toString();

        this.SCCMv_GS_BASEBOARD =
                new StringBuilder().append(this.databaseName).append(".v_GS_BASEBOARD").toString();
        this.tablev_GS_BASEBOARD =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_BASEBOARD]")
                        .toString();
        this.queryv_GS_BASEBOARD =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_BASEBOARD]")
                        .toString();

        this.SCCMv_GS_TPM =
                new StringBuilder().append(this.databaseName).append(".v_GS_TPM").toString();
        this.tablev_GS_TPM =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_TPM]")
                        .toString();
        this.queryv_GS_TPM =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_TPM]")
                        .toString();

        this.SCCMv_GS_WORKSTATION_STATUS =
                new StringBuilder().append(this.databaseName).append(".v_GS_WORKSTATION_STATUS").toString();
        this.tablev_GS_WORKSTATION_STATUS =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_WORKSTATION_STATUS]")
                        .toString();
        this.queryv_GS_WORKSTATION_STATUS =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName).append("].[dbo].[v_GS_WORKSTATION_STATUS]")
                        .toString();

        this.SCCMv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS =
                new StringBuilder().append(this.databaseName).append(".v_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS").toString();
        this.tablev_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS =
                new StringBuilder().append("[").append(this.databaseName).append("][dbo].[v_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS]")
                        .toString();
        this.queryv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS =
                new StringBuilder().append("SELECT * FROM [").append(this.databaseName)
                        .append("].[dbo].[v_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS]")
                        .toString();
    }

    /**
     * Fills osNames from the operating-system view before any system is filtered. A null table
     * adds nothing, rows lacking either column are skipped, and a repeated resource id keeps the
     * caption of its last row. The casts expect ResourceID to hold an Integer and Caption0 a
     * String; any other type throws, and process's catch ends the whole run.
     */
    private void getOSNameForResourceId(ResultTable operatingSystems)
    {
        if(operatingSystems != null)
        {
            for(ResultTableRow row : operatingSystems.getRows())
            {
                // The integer id is turned into its string form so it can be looked up with the
                // string resource ids used as keys by every other map.
                Integer resourceId = (Integer) row.getObject("ResourceID");
                String idString = resourceId != null ? resourceId.toString() : null;
                String name = (String) row.getObject("Caption0");

                if(idString != null && name != null)
                {
                    this.osNames.put(idString, name);
                }
            }
        }
    }

    /**
     * Decides which system rows become candidates for binding. A row is kept if its OS is a server
     * OS and servers are not ignored, or a client OS and clients are not ignored. Failing that, it
     * is kept if it has no OS or an empty OS and such machines are not ignored, or if its OS is
     * non-empty and neither server nor client. For example, with ignoreServers set, a server OS
     * fails the first test and also the last one, which requires "not server", so the row is
     * dropped.
     */
    private void processSystems(ResultTable systems, CachingModelInstanceImpl model, SccmCache cache)
    {
        if(systems != null)
        {
            for(ResultTableRow row : systems.getRows())
            {
                SCCMSqlRowSystem system = new SCCMSqlRowSystem(row);
                String resourceID = system.getResourceID();

                // Rows with a null or blank id are skipped, so no map ever holds a blank key and
                // bindSystems never has to handle one.
                if(resourceID == null || resourceID.trim().equals(""))
                {
                    continue;
                }

                // The caption from the operating-system view takes precedence. The system row's
                // own OS value is only a fallback when that view had no row for this id.
                String resourceOS = this.osNames.get(resourceID);
                if(resourceOS == null)
                {
                    resourceOS = system.getOS();
                }

                if((resourceOS != null && !cache.getIgnoreServers() && ClassifyUtil.isServerOS(resourceOS))
                        || (!cache.getIgnoreClients() && ClassifyUtil.isClientOS(resourceOS)))
                {
                    this.systems.put(resourceID, system);
                    this.reportAvailableProbeAttributes(systems, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.systemPrefix);
                }
                else if((!cache.getIgnoreComputersWithoutOS() && resourceOS == null)
                        || (!cache.getIgnoreComputersWithoutOS() && resourceOS != null && resourceOS.isEmpty())
                        || (resourceOS != null && !resourceOS.isEmpty()
                                && !ClassifyUtil.isServerOS(resourceOS) && !ClassifyUtil.isClientOS(resourceOS)))
                {
                    // Machines kept by this branch are bound like any other machine; the only
                    // difference is that their OS is counted below for the summary log.
                    this.systems.put(resourceID, system);
                    this.reportAvailableProbeAttributes(systems, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.systemPrefix);

                    // A null OS is not counted. An empty OS, kept when machines without an OS are
                    // not ignored, is counted under the empty caption.
                    if(resourceOS != null)
                    {
                        if(this.unclassifiedOSCount.containsKey(resourceOS))
                        {
                            this.unclassifiedOSCount.get(resourceOS).incrementAndGet();
                        }
                        else
                        {
                            this.unclassifiedOSCount.put(resourceOS, new AtomicInteger(1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the BIOS row of each kept machine and reports its columns as available attributes.
     * bindSystems later uses the serial number from this row as its first choice for the instance
     * id.
     */
    private void processPCBIOS(ResultTable pcBios, CachingModelInstanceImpl model)
    {
        if(pcBios != null)
        {
            for(ResultTableRow row : pcBios.getRows())
            {
                SCCMSqlRowPCBIOS bios = new SCCMSqlRowPCBIOS(row);
                String resourceID = bios.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.pcBIOS.put(resourceID, bios);
                    this.reportAvailableProbeAttributes(pcBios, row, ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor,
                            this.biosPrefix);
                }
            }
        }
    }

    /**
     * Keeps the activity row of each kept machine. Unlike the other passes it reports no probe
     * attributes; bindSystems only reads its activity string and last-active time.
     */
    private void processClientSummary(ResultTable clientSummary, CachingModelInstanceImpl model)
    {
        if(clientSummary != null)
        {
            for(ResultTableRow row : clientSummary.getRows())
            {
                SCCMSqlRowClientActivity clientActivity = new SCCMSqlRowClientActivity(row);
                String resourceID = clientActivity.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.clientSummary.put(resourceID, clientActivity);
                }
            }
        }
    }

    /**
     * Keeps the computer-system row of each kept machine. bindSystems takes the domain,
     * manufacturer, model, system type and roles from it, and its domain takes precedence over the
     * one on the system row.
     */
    private void processComputerSystems(ResultTable computerSystems, CachingModelInstanceImpl model)
    {
        if(computerSystems != null)
        {
            for(ResultTableRow row : computerSystems.getRows())
            {
                SCCMSqlRowComputerSystem computerSystem = new SCCMSqlRowComputerSystem(row);
                String resourceID = computerSystem.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystems.put(resourceID, computerSystem);
                    this.reportAvailableProbeAttributes(computerSystems, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.csPrefix);
                }
            }
        }
    }

    /**
     * Keeps the product row of each kept machine. Its columns reach the element only through the
     * probe attributes applied in bindSystems.
     */
    private void processComputerSystemProducts(ResultTable computerSystemProducts, CachingModelInstanceImpl model)
    {
        if(computerSystemProducts != null)
        {
            for(ResultTableRow row : computerSystemProducts.getRows())
            {
                SCCMSqlRowComputerSystemProduct computerSystemProduct = new SCCMSqlRowComputerSystemProduct(row);
                String resourceID = computerSystemProduct.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemProducts.put(resourceID, computerSystemProduct);
                    this.reportAvailableProbeAttributes(computerSystemProducts, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.csProductPrefix);
                }
            }
        }
    }

    /**
     * Keeps the baseboard row of each kept machine. It is used only for probe attributes in
     * bindSystems.
     */
    private void processComputerSystemBaseboard(ResultTable computerSystemBaseboards, CachingModelInstanceImpl model)
    {
        if(computerSystemBaseboards != null)
        {
            for(ResultTableRow row : computerSystemBaseboards.getRows())
            {
                SCCMSqlRowBaseboard computerSystemBaseboard = new SCCMSqlRowBaseboard(row);
                String resourceID = computerSystemBaseboard.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemBaseboards.put(resourceID, computerSystemBaseboard);
                    this.reportAvailableProbeAttributes(computerSystemBaseboards, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.csBaseboardPrefix);
                }
            }
        }
    }

    /**
     * Runs over the same operating-system table that getOSNameForResourceId read, but after
     * processSystems, because it keeps only rows for machines that passed the OS filter.
     */
    private void processOperatingSystems(ResultTable operatingSystems, CachingModelInstanceImpl model)
    {
        if(operatingSystems != null)
        {
            for(ResultTableRow row : operatingSystems.getRows())
            {
                SCCMSqlRowOperatingSystem operatingSystem = new SCCMSqlRowOperatingSystem(row);
                String resourceID = operatingSystem.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemOperatingSystems.put(resourceID, operatingSystem);
                    this.reportAvailableProbeAttributes(operatingSystems, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.csOperatingSystemPrefix);
                }
            }
        }
    }

    /**
     * Keeps the TPM row of each kept machine. It is used only for probe attributes in bindSystems.
     */
    private void processTrustedPlatformModel(ResultTable trustedPlatformModels, CachingModelInstanceImpl model)
    {
        if(trustedPlatformModels != null)
        {
            for(ResultTableRow row : trustedPlatformModels.getRows())
            {
                SCCMSqlRowTrustedPlatformModel trustedPlatformModel = new SCCMSqlRowTrustedPlatformModel(row);
                String resourceID = trustedPlatformModel.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemTrustedPlatformModels.put(resourceID, trustedPlatformModel);
                    this.reportAvailableProbeAttributes(trustedPlatformModels, row, ProbeAttributeTarget.COMPUTER_SYSTEM,
                            this.sccmProcessor, this.csTrustedPlatformModelPrefix);
                }
            }
        }
    }

    /**
     * Keeps the workstation-status row of each kept machine. It is used only for probe attributes
     * in bindSystems.
     */
    private void processWorkstationStatus(ResultTable workstationStatuses, CachingModelInstanceImpl model)
    {
        if(workstationStatuses != null)
        {
            for(ResultTableRow row : workstationStatuses.getRows())
            {
                SCCMSqlRowWorkstationStatus workstationStatus = new SCCMSqlRowWorkstationStatus(row);
                String resourceID = workstationStatus.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemWorkstationStatuses.put(resourceID, workstationStatus);
                    this.reportAvailableProbeAttributes(workstationStatuses, row,
                            ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor, this.csWorkstationStatusPrefix);
                }
            }
        }
    }

    /**
     * Keeps the client SSL configuration row of each kept machine. It is used only for probe
     * attributes in bindSystems.
     */
    private void processAdvancedClientSSLConfiguration(ResultTable advancedClientSSLConfigurations,
            CachingModelInstanceImpl model)
    {
        if(advancedClientSSLConfigurations != null)
        {
            for(ResultTableRow row : advancedClientSSLConfigurations.getRows())
            {
                SCCMSqlRowAdvancedClientSSLConfiguration advancedClientSSLConfiguration = new SCCMSqlRowAdvancedClientSSLConfiguration(
                        row);
                String resourceID = advancedClientSSLConfiguration.getResourceID();
                if(resourceID != null && this.systems.containsKey(resourceID))
                {
                    this.computerSystemAdvancedClientSSLConfigurations.put(resourceID, advancedClientSSLConfiguration);
                    this.reportAvailableProbeAttributes(advancedClientSSLConfigurations, row,
                            ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor,
                            this.csAdvancedClientSSLConfigurationPrefix);
                }
            }
        }
    }

    /**
     * Joins every map by resource id and builds one ComputerSystem per machine. The machine may
     * first be skipped by the client and decommissioned settings. The instance id then comes from
     * the first usable source: the BIOS serial, else distinguished name plus SID, else name plus
     * domain; a machine with none of these is logged and skipped. If the model already holds an
     * element with that instance id, nothing is set on it and it is not registered with the
     * processor again.
     */
    @SuppressWarnings("unused")
    private void bindSystems(CachingModelInstanceImpl model, ProbeLogger logger, SccmCache cache)
    {
        Set<String> systemKeys = this.systems.keySet();
        for(String resourceID : systemKeys)
        {
            // Each lookup returns null when its view had no row for this machine; every use of
            // these rows below checks for that.
            SCCMSqlRowSystem system = this.systems.get(resourceID);
            SCCMSqlRowPCBIOS bios = this.pcBIOS.get(resourceID);
            SCCMSqlRowClientActivity clientActivity = this.clientSummary.get(resourceID);
            SCCMSqlRowComputerSystem computerSystem = this.computerSystems.get(resourceID);
            SCCMSqlRowComputerSystemProduct computerSystemProduct = this.computerSystemProducts.get(resourceID);
            SCCMSqlRowBaseboard computerSystemBaseboard = this.computerSystemBaseboards.get(resourceID);
            SCCMSqlRowOperatingSystem computerSystemOperatingSystem = this.computerSystemOperatingSystems.get(resourceID);
            SCCMSqlRowTrustedPlatformModel computerSystemTrustedPlatformModel =
                    this.computerSystemTrustedPlatformModels.get(resourceID);
            SCCMSqlRowWorkstationStatus computerSystemWorkstationStatus = this.computerSystemWorkstationStatuses.get(resourceID);
            SCCMSqlRowAdvancedClientSSLConfiguration computerSystemAdvancedClientSSLConfiguration =
                    this.computerSystemAdvancedClientSSLConfigurations.get(resourceID);

            // A null client flag counts as "no client", so such machines are skipped when
            // computers without a client are ignored.
            if(cache.getIgnoreComputersWithoutClient()
                    && (system.getHasClient() == null || !system.getHasClient()))
            {
                continue;
            }

            if(cache.getIgnoreDecommissionedComputers()
                    && system.getDecommissioned())
            {
                continue;
            }

            if(system != null)
            {
                String biosSerialNumber = null;
                String distinguishedNameAndSID = null;
                String nameAndDomain = null;
                String instanceID = null;
                // The BIOS serial wins when it is non-blank and not "INVALID" after trimming; the
                // untrimmed value forms the id, e.g. "ABC123" gives "ABC123.SCCMComputer".
                if(bios != null && (biosSerialNumber = bios.getBIOSSerialNumber()) != null
                        && !biosSerialNumber.trim().equals("") && !biosSerialNumber.trim().equals("INVALID"))
                {
                    instanceID = new StringBuilder().append(biosSerialNumber).append(".SCCMComputer").toString();
                }
                else if((distinguishedNameAndSID = system.getDistinguishedName()) != null
                        && !distinguishedNameAndSID.trim().equals("")
                        && system.getSID() != null && !system.getSID().trim().equals(""))
                {
                    // Distinguished name and SID are joined without a separator, e.g. "CN=PC1" and
                    // "S-1-5-21-9" give "CN=PC1S-1-5-21-9.SCCMComputer".
                    instanceID = new StringBuilder().append(distinguishedNameAndSID).append(system.getSID())
                            .append(".SCCMComputer").toString();
                }
                else if((nameAndDomain = system.getName()) != null && !nameAndDomain.trim().equals("")
                        && system.getDomain() != null && !system.getDomain().trim().equals(""))
                {
                    // Last resort: name and domain run together, e.g. "PC1" and "CORP" give
                    // "PC1CORP.SCCMComputer".
                    instanceID = new StringBuilder().append(nameAndDomain).append(system.getDomain()).append(".SCCMComputer")
                            .toString();
                }
                else
                {
                    // With no usable id source the machine cannot be matched across runs or views,
                    // so it is logged with its id and name and left out of the model.
                    logger.info(
                            new StringBuilder().append("Skipped the system with resource id: ").append(resourceID)
                            .append(" and machine name: ").append(system.getName())
                            .append(" since no valid data for instanceID were found").toString());
                    continue;
                }

                // Reusing an existing element means the first machine to produce a given instance
                // id keeps all its attributes; a later machine with the same BIOS serial adds
                // nothing.
                ComputerSystem discoveredComputerSystem = model.getElement(ComputerSystem.class, instanceID);
                if(discoveredComputerSystem == null)
                {
                    discoveredComputerSystem = new ComputerSystem(model);
                    // The element name is always the fixed "GenericSystem"; the machine's own name
                    // goes into Name.
                    discoveredComputerSystem.setElementName("GenericSystem");
                    String elementName = system.getName();
                    discoveredComputerSystem.setName(elementName);
                    discoveredComputerSystem.setInstanceID(instanceID);

                    String domain = null;

                    // The serial is stored whenever it is non-blank, so an "INVALID" serial still
                    // appears here as an attribute even though it was not used for the instance
                    // id.
                    if(bios != null && bios.getBIOSSerialNumber() != null && !bios.getBIOSSerialNumber().trim().equals(""))
                    {
                        discoveredComputerSystem.setCustomAttribute("biosSerialNumber", bios.getBIOSSerialNumber());
                    }

                    // When the computer-system row exists, its domain is used even if it is null
                    // or blank, and in that case the system row's domain is applied below only if
                    // this one was null.
                    if(computerSystem != null)
                    {
                        domain = computerSystem.getDomain();
                        discoveredComputerSystem.setCustomAttribute("domain", domain);
                        discoveredComputerSystem.setCustomAttribute("manufacturer", computerSystem.getManufacturer());
                        discoveredComputerSystem.setCustomAttribute("systemmodel", computerSystem.getSystemModel());
                        discoveredComputerSystem.setCustomAttribute("systemType", computerSystem.getSystemType());
                        discoveredComputerSystem.setCustomAttribute("roles", computerSystem.getRoles());

                        // Roles come as a comma separated list
                        if(computerSystem.getRoles() != null)
                        {
                            // Splits on commas and trims each part into a set, so "A, B ,A"
                            // becomes {A, B}: whitespace goes and duplicates collapse.
                            String [] roleStrings = computerSystem.getRoles().split(","); //$NON-NLS-1$
                            Set<String> roles = new HashSet<String>();
                            for(String role : roleStrings)
                            {
                                roles.add(role.trim());
                            }
                            discoveredComputerSystem.setRoles(roles);
                        }
                    }

                    // Falls back to the system row's domain only when the computer-system view
                    // gave none; a blank but non-null domain from that view blocks the fallback.
                    if(domain == null && (system.getDomain() != null))
                    {
                        domain = system.getDomain();
                        discoveredComputerSystem.setCustomAttribute("domain", system.getDomain());
                    }

                    if(clientActivity != null)
                    {
                        discoveredComputerSystem.setCustomAttribute("sccmclientactivity",
                                clientActivity.getClientActivityAsString());
                        Long lastActiveTime = null;

                        if(clientActivity.getLastActiveTime() != null)
                        {
                            // Shifts the stored time by the configured offset, e.g. 1,000,000,000
                            // ms with an offset of 120 minutes gives 1,000,000,000 − 7,200,000 =
                            // 992,800,000.
                            discoveredComputerSystem.setCustomAttribute("sccmlastactivetime",
                                    (clientActivity.getLastActiveTime().getTime() - (this.sccmTimeOffset * 60000L)));
                        }
                    }

                    // Stays null when the row has no timestamp, and the attribute is then still
                    // set, to null.
                    Long lastLogonTimestamp = null;
                    if(system.getLastLogonTimestamp() != null)
                    {
                        lastLogonTimestamp = system.getLastLogonTimestamp().getTime()
                                - (this.sccmTimeOffset * 60000L);
                    }

                    // Builds a host name from the machine name and domain, e.g. "PC1" and "corp"
                    // give "PC1.corp"; a null or blank domain gives null. The same value goes into
                    // both DNS host name attributes.
                    String distinguishedName = domain != null ? (!domain.trim().equals("") ? elementName + "." + domain : null)
                            : null;

                    String lastLogonUser = system.getLastLogonUser();
                    String lastLogonDomain = system.getLastLogonDomain();

                    // Prefixing the resource id with the database name, e.g. "CM.1001", keeps ids
                    // from different databases apart; the processor registration below uses the
                    // same form.
                    discoveredComputerSystem.setCustomAttribute("sccmresourceID",
                            new StringBuilder().append(this.databaseName).append(".").append(resourceID).toString());

                    discoveredComputerSystem.setCustomAttribute("sccmlastlogontimestamp", lastLogonTimestamp);
                    discoveredComputerSystem.setCustomAttribute("sccmlastlogonuser", lastLogonUser);
                    discoveredComputerSystem.setCustomAttribute("sccmlastlogondomain", lastLogonDomain);
                    discoveredComputerSystem.setCustomAttribute("sccmdistinguishedname", system.getDistinguishedName());
                    discoveredComputerSystem.setCustomAttribute("sccmsid", system.getSID());
                    discoveredComputerSystem.setCustomAttribute("sccmdnshostname", distinguishedName);
                    discoveredComputerSystem.setCustomAttribute("dnshostname", distinguishedName);

                    // Registers the new element under the database-qualified resource id.
                    this.sccmProcessor.addComputerSystem(
                            new StringBuilder().append(this.databaseName).append(".").append(resourceID).toString(),
                            discoveredComputerSystem);
                    if(lastLogonDomain != null && lastLogonUser != null)
                    {
                        this.sccmProcessor.addComputerSystemsByLastLogonUser(
                                new StringBuilder().append(this.databaseName).append(".").append(lastLogonDomain.toLowerCase())
                                .append("\\").append(lastLogonUser.toLowerCase()).toString(),
                                discoveredComputerSystem);
                    }

                    // Copies reported probe attributes from each stored row onto the element, each
                    // with its own view's tag. The system row is always applied; the other views
                    // only when this machine had a row in them.
                    SccmProcessor.applyProbeAttributes(system.getRow(), discoveredComputerSystem,
                            this.getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.systemPrefix);
                    if(bios != null)
                    {
                        SccmProcessor.applyProbeAttributes(bios.getRow(), discoveredComputerSystem,
                                this.getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.biosPrefix);
                    }
                    if(computerSystem != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystem.getRow(), discoveredComputerSystem,
                                this.getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csPrefix);
                    }
                    if(computerSystemProduct != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemProduct.getRow(), discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csProductPrefix);
                    }
                    if(computerSystemBaseboard != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemBaseboard.getRow(), discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csBaseboardPrefix);
                    }
                    if(computerSystemOperatingSystem != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemOperatingSystem.getRow(), discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csOperatingSystemPrefix);
                    }
                    if(computerSystemTrustedPlatformModel != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemTrustedPlatformModel.getRow(), discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csTrustedPlatformModelPrefix);
                    }
                    if(computerSystemWorkstationStatus != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemWorkstationStatus.getRow(), discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csWorkstationStatusPrefix);
                    }
                    if(computerSystemAdvancedClientSSLConfiguration != null)
                    {
                        SccmProcessor.applyProbeAttributes(computerSystemAdvancedClientSSLConfiguration.getRow(),
                                discoveredComputerSystem, this
                                .getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, this.sccmProcessor), this.csAdvancedClientSSLConfigurationPrefix);
                    }
                }
            }
        }
    }

    /**
     * Order matters. The operating-system table is read first through getTableFromCache and kept
     * in a local, because osNames must exist before processSystems and its rows are processed
     * again after the systems filter. Every later view is fetched once through
     * getTableFromCacheAndDrop and processed straight away, and bindSystems runs only after all
     * maps are filled. Any exception ends the run in the catch: bindSystems is then not reached
     * and the maps keep whatever was filled so far.
     */
    @Override
    public void process(CachingModelInstanceImpl model, SccmCache cache, ProbeLogger logger)
    {
        try
        {
            logger.info("Beginning to parse Computer Systems"); //$NON-NLS-1$

            // Must come before processSystems, which looks up captions in osNames.
            ResultTable operatingSystems = cache.getTableFromCache(this.SCCMv_GS_OPERATING_SYSTEM, this.queryv_GS_OPERATING_SYSTEM);
            this.getOSNameForResourceId(operatingSystems);

            ResultTable systems = cache.getTableFromCache(this.SCCMv_R_System, this.queryv_R_System);
            this.processSystems(systems, model, cache);

            systems.logMissingColumns();

            // Needs the systems map built above, so it runs after processSystems even though the
            // table was read first.
            this.processOperatingSystems(operatingSystems, model);
            // Drops the local reference once both passes over the table are done.
            operatingSystems = null;

            ResultTable pcBIOS = cache.getTableFromCacheAndDrop(this.SCCMv_GS_PC_BIOS, this.queryv_GS_PC_BIOS);
            this.processPCBIOS(pcBIOS, model);

            ResultTable clientSummary =
                    cache.getTableFromCacheAndDrop(this.SCCMv_CH_ClientSummary, this.queryv_CH_ClientSummary);
            this.processClientSummary(clientSummary, model);

            ResultTable computerSystems =
                    cache.getTableFromCacheAndDrop(this.SCCMv_GS_COMPUTER_SYSTEM, this.queryv_GS_COMPUTER_SYSTEM);
            this.processComputerSystems(computerSystems, model);

            ResultTable computerSystemProducts =
                    cache.getTableFromCacheAndDrop(this.SCCMv_GS_COMPUTER_SYSTEM_PRODUCT, this.queryv_GS_COMPUTER_SYSTEM_PRODUCT);
            this.processComputerSystemProducts(computerSystemProducts, model);

            ResultTable computerSystemBaseboards =
                    cache.getTableFromCacheAndDrop(this.SCCMv_GS_BASEBOARD, this.queryv_GS_BASEBOARD);
            this.processComputerSystemBaseboard(computerSystemBaseboards, model);

            ResultTable trustedPlatformModels =
                    cache.getTableFromCacheAndDrop(this.SCCMv_GS_TPM, this.queryv_GS_TPM);
            this.processTrustedPlatformModel(trustedPlatformModels, model);

            ResultTable workstationStatuses = cache.getTableFromCacheAndDrop(this.SCCMv_GS_WORKSTATION_STATUS,
                    this.queryv_GS_WORKSTATION_STATUS);
            this.processWorkstationStatus(workstationStatuses, model);

            ResultTable advancedClientSSLConfigurations = cache.getTableFromCacheAndDrop(
                    this.SCCMv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS,
                    this.queryv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS);
            this.processAdvancedClientSSLConfiguration(advancedClientSSLConfigurations, model);

            // Runs after every process pass, since it reads all the maps and a map filled later
            // would be missing from the elements.
            this.bindSystems(model, logger, cache);

            // One line per caption, e.g. "Found 3 systems with the OS X", so operators can see
            // which OS names neither classifier recognised.
            if(!this.unclassifiedOSCount.isEmpty())
            {
                logger.info("Found unclassified computer systems with non Client or Server OS"); //$NON-NLS-1$

                Set<Entry<String, AtomicInteger>> unclassifiedOSEntrySet = this.unclassifiedOSCount.entrySet();

                for(Entry<String, AtomicInteger> unclassifiedOS : unclassifiedOSEntrySet)
                {
                    logger.info(new StringBuilder().append("Found ").append(unclassifiedOS.getValue().toString()) //$NON-NLS-1$
                            .append(" systems with the OS ").append(unclassifiedOS.getKey()).toString()); //$NON-NLS-1$
                }
            }

            logger.info("Successfully parsed Computer Systems"); //$NON-NLS-1$
        }
        catch(Exception ex)
        {
            // The probe log gets only a short notice; the exception and its stack trace go to the
            // class logger at warn level.
            logger.info(new StringBuilder().append("Could not parse Computer Systems").toString()); //$NON-NLS-1$
            log.warn("Could not parse Computer Systems", ex); //$NON-NLS-1$
        }
    }

    /**
     * Returns a new list of ten Query objects, one per view, each built from the same key, label
     * and statement fields that process uses. The list order differs from the order in which
     * process reads the views.
     */
    @Override
    public List<Query> getQueries()
    {
        List<Query> queries = new ArrayList<Query>();
        queries.add(new Query(this.SCCMv_R_System, this.tablev_R_System, this.queryv_R_System));
        queries.add(new Query(this.SCCMv_GS_PC_BIOS, this.tablev_GS_PC_BIOS, this.queryv_GS_PC_BIOS));
        queries.add(new Query(this.SCCMv_CH_ClientSummary, this.tablev_CH_ClientSummary, this.queryv_CH_ClientSummary));
        queries.add(new Query(this.SCCMv_GS_COMPUTER_SYSTEM, this.tablev_GS_COMPUTER_SYSTEM, this.queryv_GS_COMPUTER_SYSTEM));
        queries.add(new Query(this.SCCMv_GS_COMPUTER_SYSTEM_PRODUCT, this.tablev_GS_COMPUTER_SYSTEM_PRODUCT,
                this.queryv_GS_COMPUTER_SYSTEM_PRODUCT));
        queries.add(new Query(this.SCCMv_GS_OPERATING_SYSTEM, this.tablev_GS_OPERATING_SYSTEM, this.queryv_GS_OPERATING_SYSTEM));
        queries.add(new Query(this.SCCMv_GS_BASEBOARD, this.tablev_GS_BASEBOARD, this.queryv_GS_BASEBOARD));
        queries.add(new Query(this.SCCMv_GS_TPM, this.tablev_GS_TPM, this.queryv_GS_TPM));
        queries.add(new Query(this.SCCMv_GS_WORKSTATION_STATUS, this.tablev_GS_WORKSTATION_STATUS, this.queryv_GS_WORKSTATION_STATUS));
        queries.add(new Query(this.SCCMv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS,
                this.tablev_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS, this.queryv_GS_ADVANCED_CLIENT_SSL_CONFIGURATIONS));
        return queries;
    }
}
