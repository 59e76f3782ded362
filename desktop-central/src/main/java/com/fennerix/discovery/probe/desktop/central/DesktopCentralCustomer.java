/*
 * Holds one Desktop Central customer's identity and the data fetched for it: system summaries,
 * computers with their detail and software summaries, and mobile devices with their groups, group
 * members, details and installed applications. Each collection is stored by reference through a
 * setter that replaces it whole. Every getter except the all-computers one returns a fresh empty
 * collection when nothing was set, but does not keep it. Accessors are synchronized on the
 * instance, except the four for all computers and the system summary.
 */
package com.fennerix.discovery.probe.desktop.central;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDevice;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDeviceDetails;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroup;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroupMembers;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMInstalledApplications;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary.SystemSummary;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerDetailsSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.SoftwareSummaryV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds the ID, name, email and company of a Desktop Central customer
 * together with the data fetched for it.
 */
public class DesktopCentralCustomer {

	/**
	 * The customer ID is handed out as a plain nullable String, while name, email and company come
	 * back wrapped in Optional.
	 */
	private String customerID;
	private String customerName;
	private String customerEmail;
	private String companyName;

	//System Summary
	private List<SystemSummary> systemSummary;
	
	// All Computers (v2)
	private List<ComputerV2> allComputersV2;
	// Computer Details Summaries (v2)
	private Map<String, ComputerDetailsSummaryV2> computerDetailsSummariesV2;
	// Software Summary (v2)
	private Map<String, List<SoftwareSummaryV2>> softwareSummaryV2;
	
	// Mobile devices
	private List<MDMDevice[]> mobiledevices;
	/**
	 * Each element of the device and group lists is an array of devices or groups, not a single
	 * one.
	 */
	private List<MDMGroup[]> mobiledevicesgroups;
	private Map<Long, MDMGroupMembers> mobiledevicegroupmembers;
	private Map<Long, MDMDeviceDetails> mobiledevicedetails;
	private Map<Long, MDMInstalledApplications> mobiledevicesinstalledapplications;

	public synchronized void setComputerDetailsSummariesV2 (Map<String, ComputerDetailsSummaryV2> computerDetailsSummariesV2) {
		this.computerDetailsSummariesV2 = computerDetailsSummariesV2;
	}

	public synchronized Map<String, ComputerDetailsSummaryV2> getComputerDetailsSummariesV2 () {
		// Because the getter falls back to a new HashMap, callers can iterate without null checks.
		// Entries put into that fallback map are lost, so data must go in through the setter.
		return computerDetailsSummariesV2 != null ? computerDetailsSummariesV2 : new HashMap<>();
	}

	/**
	 * Unlike the other collection getters, this returns null when no computer list was set, and it
	 * is not synchronized.
	 */
	public List<ComputerV2> getAllComputersV2()
	{
		return allComputersV2;
	}

	public void setAllComputersV2(List<ComputerV2> allComputersV2)
	{
		this.allComputersV2 = allComputersV2;
	}

	public synchronized Map<String, List<SoftwareSummaryV2>> getSoftwareSummaryV2() {
		return softwareSummaryV2 != null ? softwareSummaryV2 : new HashMap<>();
	}

	public synchronized void setSoftwareSummaryV2(Map<String, List<SoftwareSummaryV2>> softwareSummaryV2) {
		this.softwareSummaryV2 = softwareSummaryV2;
	}

	public synchronized String getCustomerID() {
		return customerID;
	}

	public synchronized List<MDMDevice[]> getMobileDevices() {
		return mobiledevices != null ? mobiledevices : new ArrayList<>();
	}

	/**
	 * Only the reference is kept and the list is not copied, so later changes the caller makes to
	 * the same list show through here.
	 */
	public synchronized void setMobileDevices(List<MDMDevice[]> mobiledevices) {
		this.mobiledevices = mobiledevices;
	}

	public synchronized void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * Optional.ofNullable yields an empty Optional when the name was never set or was set to null.
	 */
	public synchronized Optional<String> getCustomerName() {
		return Optional.ofNullable(customerName);
	}

	public synchronized void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public synchronized Optional<String> getCustomerEmail() {
		return Optional.ofNullable(customerEmail);
	}

	public synchronized void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public synchronized Optional<String> getCompanyName() {
		return Optional.ofNullable(companyName);
	}

	public synchronized void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Unlike most accessors here this is not synchronized. It still returns a new empty list when
	 * nothing was set.
	 */
	public List<SystemSummary> getSystemSummary() {
		return systemSummary != null ? systemSummary : new ArrayList<>();
	}

	public void setSystemSummary(List<SystemSummary> systemSummary) {
		this.systemSummary = systemSummary;
	}

	public synchronized Map<Long, MDMDeviceDetails> getMobiledevicedetails() {
		return mobiledevicedetails != null ? mobiledevicedetails : new HashMap<>();
	}

	public synchronized void setMobileDeviceDetails(Map<Long, MDMDeviceDetails> mobiledevicedetails) {
		this.mobiledevicedetails = mobiledevicedetails;
	}

	public synchronized Map<Long, MDMInstalledApplications> getMobiledevicesinstalledapplications() {
		return mobiledevicesinstalledapplications != null ? mobiledevicesinstalledapplications : new HashMap<>();
	}

	public synchronized void setMobiledevicesinstalledapplications(Map<Long, MDMInstalledApplications> mobiledevicesinstalledapplications) {
		this.mobiledevicesinstalledapplications = mobiledevicesinstalledapplications;
	}

	/**
	 * Groups follow the same pattern as devices: a list of arrays, with an empty list when unset.
	 */
	public synchronized List<MDMGroup[]> getMobiledevicesgroups() {
		return mobiledevicesgroups != null ? mobiledevicesgroups : new ArrayList<>();
	}

	public synchronized void setMobiledevicesgroups(
			List<MDMGroup[]> mobiledevicesgroups) {
		this.mobiledevicesgroups = mobiledevicesgroups;
	}

	public synchronized Map<Long, MDMGroupMembers> getMobiledevicegroupmembers() {
		return mobiledevicegroupmembers != null ? mobiledevicegroupmembers : new HashMap<>();
	}

	public synchronized void setMobiledevicegroupmembers(
			Map<Long, MDMGroupMembers> mobiledevicegroupmembers) {
		this.mobiledevicegroupmembers = mobiledevicegroupmembers;
	}

}
