/*
 * Unwraps the outer compdetailssummary object of the response. Jackson sets the private field
 * directly through its annotation, since the class has no setter.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerDetailsSummaryWrapp {

    @JsonProperty("compdetailssummary")
    private ComputerDetailsSummary compdetailssummary;

    public ComputerDetailsSummary getCompdetailssummary() {
        return compdetailssummary;
    }
}
