/*
 * Holds the state that the Desktop Central probe shares between fetching and populating: the
 * customers to fetch from, the two mobile-device ignore settings and parsing errors keyed by URL.
 * Customers are appended one at a time and read back as a list, while parsing errors are recorded
 * under a private lock.
 */
package com.fennerix.discovery.probe.desktop.central;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseParsingError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class caches all information retrieved by the
 * DesktopCentralProbe from a Desktop Central Server
 */
public class DesktopCentralCache {

	/**
	 * This lock guards only the parsing-error map, and being transient it is left out of Java
	 * serialization.
	 */
	private final transient Object syncObject = new Object();

	// When fetching, here's the Desktop Central Customers to fetch from
	private List<DesktopCentralCustomer> dcCustomers;
	/**
	 * These settings stay null until the probe sets them, so readers must handle null.
	 */
	private Boolean ignoreMobileDevices;
	private Boolean ignoreMobileDevicesInstalledApplications;

	// Parsing errors keyed by url
	private Map<String, ResponseParsingError> parsingErrors;

	public void addDesktopCentralCustomer(DesktopCentralCustomer dcCustomer) {
		if (dcCustomers == null) {
			dcCustomers = new ArrayList<>();
		}

		dcCustomers.add(dcCustomer);
	}

	/**
	 * When no customer was added, this returns a new empty list each time without storing it, so
	 * adding to that list registers nothing.
	 */
	public List<DesktopCentralCustomer> getDesktopCentralCustomers() {
		return (dcCustomers == null) ? new ArrayList<>() : dcCustomers;
	}

	public int numberOfDesktopCentralCustomers() {
		return dcCustomers == null ? 0 : dcCustomers.size();
	}

	public Boolean getIgnoreMobileDevices() {
		return ignoreMobileDevices;
	}

	public void setIgnoreMobileDevices(Boolean ignoreMobileDevices) {
		this.ignoreMobileDevices = ignoreMobileDevices;
	}

	public Boolean getIgnoreMobileDevicesInstalledApplications() {
		return ignoreMobileDevicesInstalledApplications;
	}

	public void setIgnoreMobileDevicesInstalledApplications(
			Boolean ignoreMobileDevicesInstalledApplications) {
		this.ignoreMobileDevicesInstalledApplications = ignoreMobileDevicesInstalledApplications;
	}


	/**
	 * A null URL or a null error is dropped, and a second error for the same URL replaces the
	 * first.
	 */
	public void addParsingError(String url, ResponseParsingError error) {
		if (url == null)
			return;

		if (error == null)
			return;

		synchronized (syncObject) {
			if (parsingErrors == null)
				parsingErrors = new HashMap<String, ResponseParsingError>();

			parsingErrors.put(url, error);
		}
	}
}
