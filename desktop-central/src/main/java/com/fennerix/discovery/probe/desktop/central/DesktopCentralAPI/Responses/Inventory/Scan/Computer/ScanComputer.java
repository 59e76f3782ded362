/*
 * Maps one scanned computer from an inventory scan response with Jackson, and skips unknown JSON
 * properties. Every value is stored as the raw JSON string and converted in its getter through
 * ResponseHelper. Timestamps go through toOptTime, the resource id through toOptInt and the
 * logged-on users through toStringArray. The mac_address and ip_address strings have no public
 * getters. They are passed unconverted to AbstractMacAndIPResponse through its two protected
 * overrides.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Scan.Computer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.AbstractMacAndIPResponse;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ScanComputer extends AbstractMacAndIPResponse {

	@JsonProperty("branch_office_name")
	private String branchOfficeName;

	@JsonProperty("agent_installed_on")
	private String agentInstalledOn;

	@JsonProperty("agent_last_contact_time")
	private String agentLastContactTime;

	@JsonProperty("mac_address")
	private String macAddress;

	@JsonProperty("agent_logged_on_users")
	private String agentLoggedOnUsers;

	@JsonProperty("last_sync_time")
	private String lastSyncTime;

	@JsonProperty("ip_address")
	private String ipAddress;

	@JsonProperty("resource_id")
	private String resourceId;

	@JsonProperty("last_successful_scan")
	private String lastSuccessfulScan;

	/**
	 * An explicit no-argument constructor lets Jackson create the object before it sets the
	 * annotated private fields by reflection.
	 */
	public ScanComputer() {

	}

	public Optional<String> getBranchOfficeName() {
		return ResponseHelper.toOptString(branchOfficeName);
	}

	public Optional<Long> getAgentInstalledOn() {
		return ResponseHelper.toOptTime(agentInstalledOn);
	}

	public Optional<Long> getAgentLastContactTime() {
		return ResponseHelper.toOptTime(agentLastContactTime);
	}

	
	/**
	 * Unlike the other getters, this returns an array rather than an Optional.
	 * ResponseHelper.toStringArray turns the single raw string into that array.
	 */
	public String[] getAgentLoggedOnUsers() {
		return ResponseHelper.toStringArray(agentLoggedOnUsers);
	}

	
	public Optional<Long> getLastSyncTime() {
		return ResponseHelper.toOptTime(lastSyncTime);
	}

	public Optional<Integer> getResourceId() {
		return ResponseHelper.toOptInt(resourceId);
	}

	public Optional<Long> getLastSuccessfulScan() {
		return ResponseHelper.toOptTime(lastSuccessfulScan);
	}

	@Override
	protected String getMACAdress() {
		return macAddress;
	}

	@Override
	protected String getIPAdresses() {
		return ipAddress;
	}

}
