/*
 * Binds one software row whose JSON keys carry dotted prefixes such as "invsw.". Its raw strings
 * are converted to Optional values through ResponseHelper when read.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SoftwareSummaryV2
{
    @JsonProperty("invsw.software_id")
    private String softwareId;

    @JsonProperty("invsw.software_version")
    private String softwareVersion;

    @JsonProperty("invsw.sw_type")
    private String swType;

    @JsonProperty("invswinstalled.installed_date")
    private String installedDate;

    @JsonProperty("invmanufacturer.manufacturer_name")
    private String manufacturerName;

    @JsonProperty("invsw.software_name")
    private String softwareName;

    /**
     * The id and install date go through toOptLong, and the names go through toOptString.
     * ResponseHelper, not this class, decides what counts as empty or unparsable.
     */
    public Optional<Long> getSoftwareId() { return ResponseHelper.toOptLong(softwareId); }

    public Optional<String> getSoftwareName() { return ResponseHelper.toOptString(softwareName); }

    public Optional<String> getSoftwareVersion() { return ResponseHelper.toOptString(softwareVersion); }

    public Optional<Long> getInstalledDate() { return ResponseHelper.toOptLong(installedDate); }

    public Optional<String> getManufacturerName() { return ResponseHelper.toOptString(manufacturerName); }

}
