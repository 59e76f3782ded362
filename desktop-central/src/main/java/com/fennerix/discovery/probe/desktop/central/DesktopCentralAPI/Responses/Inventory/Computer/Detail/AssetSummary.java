/*
 * Holds counts from the asset_summary section of a computer detail response: software totals split
 * by category, plus a hardware total. Jackson fills the five raw strings through the annotated
 * fields and setters. Each getter turns its string into an Optional<Integer> through
 * ResponseHelper.toOptInt at read time.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

/**
 * JSON keys with no matching field are skipped instead of failing deserialization, so extra fields
 * the server adds do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetSummary {
    /**
     * Counts are stored as the text that was received, not as numbers, so the text is only
     * interpreted when a getter runs.
     */
    @JsonProperty("noncommercial_software")
    private String noncommercialSoftware;
    @JsonProperty("commercial_software")
    private String commercialSoftware;
    @JsonProperty("total_software")
    private String totalSoftware;
    @JsonProperty("prohibited_software")
    private String prohibitedSoftware;
    @JsonProperty("total_hardware")
    private String totalHardware;

    public void setNoncommercialSoftware(String noncommercialSoftware) {
        this.noncommercialSoftware = noncommercialSoftware;
    }

    public void setCommercialSoftware(String commercialSoftware) {
        this.commercialSoftware = commercialSoftware;
    }

    public void setTotalSoftware(String totalSoftware) {
        this.totalSoftware = totalSoftware;
    }

    public void setProhibitedSoftware(String prohibitedSoftware) {
        this.prohibitedSoftware = prohibitedSoftware;
    }

    public void setTotalHardware(String totalHardware) {
        this.totalHardware = totalHardware;
    }

    /**
     * The string is converted again on every call, so callers that read the value repeatedly pay
     * for the conversion each time.
     */
    public Optional<Integer> getNoncommercialSoftware() {
        return ResponseHelper.toOptInt(noncommercialSoftware);
    }

    public Optional<Integer> getCommercialSoftware() {
        return ResponseHelper.toOptInt(commercialSoftware);
    }

    public Optional<Integer> getTotalSoftware() {
        return ResponseHelper.toOptInt(totalSoftware);
    }

    public Optional<Integer> getProhibitedSoftware() {
        return ResponseHelper.toOptInt(prohibitedSoftware);
    }

    public Optional<Integer> getTotalHardware() {
        return ResponseHelper.toOptInt(totalHardware);
    }


}
