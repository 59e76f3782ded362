/*
 * Identifies a probe attribute by platform, target, location path, name and value type, and
 * derives a lowercase custom attribute key from them. Equality and hashing use all five fields,
 * while sameBaseAttribute ignores the type and matchesLocation compares only the location.
 */
package com.fennerix.discovery.pat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This object is immutable it is recommended that each object should be stored
 * and reused
 *
 */
public class ProbeAttribute {
	private final PlatformName platformName;
	private final ProbeAttributeTarget probeAttributeTarget;
	private final String attributeName;
	private final AttributeType attributeType;
	private final List<String> location;


	/**
	 * Create a probe attribute for the given location, name and type
	 * @param platformName
	 * @param probeAttributeTarget
	 * @param location
	 * @param attributeName
	 * @param attributeType
	 */
	public ProbeAttribute(PlatformName platformName, ProbeAttributeTarget probeAttributeTarget, List<String> location, String attributeName, AttributeType attributeType) {
		this.platformName = platformName;
		this.probeAttributeTarget = probeAttributeTarget;
		// The location is copied so that later changes to the caller's list cannot alter equality
		// or the hash; null stays null.
		this.location = ( location != null ) ? new ArrayList<>(location) : null;
		this.attributeName = attributeName;
		this.attributeType = attributeType;
	}

	public boolean matchesLocation(List<String> list) {


		// Null and empty lists count as equal here, e.g. a null location matches an empty list,
		// though equals and sameBaseAttribute treat them as different.
		return Objects.equals(
				(list == null || list.isEmpty()) ? (null) : (list), 
				(location == null || location.isEmpty()) ? (null) : (location));
	}

	/**
	 * Equality ignoring attribute type
	 * @param obj
	 * @return
	 */
	public boolean sameBaseAttribute(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		ProbeAttribute other = (ProbeAttribute) obj;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;

		if (probeAttributeTarget != other.probeAttributeTarget)
			return false;

		if (platformName == null) {
			if (other.platformName != null)
				return false;
		} else if (!platformName.equals(other.platformName))
			return false;

		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;

		return true;
	}

	/**
	 * Get the original name of the attribute
	 * 
	 * @return attribute name
	 */
	public String getAttributeName() {
		return attributeName;
	}


	/**
	 * get the type of the attribute
	 * 
	 * @return attribute type
	 */
	public AttributeType getAttributeType() {
		return attributeType;
	}

	public String getCustomAttributeName() {
		// Returns null when the platform, type or name is missing, so such attributes have no key.
		if (platformName == null || attributeType == null || attributeName == null) {
			return null;
		}
		final String platform = platformName.getPlatformName().replaceAll("[^A-Za-z]+", "");
		String location = "";
		if (this.location != null && !this.location.isEmpty()) {
			for (String locationElement : this.location) {
				// The first element is prefixed with "_loc_" and later ones with "_"; each element
				// keeps only its letters.
				location += (!location.isBlank()?"_":"_loc_") + locationElement.replaceAll("[^A-Za-z]+", "");
			}
		}
		// Example: VMware, STRING, location ["Host Info", "cpu-2"] and name "Core Count" give
		// "pat_vmware_string_loc_hostinfo_cpu_corecount"; the name loses only spaces, so any
		// digits and symbols in it are kept.
		return ("pat_"
				+ platform.replace(" ", "")
				+ "_" + attributeType.toString().toLowerCase() + location
				+ "_" + attributeName.replace(" ", ""))
				.toLowerCase();
	}


	public PlatformName getPlatformName() {
		return platformName;
	}


	public ProbeAttributeTarget getProbeAttributeTarget() {
		return probeAttributeTarget;
	}

	public List<String> getLocation() {
		return location;
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, keeping the two consistent.
		return Objects.hash(attributeName, attributeType, location, platformName, probeAttributeTarget);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		ProbeAttribute other = (ProbeAttribute) obj;
		return Objects.equals(attributeName, other.attributeName) && attributeType == other.attributeType
				&& Objects.equals(location, other.location) && platformName == other.platformName
				&& probeAttributeTarget == other.probeAttributeTarget;
	}

	public ProbeAttribute platformName(PlatformName platformName) {
		// Returns a new instance with only the platform changed, since this object has no setters;
		// the constructor copies the location again.
		return new ProbeAttribute(platformName, probeAttributeTarget, location, attributeName, attributeType);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ "[" +  platformName + "]"
				+ "[" +  probeAttributeTarget + "]"
				+ ( location !=null ? location:"" )
				+ "[" +  attributeName + "]"
				+ "[" +  attributeType + "]"
				+ "[" +  getCustomAttributeName() + "]"
				;	
	}
}
