/*
 * Binds the hardware section of a computer details response, reached through
 * ComputerDetailsSummaryV2.getHardwareSummaryV2. Descriptive fields are strings and memory is a
 * number.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HardwareSummaryV2
{
    @JsonProperty("computerModel")
    private String computerModel;

    /**
     * ramMemory is a primitive long, so a missing key reads as 0. No unit conversion happens here.
     */
    @JsonProperty("ramMemory")
    private long ramMemory;

    @JsonProperty("computerManufacturer")
    private String computerManufacturer;

    /**
     * processorNames is bound as one string, not as a list.
     */
    @JsonProperty("processorNames")
    private String processorNames;

    @JsonProperty("serviceTag")
    private String serviceTag;

    @JsonProperty("computerType")
    private String computerType;

    public String getComputerModel() { return computerModel; }

    public long getRamMemory() { return ramMemory; }

    public String getComputerManufacturer() { return computerManufacturer; }

    public String getProcessorNames() { return processorNames; }

    public String getServiceTag() { return serviceTag; }

    public String getComputerType() { return computerType; }
}
