/*
 * Holds three counts read from an asset summary JSON object and skips any unknown keys.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetSummaryV2
{
    /**
     * These primitive int fields stay 0 when a key is absent, so a missing count cannot be told
     * apart from a real zero.
     */
    @JsonProperty("desktopAppsCount")
    private int desktopAppsCount;

    @JsonProperty("totalHardwaresCount")
    private int totalHardwaresCount;

    @JsonProperty("totalSoftwaresCount")
    private int totalSoftwaresCount;

    public int getDesktopAppsCount() { return desktopAppsCount; }

    public int getTotalHardwaresCount() { return totalHardwaresCount; }

    public int getTotalSoftwaresCount() { return totalSoftwaresCount; }

}
