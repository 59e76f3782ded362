/*
 * Binds the general section of a computer details response, reached through
 * ComputerDetailsSummaryV2.getGeneralSummaryV2. Every value, including ids, times and yes/no style
 * flags, is kept as the raw JSON string, and its getter returns it unchanged.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralSummaryV2
{
    @JsonProperty("customerID")
    private String customerID;

    @JsonProperty("lastBootTime")
    private String lastBootTime;

    @JsonProperty("resourceName")
    private String resourceName;

    /**
     * resourceID is a String here, while SystemSummary binds resource_id as an Integer, so
     * comparing the two needs a conversion.
     */
    @JsonProperty("resourceID")
    private String resourceID;

    /**
     * Scan and boot times are unparsed text. Convert them before comparing or sorting, because
     * string order need not follow time order.
     */
    @JsonProperty("lastSuccessfulScanTime")
    private String lastSuccessfulScanTime;

    @JsonProperty("domainName")
    private String domainName;

    @JsonProperty("osLanguage")
    private String osLanguage;

    @JsonProperty("macAddress")
    private String macAddress;

    /**
     * Flags such as isScanned, isVMEnabled and isServerOS are strings, not booleans, so callers
     * must compare their text instead of testing them directly.
     */
    @JsonProperty("isScanned")
    private String isScanned;

    @JsonProperty("isVMEnabled")
    private String isVMEnabled;

    @JsonProperty("licenseStatus")
    private String licenseStatus;

    @JsonProperty("isServerOS")
    private String isServerOS;

    @JsonProperty("ipAddress")
    private String ipAddress;

    @JsonProperty("currentLoggedUser")
    private String currentLoggedUser;

    @JsonProperty("primaryOwnerName")
    private String primaryOwnerName;

    @JsonProperty("operatingSystemID")
    private String operatingSystemID;

    @JsonProperty("lastLoggedUser")
    private String lastLoggedUser;

    /**
     * Every getter is a direct field read, and a key missing from the JSON leaves null.
     */
    public String getCustomerID() { return customerID; }

    public String getLastBootTime() { return lastBootTime; }

    public String getResourceName() { return resourceName; }

    public String getResourceID() { return resourceID; }

    public String getLastSuccessfulScanTime() { return lastSuccessfulScanTime; }

    public String getDomainName() { return domainName; }

    public String getOSLanguage() { return osLanguage; }

    public String getMacAddress() { return macAddress; }

    public String getIsScanned() { return isScanned; }

    public String getIsVMEnabled() { return isVMEnabled; }

    public String getLicenseStatus() { return licenseStatus; }

    public String getIsServerOS() { return isServerOS; }

    public String getIPAddress() { return ipAddress; }

    public String getOperatingSystemID() { return operatingSystemID; }

    public String getCurrentLoggedUser() { return currentLoggedUser; }

    public String getPrimaryOwnerName() { return primaryOwnerName; }

    public String getLastLoggedUser() { return lastLoggedUser; }
}
