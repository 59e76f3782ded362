package com.fennerix.discovery.probe.desktop.central;

import com.fennerix.discovery.Option;

/**
 * This allows us to test whether we want to inventory installed applications.
 */
public class DesktopCentralFlags {

	private final boolean ignoreInstalledApplications;

	public DesktopCentralFlags(Option<Boolean> asset) {

		// The cast unboxes the option value, so a null value throws NullPointerException here.
		ignoreInstalledApplications = asset.getValue();
	}

	public boolean inventoryInstalledApplications() {
		return !ignoreInstalledApplications;
	}
}
