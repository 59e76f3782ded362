/*
 * One group-list response: an array of MDMGroup plus raw paging JSON, with error fields inherited
 * from MDMErrorResponse.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMGroups extends MDMErrorResponse {
    @JsonProperty("groups")
    private MDMGroup[] groups;

    /**
     * Left as an untyped JsonNode, so callers read the paging keys themselves.
     */
    @JsonProperty("paging")
    private JsonNode paging;

    public MDMGroup[] getGroups() {
        return groups;
    }

    public JsonNode getPaging() {
        return paging;
    }
}
