/*
 * Binds one page of a JSON response whose "remoteoffice" array Jackson fills, and exposes it to
 * the generic Page type.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class RemoteOfficePage extends Page<RemoteOffice>
{
    @JsonProperty("remoteoffice")
    public RemoteOffice[] remoteoffice;

    /**
     * Returns the bound array itself, or null when the response had no such key.
     */
    @Override
    public RemoteOffice[] getValues() { return remoteoffice; }
}
