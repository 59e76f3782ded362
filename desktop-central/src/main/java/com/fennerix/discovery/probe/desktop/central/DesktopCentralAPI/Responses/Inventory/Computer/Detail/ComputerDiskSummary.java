/*
 * Carries disk usage figures for one computer, kept as raw strings from the JSON and converted
 * only when read. The two percentages go through ResponseHelper.toOptDouble and the three size
 * values through toOptInt.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerDiskSummary {

    /**
     * Percentages can have fractions and so become Double, while sizes are read as Integer. A size
     * written with a decimal part therefore goes through the integer conversion.
     */
    @JsonProperty("percent_used")
    private String percentUsed;
    @JsonProperty("total_size")
    private String totalSize;
    @JsonProperty("percent_free")
    private String percentFree;
    @JsonProperty("used_space")
    private String usedSpace;
    @JsonProperty("free_space")
    private String freeSpace;

    public void setPercentUsed(String percentUsed) {
        this.percentUsed = percentUsed;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public void setPercentFree(String percentFree) {
        this.percentFree = percentFree;
    }

    public void setUsedSpace(String usedSpace) {
        this.usedSpace = usedSpace;
    }

    public void setFreeSpace(String freeSpace) {
        this.freeSpace = freeSpace;
    }

    public Optional<Double> getPercentUsed() {
        return ResponseHelper.toOptDouble(percentUsed);
    }

    public Optional<Integer> getTotalSize() {
        return ResponseHelper.toOptInt(totalSize);
    }

    /**
     * Read on its own from percent_free: nothing here derives it from percent_used or checks that
     * the two add up to 100.
     */
    public Optional<Double> getPercentFree() {
        return ResponseHelper.toOptDouble(percentFree);
    }

    public Optional<Integer> getUsedSpace() {
        return ResponseHelper.toOptInt(usedSpace);
    }

    public Optional<Integer> getFreeSpace() {
        return ResponseHelper.toOptInt(freeSpace);
    }

}
