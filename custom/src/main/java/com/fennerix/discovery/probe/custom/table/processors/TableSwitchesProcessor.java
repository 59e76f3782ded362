/*
 * Turns each verified row into a SwitchService element named PhysicalSwitch, keyed by prefix, Name
 * and Asset Serial Number. processResult first runs preVerifyRow over the whole table, then resets
 * the cursor and builds elements from the rows that pass verifyRow. It counts successes and
 * failures for the summary log. New elements carry their name and serial number, report each
 * column value as an available PHYSICAL_SWITCH probe attribute, and then receive every configured
 * PHYSICAL_SWITCH attribute they do not already hold.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TablePhysicalSwitchVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableSwitchesProcessor extends CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableSwitchesProcessor.class);

    /**
     * Keeps switch keys apart from router keys, which use the same element class and probe target.
     */
    private final String SWITCHES_PREFIX = "customprobe.physical-switch";

    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableSwitchesProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TablePhysicalSwitchVerifier tableSwitchesVerifier = new TablePhysicalSwitchVerifier(getProbeLogger());
        result.setFirstRow();
        while(result.nextRow()) {
            tableSwitchesVerifier.preVerifyRow(result);
        }

        // Successes include verified rows whose element already existed; failures are only rows
        // verifyRow rejected.
        int successRows = 0;
        int failRows = 0;

        // Needed because the pre-verification loop consumed the cursor; without it no row would be
        // processed.
        result.setFirstRow();

        while(result.nextRow()) {
            if(!tableSwitchesVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }
            // Example: Name "sw1" and serial "X2" give "customprobe.physical-switch.sw1.X2".
            String physicalSwitchID = SWITCHES_PREFIX + "." + result.getString(NAME) + "." + result.getString(ASSET_SERIAL_NUMBER);

            SwitchService physicalSwitchService = rootComputerSystem.getElement(SwitchService.class, physicalSwitchID );
            // The first verified row for a key creates the switch; later duplicates leave it
            // unchanged.
            if(physicalSwitchService == null){

                physicalSwitchService = new SwitchService(rootComputerSystem);

                physicalSwitchService.setInstanceID(physicalSwitchID);
                physicalSwitchService.setElementName("PhysicalSwitch");

                physicalSwitchService.setName(result.getString(NAME));

                physicalSwitchService.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));

                Set<String> colList = result.getColumns();
                // Reports each column value so it is available as a PHYSICAL_SWITCH probe
                // attribute under this processor's prefix.
                for (String columnName : colList ) {
                    for( Object o : result.getObjects(columnName)){
                        reportAvailableProbeAttributes(ProbeAttributeTarget.PHYSICAL_SWITCH, SWITCHES_PREFIX, columnName, o);
                    }

                }

                // Skipping attributes the element already has keeps the name and serial set above
                // from being replaced by configured attributes.
                for (ProbeAttribute pat: getProbeAttributes(ProbeAttributeTarget.PHYSICAL_SWITCH)) {
                    if(physicalSwitchService.getCustomAttribute(pat.getCustomAttributeName()) != null){
                        continue;
                    }
                    applyProbeAttributes(result.getObject(getAttributeColumnName(pat.getAttributeName(), SWITCHES_PREFIX)), physicalSwitchService, pat, SWITCHES_PREFIX);
                }

            }

            successRows++;
        }

        log.debug("CustomSQL final result for physical switches: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for physical switches: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }
}
