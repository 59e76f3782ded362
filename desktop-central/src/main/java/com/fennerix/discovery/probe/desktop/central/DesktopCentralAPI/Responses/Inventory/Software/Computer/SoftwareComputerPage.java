/*
 * Adapts the list of computers a software is installed on to the generic Page type, so code
 * working on Page reads the entries through getValues without knowing their JSON key.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.Computer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class SoftwareComputerPage extends Page<SoftwareComputer> {
	/**
	 * Bound to the "computers" key. getValues returns this array itself, which is null when the key
	 * is absent.
	 */
	@JsonProperty("computers")
	private SoftwareComputer[] computers;

	@Override
	public SoftwareComputer[] getValues() {
		return this.computers;
	}
}
