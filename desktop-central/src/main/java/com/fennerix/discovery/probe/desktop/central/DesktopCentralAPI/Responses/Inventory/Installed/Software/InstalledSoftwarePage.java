/*
 * Holds one page of installed-software results. Jackson fills the array from the
 * "installedsoftware" property, and getValues hands that same array to the generic Page base.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Installed.Software;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class InstalledSoftwarePage extends Page<InstalledSoftware>{
	
	@JsonProperty("installedsoftware")
	private InstalledSoftware[] installedSoftware;

	@Override
	public InstalledSoftware[] getValues() {
		return this.installedSoftware;
	}
	
}
