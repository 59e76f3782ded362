/*
 * Turns verified rows of a table result into ComputerSystem elements in the model. The result is
 * walked twice: first every row goes to the verifier's preVerifyRow, then each row is checked with
 * verifyRow, and failing rows are counted and skipped. The instance ID always contains Name, and
 * Domain and Asset Serial Number are added only when they hold text. An element is created only
 * for an unseen ID; it gets name, optional custom attributes and probe attributes taken from the
 * row. Success and failure counts are logged after the loop.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeException;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableComputerSystemVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

public class TableComputerSystemProcessor extends CustomProbeProcessor<TableConnectorResult> {
    private static transient Logger log = LoggerFactory.getLogger(TableComputerSystemProcessor.class);
    private final String CS_PREFIX = "customprobe.computer";



    private static final String NAME = "Name";
    private static final String DOMAIN = "Domain";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableComputerSystemProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }


    @Override
    public void processResult(CachingModelInstanceImpl model, TableConnectorResult result) throws CustomProbeException {
        TableComputerSystemVerifier sqlCSVerifier = new TableComputerSystemVerifier(getProbeLogger());
        // Run through verifier pre-filtering rows
        result.setFirstRow();
        // The whole result is pre-scanned so the verifier has seen every row before any row is
        // judged.
        while (result.nextRow()) {
            sqlCSVerifier.preVerifyRow(result);
        }

        int successRows = 0;
        int failRows = 0;

        // The cursor is rewound so the verification pass starts from the first row again.
        result.setFirstRow();
        while (result.nextRow()) {

            if (!sqlCSVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }

            // For example, Name "PC1" with an empty Domain and serial "X9" gives
            // "customprobe.computer.PC1.X9". Adding Domain "corp" gives
            // "customprobe.computer.PC1.corp.X9".
            String instanceID = CS_PREFIX +  "." + result.getString(NAME);

            String domain = result.getString(DOMAIN);
            String assetSerialNumber = result.getString(ASSET_SERIAL_NUMBER);

            // Null and the empty string are treated alike, both for the ID suffixes and for the
            // custom attributes below.
            boolean domainFieldEmpty = domain == null || domain.isEmpty();
            boolean assetSerialFieldEmpty = assetSerialNumber == null || assetSerialNumber.isEmpty();

                
            if (!domainFieldEmpty) {
                instanceID = instanceID + "." + result.getString(DOMAIN);
            }
            if (!assetSerialFieldEmpty) {
                instanceID = instanceID + "." + result.getString(ASSET_SERIAL_NUMBER);

            }

            ComputerSystem cmp = model.getElement(ComputerSystem.class, instanceID); // Skip systems already in the model
            if (cmp == null) {
                
                cmp = new ComputerSystem(model);
                cmp.setInstanceID(instanceID);
                cmp.setName(result.getString(NAME));

                
                // The domain attribute is set only when Domain has text. Otherwise it stays null,
                // and a probe attribute with the same name can still fill it in the loop below.
                if (!domainFieldEmpty) {
                    cmp.setCustomAttribute("domain", result.getString(DOMAIN));
                } 

                // Add customAssetSerialNumber here
                if (!assetSerialFieldEmpty) {
                    cmp.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));
                } 

                // Find all fields and set to probe attribute match tree
                for (String attr : result.getColumns()) {
                    // Each column and every value getObjects returns for it are reported under the
                    // computer prefix.
                    for(Object rowObj : result.getObjects(attr)) {
                        reportAvailableProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM, CS_PREFIX, attr, rowObj);
                    } // Find probe attributes for rows.
                }

                // Apply matching probe attributes not already set
                for (ProbeAttribute probeAttr : getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM)) {
                    // Attributes already set from Domain or the serial number take precedence over
                    // probe attributes.
                    if (cmp.getCustomAttribute(probeAttr.getCustomAttributeName()) != null) continue;


                    // The column mapped to this attribute is looked up, and its value is read from
                    // the current row.
                    String probeAttrColumnName = getAttributeColumnName(probeAttr.getAttributeName(), CS_PREFIX); // Will grab the matching probe attr column name
                    Object probeAttrResultVal = result.getObject(probeAttrColumnName); // Get the value by column header
                    
                    applyProbeAttributes(probeAttrResultVal, cmp, probeAttr, CS_PREFIX);
                }
            }
            // Counts each verified row, including rows whose element already existed and was left
            // as is.
            successRows++;

        }
        
        // The same totals go to the class logger at debug level and to the probe logger at info
        // level.
        log.debug("CustomSQL final result for computer systems: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for computer systems: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }

}
