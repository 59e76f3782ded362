/*
 * Binds a disk usage summary, with sizes as long and percentages as double, read straight from
 * JSON without deriving one from the other.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiskUsageSummaryV2
{
    /**
     * Primitive fields default to 0 when absent. Values are stored as sent, so used plus free need
     * not equal diskSize, and the two percentages need not add up to 100.
     */
    @JsonProperty("diskFreeSize")
    private long diskFreeSize;

    @JsonProperty("diskUsedPercentage")
    private double diskUsedPercentage;

    @JsonProperty("diskUsedSize")
    private long diskUsedSize;

    @JsonProperty("diskFreePercentage")
    private double diskFreePercentage;

    @JsonProperty("diskSize")
    private long diskSize;

    public long getDiskFreeSize() { return diskFreeSize; }

    public double getDiskUsedPercentage() { return diskUsedPercentage; }

    public long getDiskUsedSize() { return diskUsedSize; }

    public double getDiskFreePercentage() { return diskFreePercentage; }

    public long getDiskSize() { return diskSize; }
}
