/*
 * Maps one installed-software entry from an inventory response with Jackson, and skips any JSON
 * property it does not declare. Each value is kept as the raw string Jackson read. A getter
 * converts it through ResponseHelper into an Optional only when called. The id and the installed
 * date come back as Long, and the name, version and manufacturer come back as String.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Installed.Software;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown=true)
public class InstalledSoftware {
	
	@JsonProperty("software_id")
	private String softwareId;
	
	@JsonProperty("software_name")
	private String softwareName;
	
	@JsonProperty("software_version")
	private String softwareVersion;
	
	@JsonProperty("sw_type")
	private String swType;
	
	@JsonProperty("installed_date")
	private String installedDate;
	
	
	@JsonProperty("manufacturer_name")
	private String manufacturerName;
	
	

	public Optional<Long> getSoftwareId() {
		return ResponseHelper.toOptLong(softwareId);
	}

	public Optional<String> getSoftwareName() {
		return ResponseHelper.toOptString(softwareName);
	}

	public Optional<String> getSoftwareVersion() {
		return ResponseHelper.toOptString(softwareVersion);
	}
	
	public Optional<Long> getInstalledDate() {
		return ResponseHelper.toOptLong(installedDate);
	}

	public Optional<String> getManufacturerName() {
		return ResponseHelper.toOptString(manufacturerName);
	}
	
	
}
