/*
 * Binds one SIM entry of a device-details response, keeping only its phone number.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMSims  {

    /**
     * Null when phone_number is absent.
     */
    @JsonProperty("phone_number")
    private String phone_number;

    public String getPhoneNumber() {
        return phone_number;
    }
}
