/*
 * Turns verified rows of a table result into Chassis elements in the model that represent docking
 * stations. The result is walked twice: first every row goes to the verifier's preVerifyRow, then
 * each row is checked with verifyRow, and failing rows are counted and skipped. The instance ID
 * depends only on Asset Serial Number, so rows that share a serial map to one element. A new
 * element stores the serial as a custom attribute and takes probe attributes from the row. Totals
 * are logged after the loop.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableDockingStationVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

public class TableDockingStationProcessor extends CustomProbeProcessor<TableConnectorResult> {
    private static transient Logger log = LoggerFactory.getLogger(TableDockingStationProcessor.class);
    private final String DOCKING_STATION_PREFIX = "customprobe.docking.station";

    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";


    public TableDockingStationProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }


    @Override
    public void processResult(CachingModelInstanceImpl model, TableConnectorResult result) {
        TableDockingStationVerifier sqlDockingStationVerifier = new TableDockingStationVerifier(getProbeLogger());

        // Run through verifier pre-filtering rows
        result.setFirstRow();
        // The whole result is pre-scanned so the verifier has seen every row before any row is
        // judged.
        while (result.nextRow()) {
            sqlDockingStationVerifier.preVerifyRow(result);
        }
        
        int successRows = 0;
        int failRows = 0;

        // The cursor is rewound so the verification pass starts from the first row again.
        result.setFirstRow();
        while (result.nextRow()) {
            Object probeAttrResultVal = null;

            if (!sqlDockingStationVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }

            String assetSerialNumber = result.getString(ASSET_SERIAL_NUMBER);


            // For example, serial "DS42" gives "customprobe.docking.station.DS42". A null serial
            // is concatenated as "null".
            String instanceID = DOCKING_STATION_PREFIX + "." + assetSerialNumber;

            // A second row with the same serial finds the element made by the first, and it adds
            // nothing to it.
            Chassis dockingStation = model.getElement(Chassis.class, instanceID); 
            if (dockingStation == null) {

                dockingStation = new Chassis(model);
                dockingStation.setInstanceID(instanceID); 

    
                dockingStation.setElementName("DockingStation");

                dockingStation.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));


                // Find all fields and set to probe attribute match tree
                for (String attr : result.getColumns()) {
                    // Each column and every value getObjects returns for it are reported under the
                    // docking station prefix.
                    for(Object rowObj : result.getObjects(attr)) {
                        reportAvailableProbeAttributes(ProbeAttributeTarget.DOCKING_STATION, DOCKING_STATION_PREFIX, attr, rowObj);
                    } 
                }

                // Apply matching probe attributes not already set
                for (ProbeAttribute probeAttr : getProbeAttributes(ProbeAttributeTarget.DOCKING_STATION)) {
                    // The customAssetSerialNumber set above is kept even if a probe attribute maps
                    // to the same name.
                    if (dockingStation.getCustomAttribute(probeAttr.getCustomAttributeName()) != null) continue;

                    String probeAttrColumnName = getAttributeColumnName(probeAttr.getAttributeName(), DOCKING_STATION_PREFIX); 
                    // The value is read from the current row by the column name mapped to this
                    // attribute.
                    probeAttrResultVal = result.getObject(probeAttrColumnName);
                    
                    applyProbeAttributes(probeAttrResultVal, dockingStation, probeAttr, DOCKING_STATION_PREFIX);
                }
            }
            // Counts each verified row, including rows that matched an existing chassis.
            successRows++;
        }


        // The same totals go to the class logger at debug level and to the probe logger at info
        // level.
        log.debug("CustomSQL final result for docking stations: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for docking stations: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }

}
