/*
 * Reads per-system patch and scan times and a resource id from JSON. The times are kept as strings
 * and are parsed to numbers only when read, with -1 as the fallback.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemSummary
{
    @JsonProperty("last_patched_time")
    private String lastPatchedTime;
    @JsonProperty("last_scan_time")
    private String lastScanTime;
    @JsonProperty("resource_id")
    private Integer resourceID;

    /**
     * Null or non-numeric text such as "abc" yields -1 instead of an exception, while "1700"
     * yields 1700.
     */
    public Long getLastPatchedTime()
    {
        if (lastPatchedTime != null)
        {
            try
            {
                return Long.parseLong(lastPatchedTime);
            }
            catch (NumberFormatException e) {}
        }
        return -1l;
    }

    /**
     * Uses the same -1 fallback as getLastPatchedTime for null or unparsable text.
     */
    public Long getLastScanTime()
    {
        if (lastScanTime != null)
        {
            try
            {
                return Long.parseLong(lastScanTime);
            }
            catch (NumberFormatException e) {}
        }
        return -1l;
    }

    public Integer getResourceID() { return resourceID; }
}
