/*
 * Installed-apps response for a device: an array of MDMInstalledApplication, with error fields
 * inherited from MDMErrorResponse.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MDMInstalledApplications extends MDMErrorResponse {
    /**
     * Null when installed_apps is absent, for example in an error body.
     */
    @JsonProperty("installed_apps")
    private MDMInstalledApplication[] installedApps;

    public MDMInstalledApplication[] getInstalledApps() {
        return installedApps;
    }
}
