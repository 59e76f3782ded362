/*
 * Binds one group entry, its id and its name, from a group-list response.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMGroup {
    /**
     * Primitive long, so 0 when group_id is absent.
     */
    @JsonProperty("group_id")
    private long groupID;

    /**
     * Bound from the JSON key "name".
     */
    @JsonProperty("name")
    private String groupName;


    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

}
