/*
 * Holds total_record_count from a list response's metadata block.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Metadata {
    /**
     * An int, so 0 when the key is absent.
     */
    @JsonProperty("total_record_count")
    private int totalRecordCount;
}
