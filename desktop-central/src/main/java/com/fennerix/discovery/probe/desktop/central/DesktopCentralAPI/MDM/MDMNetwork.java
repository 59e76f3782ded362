/*
 * Binds the network section of a device-details response, keeping only the Wi-Fi MAC address.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMNetwork  {

    /**
     * Null when wifi_mac is absent.
     */
    @JsonProperty("wifi_mac")
    private String wifiMAC;

    public String getWifiMAC() {
        return wifiMAC;
    }
}
