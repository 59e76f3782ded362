/*
 * Base for paged list responses. It adds the metadata block to the error fields, and each subclass
 * supplies its items through getList.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class MDMListResponse<A> extends MDMErrorResponse {
    @JsonProperty("metadata")
    private Metadata metadata;

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Implementations return the parsed item array.
     */
    abstract public A[] getList();
}
