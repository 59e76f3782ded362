/*
 * Turns rows of the SCCM processor view into Processor elements, each with one ProcessorCore per
 * reported core, attached to computer systems already registered with the SccmProcessor. process
 * fetches the table from the cache and resolves each row's computer system under
 * "databaseName.resourceID". It then derives an instance ID, fills the attributes and numbers
 * processors per resource in row order. Rows without a resource ID or a known computer system are
 * ignored; rows whose computer has neither a BIOS serial nor an instance ID are counted as
 * skipped.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowProcessor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This QuerySet represents all Processor queries
 */
public class QuerySetProcessors extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetProcessors.class);

	private final String databaseName;
	private final SccmProcessor sccmProcessor;

	private final String SCCMv_GS_PROCESSOR;
	private final String tablev_GS_PROCESSOR;
	private final String queryv_GS_PROCESSOR;

	/**
	 * Builds the cache key, table label and query for the processor view from the database name,
	 * e.g. key "CM.v_GS_PROCESSOR" for database "CM".
	 */
	public QuerySetProcessors(SccmProcessor sccmProcessor, String databaseName) {
		this.databaseName = databaseName;
		this.sccmProcessor = sccmProcessor;
		this.SCCMv_GS_PROCESSOR = databaseName + ".v_GS_PROCESSOR";
		this.tablev_GS_PROCESSOR = "[" + databaseName + "][dbo].[v_GS_PROCESSOR]";
		this.queryv_GS_PROCESSOR = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_PROCESSOR]";
	}

	/**
	 * process all Processor Queries
	 */
	@Override
	public void process(final CachingModelInstanceImpl model, SccmCache cache, ProbeLogger logger) {
		try {
			// A null table skips the loop, but success is still logged.
			ResultTable table = cache.getTableFromCacheAndDrop(this.SCCMv_GS_PROCESSOR, this.queryv_GS_PROCESSOR);
			if (table!=null) {
				// Keeps a counter for each resource, so the n-th processor row for a resource gets
				// procNum n-1.
				HashMap<String, AtomicInteger> procCounters = new HashMap<String, AtomicInteger>();
				int skipped=0;
				int totalProcessors=0;
				for (ResultTableRow row : table.getRows()) {
					SCCMSqlRowProcessor processor = new SCCMSqlRowProcessor(row);
					final String resourceID = processor.getResourceID();
					if (resourceID==null) {
						continue;
					}
					ComputerSystem computerSystem = this.sccmProcessor.getComputerSystem(this.databaseName + "." + resourceID);
					if (computerSystem!=null) {
						
						Processor cimProcessor = new Processor(model);
						
						String resourcePrefix = null;
						final String biosSerialNumber = (String) computerSystem.getCustomAttribute("biosSerialNumber");
						final String deviceID = processor.getDeviceID();
						// The prefix prefers a non-empty BIOS serial and falls back to the
						// computer's instance ID.
						if(biosSerialNumber !=null && !biosSerialNumber.isEmpty()) {
							resourcePrefix = biosSerialNumber + ".SCCMProcessor.";
						}
						else{
							if (computerSystem.getInstanceID()!=null) {
								resourcePrefix = computerSystem.getInstanceID() + ".SCCMProcessor.";
							}
							else{
								log.info("Skipped Processor with the resourceID: "+resourceID+" since no valid data for instanceID were found");
								skipped++;
								continue;
							}
						}
						// Example: serial "S1" and DeviceID "CPU0" give "S1.SCCMProcessor.CPU0";
						// without a DeviceID the database, resource and group IDs stand in, as in
						// "S1.SCCMProcessor.CM.42.1".
						final String instanceID;
						if (deviceID!=null) {
							instanceID = resourcePrefix + deviceID;
						}
						else{
							instanceID = resourcePrefix + this.databaseName + "." + resourceID + "." + processor.getGroupID();
						}
						final String PROCESSORID = processor.getProcessorId();
						final String PROCESSORTYPE = processor.getProcessorType();
						final String REVISION = processor.getRevision();
						final String SOCKETDESIGNATION = processor.getSocketDesignation();
						cimProcessor.setSystemName(computerSystem.getName());
						cimProcessor.setDataWidth(processor.getDataWidth());
						cimProcessor.setDeviceID(deviceID);
						// The clock speed goes through toString and Long.parseLong, so a
						// non-numeric value throws and ends processing of the whole table.
						if (processor.getMaxClockSpeed()!=null) {
							cimProcessor.setMaxClockSpeed(Long.parseLong(processor.getMaxClockSpeed().toString()));
						}
						cimProcessor.setName(processor.getName());
						cimProcessor.setFamily(processor.getFamily());
						cimProcessor.setCustomAttribute("processorId", PROCESSORID);
						cimProcessor.setCustomAttribute("manufacturer", processor.getManufacturer());
						cimProcessor.setCustomAttribute("processorType", PROCESSORTYPE);
						cimProcessor.setCustomAttribute("numberOfCores", processor.getNumberOfCores());
						cimProcessor.setCustomAttribute("numberOfLogicalProcessors", processor.getNumberOfLogicalProcessors());
						cimProcessor.setCustomAttribute("revision", REVISION);
						cimProcessor.setCustomAttribute("socketDesignation", SOCKETDESIGNATION);
						// Each non-null identifier is also recorded as a "Key=value" identifying
						// description.
						if (PROCESSORID!=null) {
							cimProcessor.addIdentifyingDescriptions("ProcessorId="+PROCESSORID);
						}
						if (PROCESSORTYPE!=null) {
							cimProcessor.addIdentifyingDescriptions("ProcessorType="+PROCESSORTYPE);
						}
						if (REVISION!=null) {
							cimProcessor.addIdentifyingDescriptions("Revision="+REVISION);
						}
						if (SOCKETDESIGNATION!=null) {
							cimProcessor.addIdentifyingDescriptions("SocketDesignation="+SOCKETDESIGNATION);
						}
						cimProcessor.setInstanceID(instanceID);
						if (procCounters.get(resourceID)==null) {
							procCounters.put(resourceID, new AtomicInteger(0));
						}
						// The counter is read, then incremented: the first processor of resource
						// 42 gets procNum 0, the second gets 1.
						final AtomicInteger procCounter = procCounters.get(resourceID);
						cimProcessor.setCustomAttribute("procNum", procCounter.get());
						procCounter.getAndIncrement();
						// totalProcessors counts only processors that were added, not skipped
						// ones, so one skip and three additions log "Skipped 1/3 Processors".
						totalProcessors++;
						computerSystem.assocAddSystemDevicePartComponent(cimProcessor);
						
						// A null core count yields one core; zero or a negative count yields none.
						// Core IDs append ".core" and the index, e.g.
						// "S1.SCCMProcessor.CPU0.core1".
						int numCores = 1;
						if (processor.getNumberOfCores()!=null) {
							numCores = processor.getNumberOfCores();
						}
						for (int core=0;core<numCores;core++) {
							ProcessorCore processorCore = new ProcessorCore(model);
							processorCore.setInstanceID(instanceID+".core"+core);
							processorCore.assocSetHostedDependencyAntecedent(cimProcessor);
							processorCore.setCustomAttribute("coreNum", core);
						}
					}
				}
				if(skipped > 0) {
					logger.info("Skipped " + skipped + "/" + totalProcessors + " Processors");
				}
			}
			logger.info("Successfully parsed Processors");
		} catch (Exception e) {
			// Any exception ends processing of the remaining rows; elements created so far remain
			// in the model.
			logger.info("Failed to parse Processors");
			QuerySetProcessors.log.warn("Failed to parse Processors",e);
		}
	}

	/**
	 * @return A List of all Processor queries
	 */
	@Override
	public List<Query> getQueries() {
		// Returns a single-query list, built fresh on each call.
		List<Query> returnCollection = new ArrayList<Query>();
		returnCollection.add(new Query(this.SCCMv_GS_PROCESSOR, this.tablev_GS_PROCESSOR, this.queryv_GS_PROCESSOR));
		return returnCollection;
	}
	
}
