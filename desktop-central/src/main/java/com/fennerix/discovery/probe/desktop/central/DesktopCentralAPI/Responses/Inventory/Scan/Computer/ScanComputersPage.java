/*
 * Holds one page of scanned computers. Jackson fills the array from the "scancomputers" property,
 * and getValues returns it to the Page base.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Scan.Computer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class ScanComputersPage extends Page<ScanComputer> {
	@JsonProperty("scancomputers")
	private ScanComputer[] scancomputers;

	@Override
	public ScanComputer[] getValues() {
		return this.scancomputers;
	}
}
