/*
 * Turns verified rows of a table result into SwitchService elements in the model that represent
 * access points. The result is walked twice: first every row goes to the verifier's preVerifyRow,
 * then each row is checked with verifyRow, and failing rows are counted and skipped. A passing row
 * gets an instance ID built from Name and Asset Serial Number. An element is created only when
 * none with that ID exists yet; it then gets probe attributes reported from the result's columns
 * and applied from the current row. The totals are logged once at the end.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableAccessPointVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

public class TableAccessPointProcessor extends CustomProbeProcessor<TableConnectorResult> {
    private static transient Logger log = LoggerFactory.getLogger(TableAccessPointProcessor.class);
    /**
     * Serves both as the start of every instance ID and as the namespace passed to the probe
     * attribute calls.
     */
    private final String ACCESS_POINT_PREFIX = "customprobe.access-point";

    // Column names
    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableAccessPointProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }


    @Override
    public void processResult(CachingModelInstanceImpl model, TableConnectorResult result) {
        // A fresh verifier per call keeps whatever preVerifyRow gathers limited to this result.
        TableAccessPointVerifier sqlAccessPointVerifier = new TableAccessPointVerifier(getProbeLogger());

        // Run through verifier pre-filtering rows
        result.setFirstRow();
        // Every row is pre-scanned before any row is verified, so the verifier has seen the whole
        // result before it judges a single row.
        while (result.nextRow()) {
            sqlAccessPointVerifier.preVerifyRow(result);
        }

        int successRows = 0;
        int failRows = 0;

        // The cursor is rewound so the second pass starts again from the first row.
        result.setFirstRow();
        while (result.nextRow()) {

            if (!sqlAccessPointVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }

            // For example, Name "AP1" and serial "S123" give "customprobe.access-point.AP1.S123".
            // A null value is concatenated as the text "null".
            String instanceID = ACCESS_POINT_PREFIX + "." + result.getString(NAME) + "." +  result.getString(ASSET_SERIAL_NUMBER);

            // If an element with this ID already exists, it is left untouched, and the row still
            // counts as successful.
            SwitchService accessPoint = model.getElement(SwitchService.class, instanceID);
            if (accessPoint == null) {

                accessPoint = new SwitchService(model);
                accessPoint.setInstanceID(instanceID);

                // Sets the CIM ElementName of the access point
                accessPoint.setElementName("AccessPoint");

                // Set AccessPoint device Name.
                accessPoint.setName(result.getString(NAME));

                accessPoint.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));

                // Find all fields and set to probe attribute match tree
                for (String attr : result.getColumns()) {
                    // Each column and every value getObjects returns for it are reported under the
                    // access-point prefix before the matching attributes are fetched below.
                    for(Object rowObj : result.getObjects(attr)) {
                        reportAvailableProbeAttributes(ProbeAttributeTarget.ACCESS_POINT, ACCESS_POINT_PREFIX, attr, rowObj);
                    } // Find probe attributes for rows.
                }

                // Apply matching probe attributes not already set
                for (ProbeAttribute probeAttr : getProbeAttributes(ProbeAttributeTarget.ACCESS_POINT)) {
                    // Attributes that are already set, such as customAssetSerialNumber, are not
                    // overwritten.
                    if (accessPoint.getCustomAttribute(probeAttr.getCustomAttributeName()) != null) continue;


                    String probeAttrColumnName = getAttributeColumnName(probeAttr.getAttributeName(), ACCESS_POINT_PREFIX); // Will grab the matching probe attr column name
                    // The value is read from the current row by the column name mapped to this
                    // attribute.
                    Object probeAttrResultVal = result.getObject(probeAttrColumnName); // Get the value by column header
                    
                    applyProbeAttributes(probeAttrResultVal, accessPoint, probeAttr, ACCESS_POINT_PREFIX);
                }
            }
            // Counts every row that passed verification, whether or not it created a new element.
            successRows++;
        }

        // The same totals go to the class logger at debug level and to the probe logger at info
        // level.
        log.debug("CustomSQL final result for access points: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for access points: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }

}
