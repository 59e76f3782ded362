/*
 * Turns verified rows of a table result into FlatPanel display elements in the model. The result
 * is walked twice: first every row goes to the verifier's preVerifyRow, then each row is checked
 * with verifyRow, and failing rows are counted and skipped. The instance ID is built from Name,
 * with Asset Serial Number and Device ID added only when they hold text. An element is created
 * only for an unseen ID; it gets friendlyName, serial and device ID custom attributes and any
 * probe attributes that are still unset. Totals are logged when the loop ends.
 */
package com.fennerix.discovery.probe.custom.table.processors;

import com.fennerix.cim.device.userdevices.Display;
import com.fennerix.cim.device.userdevices.FlatPanel;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.CustomProbeProcessor;
import com.fennerix.discovery.probe.custom.table.assets.TableDisplayDeviceVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

public class TableDisplayDeviceProcessor extends CustomProbeProcessor<TableConnectorResult> {
    private static transient Logger log = LoggerFactory.getLogger(TableDisplayDeviceProcessor.class);
    private final String DISPLAY_DEVICE_PREFIX = "customprobe.display.device";



    // Column names
    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";
    private static final String DEVICE_ID = "Device ID";

    public TableDisplayDeviceProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }


    @Override
    public void processResult(CachingModelInstanceImpl model, TableConnectorResult result) {
        TableDisplayDeviceVerifier sqlDisplayDeviceVerifier = new TableDisplayDeviceVerifier(getProbeLogger());

        // Run through verifier pre-filtering rows
        result.setFirstRow();
        // Every row is pre-scanned before the verification pass, so the verifier has seen the
        // whole result first.
        while (result.nextRow()) {
            sqlDisplayDeviceVerifier.preVerifyRow(result);
        }
        
        int successRows = 0;
        int failRows = 0;



        // The cursor is rewound so the verification pass starts again from the first row.
        result.setFirstRow();
        while (result.nextRow()) {
            // Reset to null for each row, and assigned only inside the probe attribute loop.
            Object probeAttrResultVal = null;

            if (!sqlDisplayDeviceVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }


            String name = result.getString(NAME);
            String assetSerialNumber = result.getString(ASSET_SERIAL_NUMBER);
            String deviceId = result.getString(DEVICE_ID);

            // Null and the empty string are treated alike for both optional fields.
            boolean assetSerialFieldEmpty = assetSerialNumber == null || assetSerialNumber.isEmpty();
            boolean deviceIdFieldEmpty = deviceId == null || deviceId.isEmpty();


            // For example, Name "Mon1", an empty serial and Device ID "D7" give
            // "customprobe.display.device.Mon1.D7". With serial "S5" as well, the ID is
            // "customprobe.display.device.Mon1.S5.D7".
            String instanceID = DISPLAY_DEVICE_PREFIX + "." + name;

             // Generate dynamic instance id with optional fields. Add to this as you add more fields from SQL query
            if (!assetSerialFieldEmpty) {
                instanceID = instanceID + "." + assetSerialNumber;
            }
            if (!deviceIdFieldEmpty) {
                instanceID = instanceID + "." + deviceId;
            }


            // The lookup and the creation both use FlatPanel, and the element is held through its
            // Display type.
            Display displayDevice = model.getElement(FlatPanel.class, instanceID); 
            if (displayDevice == null) {

                displayDevice = new FlatPanel(model);
                displayDevice.setInstanceID(instanceID); 

                // Set element name
                displayDevice.setElementName("DisplayDevice");


                // Set custom attributes here. Add here as you add more custom fields beyond name here to query
                if (name != null && !name.isEmpty()) {
                    // Name is stored only as the friendlyName custom attribute, and only when it
                    // holds text. setName is not called for displays.
                    displayDevice.setCustomAttribute("friendlyName", result.getString(NAME));
                } 
                
                if (!assetSerialFieldEmpty) {
                        displayDevice.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));
                } 
                if (!deviceIdFieldEmpty) {
                        // Uses the already-read deviceId, which holds the same value as the
                        // column.
                        displayDevice.setCustomAttribute("customDeviceID", deviceId);
                } 


                // Find all fields and set to probe attribute match tree
                for (String attr : result.getColumns()) {
                    // Each column and every value getObjects returns for it are reported under the
                    // display device prefix.
                    for(Object rowObj : result.getObjects(attr)) {
                        reportAvailableProbeAttributes(ProbeAttributeTarget.DISPLAY_DEVICE, DISPLAY_DEVICE_PREFIX, attr, rowObj);
                    } 
                }

                // Apply matching probe attributes not already set
                for (ProbeAttribute probeAttr : getProbeAttributes(ProbeAttributeTarget.DISPLAY_DEVICE)) {
                    // Attributes already set above, such as friendlyName or customDeviceID, are
                    // not overwritten by probe attributes.
                    if (displayDevice.getCustomAttribute(probeAttr.getCustomAttributeName()) != null) continue;

                    String probeAttrColumnName = getAttributeColumnName(probeAttr.getAttributeName(), DISPLAY_DEVICE_PREFIX); 
                    // The value is read from the current row by the column name mapped to this
                    // attribute.
                    probeAttrResultVal = result.getObject(probeAttrColumnName);
                    
                    applyProbeAttributes(probeAttrResultVal, displayDevice, probeAttr, DISPLAY_DEVICE_PREFIX);
                }
            }
            // Counts every verified row, whether it created a new element or matched an existing
            // one.
            successRows++;
        }


        // The same totals go to the class logger at debug level and to the probe logger at info
        // level.
        log.debug("CustomSQL final result for display devices: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for display devices: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }

}
