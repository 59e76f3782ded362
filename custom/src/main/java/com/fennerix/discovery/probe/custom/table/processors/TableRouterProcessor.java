/*
 * Turns each verified row into a SwitchService element named Router, keyed by prefix, Name and
 * Asset Serial Number. processResult passes all rows through preVerifyRow, resets the cursor, then
 * builds elements only from the rows that pass verifyRow. It counts passed and rejected rows for
 * the summary log. New elements report their column values and receive probe attributes under the
 * PHYSICAL_SWITCH target, which is also the target the physical switch processor uses. Because the
 * two processors use different prefixes, their instance IDs never coincide.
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
import com.fennerix.discovery.probe.custom.table.assets.TableRouterVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableRouterProcessor extends CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableRouterProcessor.class);

    /**
     * Distinguishes router keys from physical switch keys and is passed to the probe-attribute
     * helpers.
     */
    private final String ROUTER_PREFIX = "customprobe.router";

    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableRouterProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TableRouterVerifier tableRouterVerifier = new TableRouterVerifier(getProbeLogger());
        result.setFirstRow();
        while(result.nextRow()) {
            tableRouterVerifier.preVerifyRow(result);
        }

        int successRows = 0;
        int failRows = 0;

        // The pre-verification loop left the cursor at the end, so it must be reset before rows
        // can be built.
        result.setFirstRow();

        while(result.nextRow()) {
            if(!tableRouterVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }
            // Example: Name "r1" and serial "A7" give "customprobe.router.r1.A7"; a null value
            // appears as "null" in the key.
            String routerID = ROUTER_PREFIX + "." + result.getString(NAME) + "." + result.getString(ASSET_SERIAL_NUMBER);

            SwitchService routerSwitchService = rootComputerSystem.getElement(SwitchService.class, routerID );
            // An existing router is not touched again, though the row still counts as successful
            // below.
            if(routerSwitchService == null){

                routerSwitchService = new SwitchService(rootComputerSystem);

                routerSwitchService.setInstanceID(routerID);
                routerSwitchService.setElementName("Router");

                routerSwitchService.setName(result.getString(NAME));

                routerSwitchService.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));

                // Every value of every column is reported as available before the configured
                // attributes are applied.
                Set<String> colList = result.getColumns();
                for (String columnName : colList ) {
                    for( Object o : result.getObjects(columnName)){
                        reportAvailableProbeAttributes(ProbeAttributeTarget.PHYSICAL_SWITCH, ROUTER_PREFIX, columnName, o);
                    }

                }

                // Attributes already present on the element are skipped. The rest take the value
                // result.getObject gives for the column resolved from the attribute name and
                // ROUTER_PREFIX.
                for (ProbeAttribute pat: getProbeAttributes(ProbeAttributeTarget.PHYSICAL_SWITCH)) {
                    if(routerSwitchService.getCustomAttribute(pat.getCustomAttributeName()) != null){
                        continue;
                    }
                    applyProbeAttributes(result.getObject(getAttributeColumnName(pat.getAttributeName(), ROUTER_PREFIX)), routerSwitchService, pat, ROUTER_PREFIX);
                }

            }
            successRows++;
        }

        log.debug("CustomSQL final result for routers: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for routers: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }
}
