/*
 * Groups the sections of one computer's detail summary, each bound by Jackson from its own JSON
 * key into a dedicated section type. Callers read a section through its getter and then ask that
 * section for typed values. No section is built or checked here, so a key missing from the
 * response leaves its getter returning null. Setters and getters pass references straight through.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerDetailsSummary {

    @JsonProperty("asset_summary")
    private AssetSummary assetSummary;
    @JsonProperty("computer_os_summary")
    private ComputerOSSummary computerOsSummary;
    @JsonProperty("computer_disk_summary")
    private ComputerDiskSummary computerDiskSummary;
    @JsonProperty("computer_summary")
    private ComputerSummary computerSummary;
    /**
     * This is the only multi-valued section: the response lists network adapters as a JSON array,
     * one ComputerNetworkAdapterSummary per element.
     */
    @JsonProperty("computer_network_adapter_summary")
    private ComputerNetworkAdapterSummary[] computerNetworkAdapterSummary;
    @JsonProperty("computer_hardware_summary")
    private ComputerHardwareSummary computerHardwareSummary;

    public void setAssetSummary(AssetSummary assetSummary) {
        this.assetSummary = assetSummary;
    }

    public void setComputerOsSummary(ComputerOSSummary computerOsSummary) {
        this.computerOsSummary = computerOsSummary;
    }

    public void setComputerDiskSummary(ComputerDiskSummary computerDiskSummary) {
        this.computerDiskSummary = computerDiskSummary;
    }

    public void setComputerSummary(ComputerSummary computerSummary) {
        this.computerSummary = computerSummary;
    }

    public void setComputerNetworkAdapterSummary(ComputerNetworkAdapterSummary[] computerNetworkAdapterSummary) {
        this.computerNetworkAdapterSummary = computerNetworkAdapterSummary;
    }

    public void setComputerHardwareSummary(ComputerHardwareSummary computerHardwareSummary) {
        this.computerHardwareSummary = computerHardwareSummary;
    }

    public AssetSummary getAssetSummary() {
        return assetSummary;
    }

    public ComputerOSSummary getComputerOsSummary() {
        return computerOsSummary;
    }

    public ComputerDiskSummary getComputerDiskSummary() {
        return computerDiskSummary;
    }

    public ComputerSummary getComputerSummary() {
        return computerSummary;
    }

    /**
     * Returns the stored array itself, so a write into one of its slots is seen by every holder of
     * this summary.
     */
    public ComputerNetworkAdapterSummary[] getComputerNetworkAdapterSummary() {
        return computerNetworkAdapterSummary;
    }

    public ComputerHardwareSummary getComputerHardwareSummary() {
        return computerHardwareSummary;
    }
}
