/*
 * JAXB-bound view of a job options document. Field access maps each named child element of
 * JobOptionsRoot onto a private field, and the getters expose those fields. The recovery point
 * objective is turned into a readable phrase, and the two true/false text fields are turned into
 * Booleans that are null for any other text.
 */
package com.fennerix.discovery.probe.veeam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "GenerationPolicy", name = "JobOptionsRoot")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobOptionsGenerationPolicy { 

	@XmlElement(name = "RecoveryPointObjectiveValue")
	private Integer recoveryPointObjectiveValue;

	@XmlElement(name = "RecoveryPointObjectiveUnit")
	private String recoveryPointObjectiveUnit;

	@XmlElement(name = "RetentionPolicyType")
	private String retentionPolicyType;

	@XmlElement(name = "SimpleRetentionRestorePoints")
	private Integer simpleRetentionRestorePoints;	

	@XmlElement(name = "KeepGfsBackups")
	private String keepGfsBackups;	
	
	@XmlElement(name = "GFSRecentPoints")
	private Integer GFSRecentPoints;	

	@XmlElement(name = "GFSWeeklyBackups")
	private Integer GFSWeeklyBackups;	

	@XmlElement(name = "GFSMonthlyBackups")
	private Integer GFSMonthlyBackups;	

	@XmlElement(name = "GFSQuarterlyBackups")
	private Integer GFSQuarterlyBackups;	

	@XmlElement(name = "GFSYearlyBackups")
	private Integer GFSYearlyBackups;	

	@XmlElement(name = "GFSIsReadEntireRestorePoint")
	private String GFSIsReadEntireRestorePoint;
	
	/**
	 * Accepts only True or False in any case. Null, empty or other text gives null rather than
	 * false, so callers can tell an absent or unexpected setting from an explicit False.
	 */
	private Boolean makeStringBoolean(String str) {
		if (str == null || !(str.equalsIgnoreCase("True") || str.equalsIgnoreCase("False")))
			return null;
		return Boolean.parseBoolean(str);
	}
	
	/**
	 * Adds s to the unit when the value is above 1 and the unit is non-empty, e.g. 4 and Hour give
	 * 4 Hours, while 1 and Hour give 1 Hour. Zero or negative values stay singular, and the result
	 * is null if either part is absent.
	 */
	public String getRecoveryPointObjective() {
		if(recoveryPointObjectiveValue != null && recoveryPointObjectiveUnit != null)
		{
			if(recoveryPointObjectiveValue > 1 && !recoveryPointObjectiveUnit.equals(""))
				return recoveryPointObjectiveValue+" "+recoveryPointObjectiveUnit+"s";
			else
				return recoveryPointObjectiveValue+" "+recoveryPointObjectiveUnit;
		}
		return null;
	}
		
	public String getRetentionPolicyType() {
		return retentionPolicyType;
	}

	public Integer getSimpleRetentionRestorePoints() {
		return simpleRetentionRestorePoints;
	}
	
	/**
	 * Stored as text in the XML, so it goes through makeStringBoolean and may be null.
	 */
	public Boolean getKeepGfsBackups() {
		return makeStringBoolean(keepGfsBackups);
	}

	public Integer getGFSRecentPoints() {
		return GFSRecentPoints;
	}
	
	public Integer getGFSWeeklyBackups() {
		return GFSWeeklyBackups;
	}
	
	public Integer getGFSMonthlyBackups() {
		return GFSMonthlyBackups;
	}
	
	public Integer getGFSQuarterlyBackups() {
		return GFSQuarterlyBackups;
	}
	
	public Integer getGFSYearlyBackups() {
		return GFSYearlyBackups;
	}
	
	public Boolean getGFSIsReadEntireRestorePoint() {
		return makeStringBoolean(GFSIsReadEntireRestorePoint);
	}
}
