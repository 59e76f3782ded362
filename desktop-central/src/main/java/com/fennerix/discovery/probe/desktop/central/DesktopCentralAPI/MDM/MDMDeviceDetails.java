/*
 * Per-device detail response holding SIM entries, network info and the device id. It inherits the
 * error fields of MDMErrorResponse, so a failed call gives an object whose wasSuccessful is false
 * and whose data fields stay null or 0.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMDeviceDetails extends MDMErrorResponse {

    @JsonProperty("sims")
    private MDMSims[] sims;

    @JsonProperty("network")
    private MDMNetwork network;

    /**
     * Primitive, so 0 when device_id is absent, as in an error body.
     */
    @JsonProperty("device_id")
    private long deviceID;


    public MDMSims[] getSims() {
        return sims;
    }

    public MDMNetwork getNetwork() {
        return network;
    }

    public long getDeviceID() {
        return deviceID;
    }
}
