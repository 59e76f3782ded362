/*
 * Binds one page of system summaries from the "allsystems" JSON array, ignoring other keys, and
 * exposes it through the generic Page type.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemSummaryPage extends Page<SystemSummary>
{
    @JsonProperty("allsystems")
    public SystemSummary[] allsystems;

    /**
     * Returns null when the key is missing.
     */
    @Override
    public SystemSummary[] getValues()
    {
        return allsystems;
    }
}
