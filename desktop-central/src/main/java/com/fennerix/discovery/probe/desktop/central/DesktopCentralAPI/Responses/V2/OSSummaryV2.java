/*
 * Binds the OS section of a computer details response, reached through
 * ComputerDetailsSummaryV2.getOSSummaryV2, and stores each value as a string.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OSSummaryV2
{
    @JsonProperty("licenseType")
    private String licenseType;

    @JsonProperty("osCDKey")
    private String osCDKey;

    @JsonProperty("productID")
    private String productID;

    @JsonProperty("registeredTO")
    private String registeredTO;

    @JsonProperty("installedSystemDrive")
    private String installedSystemDrive;

    /**
     * This osVersion and ComputerV2's osVersion map the same JSON key name, but in different
     * response objects.
     */
    @JsonProperty("osVersion")
    private String osVersion;

    @JsonProperty("operatingSystem")
    private String operatingSystem;

    /**
     * Getters return fields unchanged, or null for keys absent from the JSON.
     */
    public String getOSCDKey() { return osCDKey; }

    public String getRegisteredTO() { return registeredTO; }

    public String getOSVersion() { return osVersion; }

    public String getOperatingSystem() { return operatingSystem; }

    public String getProductID() { return productID; }
}
