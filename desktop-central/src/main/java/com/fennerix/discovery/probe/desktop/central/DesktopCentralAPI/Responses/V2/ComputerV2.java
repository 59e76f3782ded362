/*
 * Binds one computer entry from a V2 response and keeps every field, including times and ids, as
 * the raw JSON string with no parsing or validation. Unknown keys are dropped.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerV2
{
    /**
     * The JSON key here is "computerId", while customerID below uses "customerID". The annotation
     * values must match the response keys exactly, including case.
     */
    @JsonProperty("computerId")
    private String computerID;

    @JsonProperty("computerFullName")
    private String computerFullName;

    @JsonProperty("customerID")
    private String customerID;

    @JsonProperty("remoteOfficeName")
    private String remoteOfficeName;

    @JsonProperty("remoteOfficeID")
    private String remoteOfficeID;

    @JsonProperty("osName")
    private String osName;

    @JsonProperty("osVersion")
    private String osVersion;

    @JsonProperty("computerName")
    private String computerName;

    @JsonProperty("domainName")
    private String domainName;

    /**
     * The MAC and IP addresses each arrive as a single string and are stored exactly as sent.
     */
    @JsonProperty("macAddress")
    private String macAddress;

    @JsonProperty("ipAddress")
    private String ipAddress;

    /**
     * Timestamps are returned as text, unlike SystemSummary, which parses its times to Long, so
     * callers here must do their own conversion.
     */
    @JsonProperty("lastContactTime")
    private String lastContactTime;

    @JsonProperty("agentInstalledOn")
    private String agentInstalledOn;

    @JsonProperty("servicePack")
    private String servicePack;

    /**
     * Each getter returns the stored string directly, or null when the key was absent from the
     * JSON.
     */
    public String getComputerName() { return computerName; }

    public String getDomainName() { return domainName; }

    public String getMACAddress() { return macAddress; }

    public String getIPAddress() { return ipAddress; }

    public String getOSName() { return osName; }

    public String getOSVersion() { return osVersion; }

    public String getRemoteOfficeName() { return remoteOfficeName; }

    public String getRemoteOfficeID() { return remoteOfficeID; }

    public String getComputerFullName() { return computerFullName; }

    public String getComputerID() { return computerID; }

    public String getCustomerID() { return customerID; }

    public String getLastContactTime() { return lastContactTime; }

    public String getAgentInstalledOn() { return agentInstalledOn; }

    public String getServicePack() { return servicePack; }
}
