/*
 * Builds OperatingSystem model elements for computer systems already registered with the
 * SccmProcessor by joining three SCCM views read from the cache. process first loads the
 * operating-system and x86 memory rows into maps keyed "resourceID.groupID" and records each
 * resource's group in resourceIdToGroupId. It then loads the system view, keying each system row
 * by the same composite key when a group was seen, so the three maps line up. bindOperatingSystems
 * walks the system map, looks up the matching OS and memory rows, and creates an OperatingSystem
 * for each computer system unless an element with the derived instance ID already exists.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowOperatingSystem;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowSystem;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This QuerySet represents all Operating System queries
 */
public class QuerySetOperatingSystems extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetOperatingSystems.class);

	private final String databaseName;
	private final SccmProcessor sccmProcessor;

	private HashMap<String,SCCMSqlRowSystem> systems;
	private HashMap<String,SCCMSqlRowOperatingSystem> operatingSystems;
	private HashMap<String,ResultTableRow> x86PCMemories;
	/**
	 * Holds the last group ID seen for each resource ID across the OS and memory tables; a later
	 * row for the same resource overwrites an earlier one, so each system row joins with one group
	 * only.
	 */
	private HashMap<String,String> resourceIdToGroupId;

	private final String SCCMv_R_System;
	private final String tablev_R_System;
	private final String queryv_R_System;
	private final String SCCMv_GS_OPERATING_SYSTEM;
	private final String tablev_GS_OPERATING_SYSTEM;
	private final String queryv_GS_OPERATING_SYSTEM;
	private final String SCCMv_GS_X86_PC_MEMORY;
	private final String tablev_GS_X86_PC_MEMORY;
	private final String queryv_GS_X86_PC_MEMORY;

	
	/**
	 * Derives a cache key, a bracketed table label and a SELECT * query for each view from the
	 * database name; getQueries publishes them and process uses the key and query to fetch from
	 * the cache. Example: database "CM" gives key "CM.v_GS_OPERATING_SYSTEM" and query "SELECT *
	 * FROM [CM].[dbo].[v_GS_OPERATING_SYSTEM]".
	 */
	public QuerySetOperatingSystems(SccmProcessor sccmProcessor, String databaseName) {
		this.databaseName = databaseName;
		this.sccmProcessor = sccmProcessor;
		this.systems = new HashMap<String,SCCMSqlRowSystem>();
		this.operatingSystems = new HashMap<String,SCCMSqlRowOperatingSystem>();
		this.x86PCMemories = new HashMap<String,ResultTableRow>();
		this.resourceIdToGroupId = new HashMap<String,String>();
		// The system key carries an SCCM prefix before the view name, unlike the keys of the other
		// two views.
		this.SCCMv_R_System = databaseName + ".SCCMv_R_System";
		this.tablev_R_System = "[" + databaseName + "][dbo].[v_R_System]";
		this.queryv_R_System = "SELECT * FROM [" + databaseName + "].[dbo].[v_R_System]";
		this.SCCMv_GS_OPERATING_SYSTEM = databaseName + ".v_GS_OPERATING_SYSTEM";
		this.tablev_GS_OPERATING_SYSTEM = "[" + databaseName + "][dbo].[v_GS_OPERATING_SYSTEM]";
		this.queryv_GS_OPERATING_SYSTEM = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_OPERATING_SYSTEM]";
		this.SCCMv_GS_X86_PC_MEMORY = databaseName + ".v_GS_X86_PC_MEMORY";
		this.tablev_GS_X86_PC_MEMORY = "[" + databaseName + "][dbo].[v_GS_X86_PC_MEMORY]";
		this.queryv_GS_X86_PC_MEMORY = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_X86_PC_MEMORY]";
	}

	/**
	 * Indexes OS rows by "resourceID.groupID"; rows lacking either ID are skipped, and a duplicate
	 * key keeps the last row. The model argument is not read.
	 */
	private void processOperatingSystems(ResultTable table, CachingModelInstanceImpl model) {
		if (table == null) {return;}
		for (ResultTableRow row : table.getRows()) {
			SCCMSqlRowOperatingSystem currentRow = new SCCMSqlRowOperatingSystem(row);
			final String resourceID = currentRow.getResourceID();
			final String groupID = currentRow.getGroupID();
			if (resourceID==null||groupID==null) {
				continue;
			}
			final String key = resourceID + "." + groupID;
			this.operatingSystems.put(key, currentRow);
			this.resourceIdToGroupId.put(resourceID, groupID);
		}
	}

	/**
	 * Reads both IDs straight from the row as Integers, so a non-Integer value throws
	 * ClassCastException and aborts process. The raw row is indexed by the same composite key as
	 * the OS rows, e.g. ResourceID 42 and GroupID 1 give "42.1".
	 */
	private void processx86PCMemories(ResultTable table, CachingModelInstanceImpl model) {
		if (table==null) {return;}
		for (ResultTableRow row : table.getRows()) {
			String resourceID = null;
			if (row.getObject("ResourceID")!=null) {
				resourceID = ((Integer) row.getObject("ResourceID")).toString();
			}
			String groupID = null;
			if (row.getObject("GroupID")!=null) {
				groupID = ((Integer) row.getObject("GroupID")).toString();
			}
			if (resourceID==null||groupID==null) {
				continue;
			}
			final String key = resourceID + "." + groupID;
			this.x86PCMemories.put(key, row);
			this.resourceIdToGroupId.put(resourceID, groupID);
		}
	}

	/**
	 * Must run after the two loaders above because it reads resourceIdToGroupId. A system row is
	 * keyed "resourceID.groupID" when a group was recorded, otherwise by the bare resource ID,
	 * which matches no key in the other two maps; blank or null resource IDs are dropped.
	 */
	private void processSystems(final ResultTable table, final CachingModelInstanceImpl model, SccmCache cache) {
		if (table==null) {return;}
		for (ResultTableRow row : table.getRows()) {
			SCCMSqlRowSystem currentRow = new SCCMSqlRowSystem(row);
			final String resourceID = currentRow.getResourceID();
			if (resourceID==null||resourceID.trim().equals("")) {
				continue;
			}
			final String groupID = resourceIdToGroupId.get(resourceID);
			if(groupID != null) {
				final String key = resourceID + "." + groupID;
				this.systems.put(key, currentRow);
			}else {
				this.systems.put(resourceID, currentRow);
			}
		}
	}

	/**
	 * The loop variable holds the map key (composite or bare), and that same key fetches the OS
	 * and memory rows. Systems with no ComputerSystem registered under "databaseName.resourceID"
	 * are skipped.
	 */
	private void bindOperatingSystems(final CachingModelInstanceImpl model) {
		for (String resourceID : this.systems.keySet()) {
			SCCMSqlRowSystem currentRow = this.systems.get(resourceID);
			SCCMSqlRowOperatingSystem currentOS = this.operatingSystems.get(resourceID);
			ResultTableRow currentx86PCMem = this.x86PCMemories.get(resourceID);
			if (currentRow==null) {
				continue;
			}
			final String CSResourceID = currentRow.getResourceID();
			if (CSResourceID==null) {
				continue;
			}
			ComputerSystem computerSystem = this.sccmProcessor.getComputerSystem(this.databaseName + "." + CSResourceID);
			if (computerSystem==null) {
				continue;
			}
			
			// The prefix prefers the computer's biosSerialNumber attribute, then distinguished
			// name plus SID, then name plus domain; each fallback requires both of its parts to be
			// non-blank.
			String instanceIDPrefix = null;
			final String customAttribute = (String)computerSystem.getCustomAttribute("biosSerialNumber");
			if (customAttribute!=null) {
				instanceIDPrefix = customAttribute + ".sccmOS.";
			}else if (currentRow.getDistinguishedName()!=null &&
					  !currentRow.getDistinguishedName().trim().equals("") &&
					  currentRow.getSID()!=null &&
					  !currentRow.getSID().trim().equals("")) {
				instanceIDPrefix = currentRow.getDistinguishedName() + currentRow.getSID() + ".sccmOS";
			}else if (currentRow.getName()!=null &&
					  !currentRow.getName().trim().equals("") &&
					  currentRow.getDomain()!=null &&
					  !currentRow.getDomain().trim().equals("")) {
				instanceIDPrefix = currentRow.getName() + currentRow.getDomain() + ".sccmOS";
			}

			// The instance ID is the prefix plus the OS serial number when an OS row with a serial
			// exists. Otherwise it is the prefix plus database, resource and OS group, or, with no
			// OS row, plus database, resource and the system row's OS column. With none of these
			// the system gets no OS. Example: prefix "S1.sccmOS." and serial "X9" give
			// "S1.sccmOS.X9".
			final String instanceID;
			if (currentOS!=null) {
				String productId = currentOS.getSerialNumber();
				if (productId!=null) {
					instanceID = instanceIDPrefix + productId;
				}else {
					instanceID = instanceIDPrefix + this.databaseName + "." + CSResourceID + "." + currentOS.getGroupID();
				}
			}else if (currentRow.getOS()!=null&&!currentRow.getOS().trim().isEmpty()) {
				instanceID = instanceIDPrefix + this.databaseName + "." + CSResourceID + "." + currentRow.getOS();
			}else {
				continue;
			}

			// An existing element with this ID ends the work for this system, so a repeated run or
			// two keys deriving the same ID create no second OperatingSystem.
			OperatingSystem operatingSystem = model.getElement(
					OperatingSystem.class, 
					instanceID);
			if (operatingSystem!=null) {
				continue;
			}
			
			operatingSystem = new OperatingSystem(model);
			operatingSystem.setElementName("sccmOS");

			operatingSystem.setCSName(computerSystem.getName());
			// Full attributes come from the OS row; without it, only the OS name and version held
			// in the system row are kept.
			if (currentOS!=null) {
				operatingSystem.setCaption(currentOS.getCaption());
				operatingSystem.setVersion(currentOS.getVersion());
				operatingSystem.setCustomAttribute("build", currentOS.getBuildNumber());
				operatingSystem.setName(currentOS.getName());
				operatingSystem.setManufacturer(currentOS.getManufacturer());
				operatingSystem.setDescription(currentOS.getDescription());
				operatingSystem.setCustomAttribute("productId", currentOS.getSerialNumber());
			}else {
				operatingSystem.setCustomAttribute("sccmSystemQueryOS", currentRow.getOS());
				operatingSystem.setVersion(currentRow.getOSVersion());
			}

			operatingSystem.setInstanceID(instanceID);
			// Links the OS to the computer both as an installed OS and as the running OS.
			computerSystem.assocAddInstalledOSPartComponent(operatingSystem);
			computerSystem.assocSetRunningOSAntecedent(operatingSystem);
			// Memory sizes are copied only when the column holds a Number; otherwise the attribute
			// stays unset.
			if (currentx86PCMem!=null) {
				Object totalVirtualMemorySize = currentx86PCMem.getObject("TotalVirtualMemory0");
				Object totalVisibleMemorySize = currentx86PCMem.getObject("TotalPhysicalMemory0");
				if (totalVirtualMemorySize!=null && totalVirtualMemorySize instanceof Number) {
					operatingSystem.setTotalVirtualMemorySize(((Number)totalVirtualMemorySize).longValue());
				}
				if (totalVisibleMemorySize!=null && totalVisibleMemorySize instanceof Number) {
					operatingSystem.setTotalVisibleMemorySize(((Number)totalVisibleMemorySize).longValue());
				}
			}
		}
	}

	/**
	 * process all Operating System Queries
	 */
	@Override
	public void process(final CachingModelInstanceImpl model, SccmCache cache, ProbeLogger logger) {
		// The order of these steps is required: both group-bearing tables load before the system
		// table, and all three before binding. Any exception stops the remaining steps and is
		// logged rather than rethrown; elements already created stay in the model.
		try {
			processOperatingSystems(cache.getTableFromCacheAndDrop(this.SCCMv_GS_OPERATING_SYSTEM, this.queryv_GS_OPERATING_SYSTEM),model);
			processx86PCMemories(cache.getTableFromCacheAndDrop(this.SCCMv_GS_X86_PC_MEMORY, this.queryv_GS_X86_PC_MEMORY),model);
			// The system table is fetched with getTableFromCache rather than the AndDrop variant
			// used for the two tables above.
			processSystems(cache.getTableFromCache(this.SCCMv_R_System, this.queryv_R_System),model,cache);
			bindOperatingSystems(model);
			logger.info("Successfully parsed Operating Systems");
		} catch (Exception e) {
			logger.info("Failed to parse Operating Systems");
			QuerySetOperatingSystems.log.warn("Failed to parse Operating Systems",e);
		}
	}

	/**
	 * @return A List of all Operating System queries
	 */
	@Override
	public List<Query> getQueries() {
		// Builds a new list on each call, in the order OS, memory, system.
		List<Query> returnCollection = new ArrayList<Query>();
		returnCollection.add(new Query(this.SCCMv_GS_OPERATING_SYSTEM, this.tablev_GS_OPERATING_SYSTEM, this.queryv_GS_OPERATING_SYSTEM));
		returnCollection.add(new Query(this.SCCMv_GS_X86_PC_MEMORY, this.tablev_GS_X86_PC_MEMORY, this.queryv_GS_X86_PC_MEMORY));
		returnCollection.add(new Query(this.SCCMv_R_System, this.tablev_R_System, this.queryv_R_System));
		return returnCollection;
	}

}
