/*
 * Turns verified rows of a table result into ComputerSystem elements in the model that represent
 * firewalls. The result is walked twice: first every row goes to the verifier's preVerifyRow, then
 * each row is checked with verifyRow, and failing rows are counted and skipped. A passing row's ID
 * is built from Name and Asset Serial Number and then replaced by its SHA-256 value, with a
 * fallback to the plain ID. An element is created only for an unseen ID; it gets name, the
 * dedicated setting, the serial and any probe attributes that are still unset. Totals are logged
 * at the end.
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
import com.fennerix.discovery.probe.custom.table.assets.TableFirewallsVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class TableFirewallsProcessor extends CustomProbeProcessor<TableConnectorResult> {
    private static transient Logger log = LoggerFactory.getLogger(TableFirewallsProcessor.class);
    private final String FIREWALLS_PREFIX = "customprobe.firewalls";

    // Column names
    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";

    public TableFirewallsProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }


    @Override
    public void processResult(CachingModelInstanceImpl model, TableConnectorResult result) throws CustomProbeException {
        TableFirewallsVerifier sqlFirewallsVerifier = new TableFirewallsVerifier(getProbeLogger());

        // Run through verifier pre-filtering rows
        result.setFirstRow();
        // Every row is pre-scanned before the verification pass, so the verifier has seen the
        // whole result first.
        while (result.nextRow()) {
            sqlFirewallsVerifier.preVerifyRow(result);
        }

        int successRows = 0;
        int failRows = 0;

        // The cursor is rewound so the verification pass starts again from the first row.
        result.setFirstRow();
        while (result.nextRow()) {

            if (!sqlFirewallsVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }

            // For example, Name "FW1" and serial "S9" give "customprobe.firewalls.FW1.S9" before
            // hashing. A null value becomes the text "null".
            String instanceID = FIREWALLS_PREFIX + "." + result.getString(NAME) + "." +  result.getString(ASSET_SERIAL_NUMBER);

            // Generating SHA-256 Hash of the full instance ID; the plain ID is kept if hashing fails
            byte[] hashBytes = instanceID.getBytes();
            // getBytes above uses the platform's default charset, so for non-ASCII names the hash
            // depends on that charset.
            String sha256sum = instanceID;
            try {
                sha256sum = sha256(hashBytes);
            } catch (NoSuchAlgorithmException e) {
                log.warn("Failed to hashing instance ID: " + instanceID);
            }            
            // Either the hash or the unhashed text becomes the lookup key. Rows whose Name and
            // serial match therefore resolve to the same element.
            instanceID = sha256sum;

            ComputerSystem firewall = model.getElement(ComputerSystem.class, instanceID);
            // If an element with this ID already exists, it is left unchanged, and the row still
            // counts as successful.
            if (firewall == null) {

                firewall = new ComputerSystem(model);
                firewall.setInstanceID(instanceID);

                // Sets the CIM ElementName of the firewall
                firewall.setElementName("Firewall");

                // Set Firewall device Name.  
                firewall.setName(result.getString(NAME));

                // Set as security system
                firewall.setDedicated(Arrays.asList(10));


                // Add customAssetSerialNumber here
                firewall.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));

                // Find all fields and set to probe attribute match tree
                for (String attr : result.getColumns()) {
                    // Each column and every value getObjects returns for it are reported under the
                    // firewalls prefix.
                    for(Object rowObj : result.getObjects(attr)) {
                        reportAvailableProbeAttributes(ProbeAttributeTarget.FIREWALLS, FIREWALLS_PREFIX, attr, rowObj);
                    } // Find probe attributes for rows.
                }

                // Apply matching probe attributes not already set
                for (ProbeAttribute probeAttr : getProbeAttributes(ProbeAttributeTarget.FIREWALLS)) {
                    // The serial number attribute set above is not overwritten by a probe
                    // attribute with the same name.
                    if (firewall.getCustomAttribute(probeAttr.getCustomAttributeName()) != null) continue;


                    String probeAttrColumnName = getAttributeColumnName(probeAttr.getAttributeName(), FIREWALLS_PREFIX); // Will grab the matching probe attr column name
                    // The value is read from the current row by the column name mapped to this
                    // attribute.
                    Object probeAttrResultVal = result.getObject(probeAttrColumnName); // Get the value by column header
                    
                    applyProbeAttributes(probeAttrResultVal, firewall, probeAttr, FIREWALLS_PREFIX);
                }
            }
            // Counts every verified row, whether it created a firewall or matched an existing one.
            successRows++;
        }

        // The same totals go to the class logger at debug level and to the probe logger at info
        // level.
        log.debug("CustomSQL final result for firewalls: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for firewalls: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }

}
