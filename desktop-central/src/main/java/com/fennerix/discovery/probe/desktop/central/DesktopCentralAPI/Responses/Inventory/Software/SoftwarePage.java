/*
 * Holds one page of software entries. Jackson fills the array from the "software" property, and
 * getValues returns it to the Page base.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class SoftwarePage extends Page<Software> {
	@JsonProperty("software")
	private Software[] software;

		@Override
		public Software[] getValues() {
			return this.software;
		}
}
