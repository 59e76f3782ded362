/*
 * Turns each verified row of a table result into a ConcreteCollection element under the root
 * computer system, keyed by the row's ID and LayoutID columns. processResult reads the rows twice.
 * In the first pass every row goes through the verifier's preVerifyRow. Then the cursor is reset
 * and each row that passes verifyRow is turned into an element, so the verifier has seen the whole
 * table before it judges any single row. A row whose key already names an element in the model
 * adds nothing, so the first row for a key decides that element's attributes. Besides the fixed
 * attributes, every column of the result is copied onto a new element as a custom attribute.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableITServiceVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableITServiceProcessor extends  CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableITServiceProcessor.class);

    public static final String ELEMENT_NAME = "Service_place_holder";

    /**
     * Start of every service instance ID; the ID and LayoutID values are appended after it, each
     * preceded by a dot.
     */
    private final String ITSERVICE_PLACEHOLDER_PREFIX = "customprobe.itservice.placeholder";

    /**
     * Column headers read from the result; they must match the table's column names exactly as
     * written here.
     */
    private static final String NAME = "Name";
    private static final String ID = "ID";
    private static final String LAYOUTID = "LayoutID";
    private static final String DESCRIPTION = "Description";
    private static final String PROP_ENABLED = "Enabled";
    private static final String PROP_ICON_URL = "IconURL";

    public TableITServiceProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TableITServiceVerifier tableITServiceVerifier = new TableITServiceVerifier(getProbeLogger());
        // Resets the cursor so the pre-verification loop visits the rows from the start.
        result.setFirstRow();

        while(result.nextRow()) {
            tableITServiceVerifier.preVerifyRow(result);
        }
        // The first loop leaves the cursor past the last row, so without this second reset the
        // building loop below would see no rows.
        result.setFirstRow();

        while(result.nextRow()) {
            // Rejected rows are skipped silently: unlike the other table processors, no counter is
            // kept.
            if(!tableITServiceVerifier.verifyRow(result)) {
                continue;
            }
            // Example: ID "42" and LayoutID "7" give "customprobe.itservice.placeholder.42.7"; a
            // null from getString is concatenated as the text "null".
            String serviceID = ITSERVICE_PLACEHOLDER_PREFIX + "." + result.getString(ID) + "." + result.getString(LAYOUTID);

            ConcreteCollection logicalDeviceService = rootComputerSystem.getElement(ConcreteCollection.class, serviceID );
            // Only a key not yet in the model creates an element; later rows with the same ID and
            // LayoutID are ignored, so their other column values are never stored.
            if(logicalDeviceService == null){

                logicalDeviceService = new ConcreteCollection(rootComputerSystem);

                logicalDeviceService.setInstanceID(serviceID);
                logicalDeviceService.setElementName(ELEMENT_NAME);

                // Records the creation time in epoch milliseconds and marks the element as not
                // soft-deleted.
                logicalDeviceService.setCustomAttribute("inventoryDate", System.currentTimeMillis());
                logicalDeviceService.setCustomAttribute("softDeleted", false);

                //custom properties added by default
                logicalDeviceService.setCustomAttribute("name", result.getString(NAME));
                logicalDeviceService.setCustomAttribute("serviceID", result.getString(ID));
                logicalDeviceService.setCustomAttribute("layoutID", result.getString(LAYOUTID));

                // Each optional column is stored only when the verifier reports it non-empty, so
                // an empty Description, IconURL or Enabled leaves the attribute unset rather than
                // blank.
                if(!tableITServiceVerifier.isValuesEmpty(result, new String[]{DESCRIPTION}, false)) {
                    logicalDeviceService.setDescription(result.getString(DESCRIPTION));
                }
                if(!tableITServiceVerifier.isValuesEmpty(result, new String[]{PROP_ICON_URL}, false)) {
                    logicalDeviceService.setCustomAttribute("iconURL", result.getString(PROP_ICON_URL));
                }
                if(!tableITServiceVerifier.isValuesEmpty(result, new String[]{PROP_ENABLED}, false)) {
                    logicalDeviceService.setCustomAttribute("enabled", result.getString(PROP_ENABLED));
                }

                //set other custom attributes

                logicalDeviceService.setCustomAttribute("graphContext",  "ENTITY");

                // Copies every column under its own header name. The values are put into a HashSet
                // to drop duplicates. Two or more distinct values are stored as the set, exactly
                // one is stored as that single object, and none stores nothing. Example: [a, a] is
                // stored as a, while [a, b] is stored as a set.
                Set<String> colList = result.getColumns();
                for (String columnName : colList ) {
                    Set<Object> attributeValues = new HashSet<>(result.getObjects(columnName));
                    if(attributeValues.size() > 1){
                        logicalDeviceService.setCustomAttribute(columnName, attributeValues);
                    }else if(attributeValues.size() == 1){
                        for( Object o : attributeValues){
                            logicalDeviceService.setCustomAttribute(columnName, o);
                        }
                    }
                }

            }
        }

        log.debug("CustomSQL result for IT Services is complete");
        getProbeLogger().info("CustomSQL result for IT Services is complete");
    }
}
