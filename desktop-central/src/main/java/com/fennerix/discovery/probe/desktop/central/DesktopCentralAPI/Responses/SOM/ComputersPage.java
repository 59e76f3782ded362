/*
 * Binds the computers array of a som/computers response and exposes it through Page's getValues,
 * in the same way SoftwareComputerPage exposes its entries.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class ComputersPage extends Page<Computer>
{
    @JsonProperty("computers")
    private Computer[] computers;

    /**
     * Returns the entries bound from the "computers" key. This is null when that key is absent
     * from the response.
     */
    @Override
    public Computer[] getValues() { return computers; }
}
