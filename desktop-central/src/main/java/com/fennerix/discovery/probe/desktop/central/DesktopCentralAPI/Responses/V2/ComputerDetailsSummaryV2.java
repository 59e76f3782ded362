/*
 * Groups the five summary sections of one computer's details response. Jackson binds each section
 * from its matching JSON key to its own V2 class, and plain getters return them unchanged.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerDetailsSummaryV2
{
    /**
     * Any section missing from the JSON stays null, so callers must check each getter result
     * before using it.
     */
    @JsonProperty("osSummary")
    private OSSummaryV2 osSummaryV2;

    @JsonProperty("assetSummary")
    private AssetSummaryV2 assetSummaryV2;

    @JsonProperty("diskUsageSummary")
    private DiskUsageSummaryV2 diskUsageSummaryV2;

    @JsonProperty("hardwareSummary")
    private HardwareSummaryV2 hardwareSummaryV2;

    @JsonProperty("generalSummary")
    private GeneralSummaryV2 generalSummaryV2;

    public OSSummaryV2 getOSSummaryV2() { return osSummaryV2; }

    public AssetSummaryV2 getAssetSummaryV2() { return assetSummaryV2; }

    public DiskUsageSummaryV2 getDiskUsageSummaryV2() { return diskUsageSummaryV2; }

    public HardwareSummaryV2 getHardwareSummaryV2() { return hardwareSummaryV2; }

    public GeneralSummaryV2 getGeneralSummaryV2() { return generalSummaryV2; }
}
