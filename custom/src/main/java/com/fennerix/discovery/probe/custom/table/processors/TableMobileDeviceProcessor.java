/*
 * Turns each verified row into a MobileDevice ComputerSystem element, keyed by Name plus whichever
 * of Asset Serial Number and IMEI are present. processResult passes every row through
 * preVerifyRow, resets the cursor, then handles each row that passes verifyRow. It counts passed
 * and rejected rows for the summary log. Spaces are stripped from the IMEI once. That cleaned
 * value is used for the key, for the customIMEI attribute and, in place of the raw column value,
 * for the IMEI column's probe attributes. Rows whose key already exists add nothing.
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
import com.fennerix.discovery.probe.custom.table.assets.TableMobileDeviceVerifier;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Set;

/**
 * @description Processor for TableConnectorResult
 */
public class TableMobileDeviceProcessor extends CustomProbeProcessor<TableConnectorResult> {

    private static transient Logger log = LoggerFactory.getLogger(TableMobileDeviceProcessor.class);

    /**
     * Used for the instance ID and as the prefix given to the probe-attribute helpers.
     */
    private final String MOBILE_PREFIX = "customprobe.mobile";

    private static final String NAME = "Name";
    private static final String ASSET_SERIAL_NUMBER = "Asset Serial Number";
    private static final String IMEI = "IMEI";

    public TableMobileDeviceProcessor(ProbeAttributeHandler probeAttributeHandler, ProbeLogger probeLogger) {
        super(probeLogger, probeAttributeHandler);
    }

    @Override
    public void processResult(CachingModelInstanceImpl rootComputerSystem, TableConnectorResult result) throws CustomProbeException {
        TableMobileDeviceVerifier tableMobileDeviceVerifier = new TableMobileDeviceVerifier(getProbeLogger());
        result.setFirstRow();

        while(result.nextRow()) {
            tableMobileDeviceVerifier.preVerifyRow(result);
        }

        // A row counts as a success once verified, whether or not it created an element.
        int successRows = 0;
        int failRows = 0;

        result.setFirstRow();

        while(result.nextRow()) {
            if(!tableMobileDeviceVerifier.verifyRow(result)) {
                failRows++;
                continue;
            }
            Object mobileComputerSystemObj = null;
            String assetSerialNumber = result.getString(ASSET_SERIAL_NUMBER);
            String imei = result.getString(IMEI);
            // Null and empty are both treated as missing; a missing serial or IMEI is left out of
            // the key and out of the custom attributes.
            boolean isAssetSerialNumberNoVal = assetSerialNumber == null || assetSerialNumber.isEmpty();
            boolean isIMEINoVal = imei == null || imei.isEmpty();

            if(!isIMEINoVal){
                // Only the space character is removed; tabs, dashes and other separators stay in
                // the value.
                imei = imei.replaceAll(" ", ""); // Remove all spaces
            }
            // Example: Name "Tab", no serial and IMEI "35 12 34" give
            // "customprobe.mobile.Tab.351234"; with serial "S1" the key becomes
            // "customprobe.mobile.Tab.S1.351234".
            String mobileDeviceID = MOBILE_PREFIX + "." + result.getString(NAME);

            if(!isAssetSerialNumberNoVal){
                mobileDeviceID = mobileDeviceID + "." + result.getString(ASSET_SERIAL_NUMBER);
            }
            if(!isIMEINoVal){
                mobileDeviceID = mobileDeviceID + "." + imei;
            }

            ComputerSystem mobileDevice = rootComputerSystem.getElement(ComputerSystem.class, mobileDeviceID);
            // Only a new key creates a device; a later row with the same Name, serial and IMEI is
            // counted as successful but changes nothing.
            if(mobileDevice == null){
                mobileDevice = new ComputerSystem(rootComputerSystem);

                mobileDevice.setInstanceID(mobileDeviceID);
                mobileDevice.setElementName("MobileDevice");

                mobileDevice.setName(result.getString(NAME));

                if(!isAssetSerialNumberNoVal){
                    mobileDevice.setCustomAttribute("customAssetSerialNumber", result.getString(ASSET_SERIAL_NUMBER));
                }

                if(!isIMEINoVal){
                    mobileDevice.setCustomAttribute("customIMEI", imei);
                }

                Set<String> colList = result.getColumns();
                for (String columnName : colList ) {
                    for( Object o : result.getObjects(columnName)){
                        // For the IMEI column the cleaned imei is reported once per raw value in
                        // place of that value. The test is on null only, so an empty IMEI is
                        // reported as the empty string.
                        if(imei != null && columnName.equals(IMEI)){
                            reportAvailableProbeAttributes(ProbeAttributeTarget.MOBILE_DEVICE, MOBILE_PREFIX, columnName, imei);
                        }else{
                            reportAvailableProbeAttributes(ProbeAttributeTarget.MOBILE_DEVICE, MOBILE_PREFIX, columnName, o);
                        }
                    }
                }

                // A probe attribute the device already holds is skipped, so values set above are
                // not overwritten.
                for (ProbeAttribute pat: getProbeAttributes(ProbeAttributeTarget.MOBILE_DEVICE)) {
                    if(mobileDevice.getCustomAttribute(pat.getCustomAttributeName()) != null){
                        continue;
                    }
                    // When a probe attribute resolves to the IMEI column, the space-free value is
                    // applied instead of the raw column value.
                    if(imei != null && getAttributeColumnName(pat.getAttributeName(), MOBILE_PREFIX).equals(IMEI)){
                        applyProbeAttributes(imei, mobileDevice, pat, MOBILE_PREFIX);
                    }else{
                        applyProbeAttributes(result.getObject(getAttributeColumnName(pat.getAttributeName(), MOBILE_PREFIX)), mobileDevice, pat, MOBILE_PREFIX);
                    }
                }
            }
            successRows++;
        }

        log.debug("CustomSQL final result for mobile devices: Successful rows: " + successRows + ". Failed rows: " + failRows);
        getProbeLogger().info("CustomSQL final result for mobile devices: Successful rows: " + successRows + ". Failed rows: " + failRows);
    }
}
