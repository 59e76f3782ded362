/*
 * One page of a device-list response: the devices array, a delta token and raw paging JSON.
 * getList exposes the devices through the MDMListResponse contract that generic list handling
 * relies on.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMDevices extends MDMListResponse<MDMDevice> {

    @JsonProperty("devices")
    private MDMDevice[] devices;

    @JsonProperty("delta-token")
    private String deltaToken;

    /**
     * Paging is kept as an untyped JsonNode, so callers read its keys themselves.
     */
    @JsonProperty("paging")
    private JsonNode paging;


    public MDMDevice[] getDevices() {
        return devices;
    }

    public String getDeltaToken() {
        return deltaToken;
    }

    public JsonNode getPaging() {
        return paging;
    }

    @Override
    public MDMDevice[] getList() {
        // When the devices key is missing, for example in an error body, this gives an empty array
        // so loops need no null check; getDevices still returns null in that case.
        return devices != null ? devices : new MDMDevice[0];
    }
}
