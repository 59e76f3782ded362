/*
 * Holds a group's member ids as strings, along with the inherited error fields for a failed call.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMGroupMembers extends MDMErrorResponse {

    /**
     * Stays null when member_ids is absent, for example in an error body.
     */
    @JsonProperty("member_ids")
    private String[] memberID;


    public String[] getMemberID() {
        return memberID;
    }
}
