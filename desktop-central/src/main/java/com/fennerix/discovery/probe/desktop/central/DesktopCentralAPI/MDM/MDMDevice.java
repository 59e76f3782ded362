/*
 * Jackson-bound model of one device entry in an MDM device list. Each private field is filled from
 * the JSON key named in its annotation and read back through a getter, with no setters or other
 * logic.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys in the device JSON are skipped rather than failing deserialization, so extra server
 * fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMDevice {


    /**
     * Primitive longs such as managed_status, device_id and last_contact_time stay 0 when the key
     * is absent, so a real 0 cannot be told apart from a missing value.
     */
    @JsonProperty("managed_status")
    private long managedStatus;

    @JsonProperty("device_id")
    private long deviceId;

    @JsonProperty("device_capacity")
    private String deviceCapacity;

    @JsonProperty("last_contact_time")
    private long lastContactTime;

    @JsonProperty("os_version")
    private String osVersion;

    @JsonProperty("product_name")
    private String productName;

    @JsonProperty("device_name")
    private String deviceName;

    @JsonProperty("platform_type")
    private String platformType;

    @JsonProperty("model")
    private String model;

    @JsonProperty("udid")
    private String udid;

    /**
     * This is a boxed Long, unlike the other numeric fields, so a missing or null customer_id
     * reads back as null rather than 0.
     */
    @JsonProperty("customer_id")
    private Long customerid;

    @JsonProperty("serial_number")
    private String serialNumber;

    /**
     * Read from a JSON array; getImei returns this same array, so a caller that changes its
     * elements changes the device.
     */
    @JsonProperty("imei")
    private String[] imei;

    @JsonProperty("user")
    private MDMUser user;


    public long getManagedStatus() {
          return managedStatus;
    }

    public long getDeviceID() {
        return deviceId;
    }

    public String getDeviceCapacity() {
        return deviceCapacity;
    }

    public long getLastContactTime() {
        return lastContactTime;
    }

    public  String getOsVersion() {
        return osVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlatformType() {
        return platformType;
    }

    public String[] getImei() {
        return imei;
    }

    public String getModel() {
        return model;
    }

    public String getUdid() {
        return udid;
    }

    public Long getCustomerID() {
        return customerid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public MDMUser getUser() {
        return user;
    }
}
