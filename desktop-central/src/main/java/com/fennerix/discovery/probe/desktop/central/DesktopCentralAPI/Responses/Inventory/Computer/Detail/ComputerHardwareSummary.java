/*
 * Describes one computer's hardware as bound by Jackson from computer_hardware_summary. Most
 * values stay raw strings and come back wrapped by ResponseHelper.toOptString, while memory is
 * converted with toOptInt. device_type is the exception: Jackson turns it into a DeviceType while
 * binding, through that enum's forValue creator.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerHardwareSummary {

    @JsonProperty("memory")
    private String memory;
    /**
     * Shipping and warranty dates are kept and returned as text. No date parsing happens in this
     * class, so callers that compare dates must parse them themselves.
     */
    @JsonProperty("shipping_date")
    private String shippingDate;
    @JsonProperty("device_model")
    private String deviceModel;
    /**
     * Bound when the JSON is read, not on access: Jackson hands the device_type string to
     * DeviceType.forValue, so a value such as "Notebook" is already stored here as LAPTOP.
     */
    @JsonProperty("device_type")
    private DeviceType deviceType;
    @JsonProperty("serial_number")
    private String serialNumber;
    @JsonProperty("processor")
    private String processor;
    @JsonProperty("device_manufacturer")
    private String deviceManufacturer;
    @JsonProperty("warranty_expiry_date")
    private String warrantyExpiryDate;
    @JsonProperty("product_number")
    private String productNumber;

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public void setShippingDate(String shippingDate) {
        this.shippingDate = shippingDate;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setWarrantyExpiryDate(String warrantyExpiryDate) {
        this.warrantyExpiryDate = warrantyExpiryDate;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    /**
     * Memory is the only numeric field in this class and goes through integer conversion rather
     * than the string wrapper.
     */
    public Optional<Integer> getMemory() {
        return ResponseHelper.toOptInt(memory);
    }

    public Optional<String> getShippingDate() {
        return ResponseHelper.toOptString(shippingDate);
    }

    public Optional<String> getDeviceModel() {
        return ResponseHelper.toOptString(deviceModel);
    }

    /**
     * Unlike the other getters, this returns the enum itself with no Optional, and the result is
     * null when the response carried no device_type key.
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Optional<String> getSerialNumber() {
        return ResponseHelper.toOptString(serialNumber);
    }

    public Optional<String> getProcessor() {
        return ResponseHelper.toOptString(processor);
    }

    public Optional<String> getDeviceManufacturer() {
        return ResponseHelper.toOptString(deviceManufacturer);
    }

    public Optional<String> getWarrantyExpiryDate() {
        return ResponseHelper.toOptString(warrantyExpiryDate);
    }

    public Optional<String> getProductNumber() {
        return ResponseHelper.toOptString(productNumber);
    }

}
