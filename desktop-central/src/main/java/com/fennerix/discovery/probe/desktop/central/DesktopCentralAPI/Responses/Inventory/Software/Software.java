/*
 * Maps one software catalog entry from an inventory response with Jackson, and skips undeclared
 * JSON properties. All twenty values are held as raw strings. Each getter converts its own field
 * through ResponseHelper into an Optional of String, Integer or a Long time. Equality and hashing
 * look only at the raw strings of ten identifying fields. So two entries that differ only in
 * counts, detection time, display name, comments, compliance or usage flags compare equal and
 * collapse together in hash-based collections.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Software {

    /**
     * Every field stays the string Jackson read. The type in each trailing comment is what the
     * matching getter returns after conversion.
     */
    @JsonProperty("manufacturer_id")
    private String manufacturerId;           // String, optional

    @JsonProperty("detected_time")
    private String detectedTime;             // Long, optional

    @JsonProperty("comments")
    private String comments;                 // String, optional

    @JsonProperty("total_copies")
    private String totalCopies;              // Integer, optional

    @JsonProperty("manufacturer_name")
    private String manufacturerName;         // String, optional

    @JsonProperty("display_name")
    private String displayName;              // String, optional

    @JsonProperty("sw_family")
    private String swFamily;                 // Integer, optional

    @JsonProperty("managed_installations")
    private String managedInstallations;     // Integer, optional

    @JsonProperty("remaining_copies")
    private String remainingCopies;          // Integer, optional

    @JsonProperty("software_id")
    private String softwareId;               // Integer, optional

    @JsonProperty("sw_category_name")
    private String swCategoryName;           // String, optional

    @JsonProperty("software_compliance_description")
    private String softwareComplianceDescription; // String, optional

    @JsonProperty("installed_format")
    private String installedFormat;          // String, optional

    @JsonProperty("compliant_status")
    private String compliantStatus;          // String, optional

    @JsonProperty("software_name")
    private String softwareName;             // String, optional

    @JsonProperty("software_version")
    private String softwareVersion;          // String, optional

    @JsonProperty("sw_type")
    private String swType;                   // Integer, optional

    @JsonProperty("is_usage_prohibited")
    private String isUsageProhibited;        // Integer, optional

    @JsonProperty("network_installations")
    private String networkInstallations;     // Integer, optional

    @JsonProperty("managed_sw_id")
    private String managedSwId;              // Integer, optional

    
    /**
     * Jackson needs this no-argument constructor to create the object before it fills the
     * annotated fields.
     */
    public Software() {
    	
    }
    
    
	public Optional<String> getManufacturerId() {
		return ResponseHelper.toOptString(manufacturerId);
	}
	
	/**
	 * This uses toOptTime rather than toOptLong, so the value goes through the same time
	 * conversion that ScanComputer applies to its timestamps.
	 */
	public Optional<Long> getDetectedTime() {
		return ResponseHelper.toOptTime(detectedTime);
	}

	public Optional<String> getComments() {
		return ResponseHelper.toOptString(comments);
	}
	
	/**
	 * Count fields like this one are parsed again by toOptInt on every call, and nothing is
	 * cached.
	 */
	public Optional<Integer> getTotalCopies() {
		return ResponseHelper.toOptInt(totalCopies);
	}

	public Optional<String> getManufacturerName() {
		return ResponseHelper.toOptString(manufacturerName);
	}

	public Optional<String> getDisplayName() {
		return ResponseHelper.toOptString(displayName);
	}

	public Optional<Integer> getSwFamily() {
		return ResponseHelper.toOptInt(swFamily);
	}

	public Optional<Integer> getManagedInstallations() {
		return ResponseHelper.toOptInt(managedInstallations);
	}

	public Optional<Integer> getRemainingCopies() {
		return ResponseHelper.toOptInt(remainingCopies);
	}

	/**
	 * Exposed as Integer here, whereas InstalledSoftware reads its software_id as Long.
	 */
	public Optional<Integer> getSoftwareId() {
		return ResponseHelper.toOptInt(softwareId);
	}

	public Optional<String> getSwCategoryName() {
		return ResponseHelper.toOptString(swCategoryName);
	}

	public Optional<String> getSoftwareComplianceDescription() {
		return ResponseHelper.toOptString(softwareComplianceDescription);
	}

	public Optional<String> getInstalledFormat() {
		return ResponseHelper.toOptString(installedFormat);
	}

	public Optional<String> getCompliantStatus() {
		return ResponseHelper.toOptString(compliantStatus);
	}

	public Optional<String> getSoftwareName() {
		return ResponseHelper.toOptString(softwareName);
	}

	public Optional<String> getSoftwareVersion() {
		return ResponseHelper.toOptString(softwareVersion);
	}

	public Optional<Integer> getSwType() {
		return ResponseHelper.toOptInt(swType);
	}

	public Optional<Integer> getIsUsageProhibited() {
		return ResponseHelper.toOptInt(isUsageProhibited);
	}

	public Optional<Integer> getNetworkInstallations() {
		return ResponseHelper.toOptInt(networkInstallations);
	}

	public Optional<Integer> getManagedSwId() {
		return ResponseHelper.toOptInt(managedSwId);
	}

	/**
	 * Combines the same ten fields that equals checks, in the same order, with the multiply-by-31
	 * scheme, and a null field adds 0. Every field hashed here must also be compared in equals, or
	 * two equal objects could hash differently. Example: with all ten fields null, the result is 1
	 * multiplied by 31 ten times, which overflows int and wraps to -1796951359.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((installedFormat == null) ? 0 : installedFormat.hashCode());
		result = prime * result + ((managedSwId == null) ? 0 : managedSwId.hashCode());
		result = prime * result + ((manufacturerId == null) ? 0 : manufacturerId.hashCode());
		result = prime * result + ((manufacturerName == null) ? 0 : manufacturerName.hashCode());
		result = prime * result + ((softwareId == null) ? 0 : softwareId.hashCode());
		result = prime * result + ((softwareName == null) ? 0 : softwareName.hashCode());
		result = prime * result + ((softwareVersion == null) ? 0 : softwareVersion.hashCode());
		result = prime * result + ((swCategoryName == null) ? 0 : swCategoryName.hashCode());
		result = prime * result + ((swFamily == null) ? 0 : swFamily.hashCode());
		result = prime * result + ((swType == null) ? 0 : swType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The same reference is equal without any field being checked.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison rather than instanceof means an instance of any subclass never
		// equals a plain Software, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		Software other = (Software) obj;
		// Each block below treats two nulls as equal and a null against a non-null as unequal. It
		// compares the raw strings, not the values the getters convert them to.
		if (installedFormat == null) {
			if (other.installedFormat != null)
				return false;
		} else if (!installedFormat.equals(other.installedFormat))
			return false;

		if (managedSwId == null) {
			if (other.managedSwId != null)
				return false;
		} else if (!managedSwId.equals(other.managedSwId))
			return false;
		if (manufacturerId == null) {
			if (other.manufacturerId != null)
				return false;
		} else if (!manufacturerId.equals(other.manufacturerId))
			return false;
		if (manufacturerName == null) {
			if (other.manufacturerName != null)
				return false;
		} else if (!manufacturerName.equals(other.manufacturerName))
			return false;
		if (softwareId == null) {
			if (other.softwareId != null)
				return false;
		} else if (!softwareId.equals(other.softwareId))
			return false;
		if (softwareName == null) {
			if (other.softwareName != null)
				return false;
		} else if (!softwareName.equals(other.softwareName))
			return false;
		if (softwareVersion == null) {
			if (other.softwareVersion != null)
				return false;
		} else if (!softwareVersion.equals(other.softwareVersion))
			return false;
		if (swCategoryName == null) {
			if (other.swCategoryName != null)
				return false;
		} else if (!swCategoryName.equals(other.swCategoryName))
			return false;
		if (swFamily == null) {
			if (other.swFamily != null)
				return false;
		} else if (!swFamily.equals(other.swFamily))
			return false;
		if (swType == null) {
			if (other.swType != null)
				return false;
		} else if (!swType.equals(other.swType))
			return false;
		// Reached only when all ten identifying fields match pair by pair.
		return true;
	}
	
    
    

}
