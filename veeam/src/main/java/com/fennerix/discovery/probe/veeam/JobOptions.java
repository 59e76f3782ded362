/*
 * Holds the job settings read from one JobOptionsRoot XML document. JAXB fills each field from the
 * element named in its annotation, and callers read values back only through the getters. Integer
 * and Double fields are converted by JAXB during unmarshalling. Text flags stay raw until a getter
 * passes them through makeStringBoolean, which runs again on every call, so no converted value is
 * stored. Other String fields are handed back unchanged.
 */
package com.fennerix.discovery.probe.veeam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binds the fields directly, so element names must match the XML exactly as written,
 * including the "Syntethic" spelling. Flags are kept as text and turned into Boolean by the
 * getters. Absent elements leave null.
 */
@XmlRootElement(namespace = "", name = "JobOptionsRoot")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobOptions { 

	@XmlElement(name = "EmailNotification")
	private String emailNotification;

	/**
	 * RetainCycles is bound as Integer, so the text is converted once during unmarshalling, not in
	 * the getter.
	 */
	@XmlElement(name = "RetainCycles")
	private Integer retainCycles;

	@XmlElement(name = "TransformToSyntethicDays")
	private String transformToSyntethicDays;

	@XmlElement(name = "EnableIntegrityChecks")
	private String enableIntegrityChecks;	
	
	@XmlElement(name = "EnableDoubleSnapshot")
	private String enableDoubleSnapshot;
	
	@XmlElement(name = "SourceProxyAutoDetect")
	private String sourceProxyAutoDetect;
	
	@XmlElement(name = "TemplatesOnce")
	private String templatesOnce;
	
	@XmlElement(name = "RetainDays")
	private Integer retainDays;
	
	@XmlElement(name = "EnableFullBackup")
	private String enableFullBackup;
	
	@XmlElement(name = "VMToolsQuiesce")
	private String vMToolsQuiesce;
	
	@XmlElement(name = "ExcludeSwapFile")
	private String excludeSwapFile;
	
	@XmlElement(name = "RunManually")
	private String runManually;
	
	/**
	 * Free text, returned as written by its getter, unlike the true/false flags around it.
	 */
	@XmlElement(name = "VmAttributeName")
	private String vmAttributeName;
	
	@XmlElement(name = "EnableChangeTracking")
	private String enableChangeTracking;
	
	@XmlElement(name = "SnmpNotification")
	private String snmpNotification;
	
	/**
	 * Bound as Double, unlike the other numeric options, which are Integer.
	 */
	@XmlElement(name = "DoubleSnapshotThresholdMb")
	private Double doubleSnapshotThresholdMb;
	
	@XmlElement(name = "Algorithm")
	private String algorithm;

	@XmlElement(name = "TransformIncrementsToSyntethic")
	private String transformIncrementsToSyntethic;
	
	@XmlElement(name = "Templates")
	private String templates;
	
	@XmlElement(name = "CheckRetention")
	private String checkRetention;
	
	@XmlElement(name = "UseChangeTracking")
	private String useChangeTracking;
	
	/**
	 * Kept and returned as a String, so it is parsed neither as a number nor as a flag.
	 */
	@XmlElement(name = "StgBlockSize")
	private String stgBlockSize;
	
	@XmlElement(name = "BackupIsAttached")
	private String backupIsAttached;
	
	@XmlElement(name = "SetResultsToVmNotes")
	private String setResultsToVmNotes;
	
	/**
	 * CompressionLevel is one of the three Integer options, along with RetainCycles and
	 * RetainDays.
	 */
	@XmlElement(name = "CompressionLevel")
	private Integer compressionLevel;
	
	@XmlElement(name = "UseSanSnapshots")
	private String useSanSnapshots;
	
	@XmlElement(name = "EnableDeduplication")
	private String enableDeduplication;
	
	@XmlElement(name = "TransformFullToSyntethic")
	private String transformFullToSyntethic;
		
	@XmlElement(name = "StorageEncryptionEnabled")
	private String storageEncryptionEnabled;
		
	/**
	 * The nested GenerationPolicy element is bound to its own class. It is null when the element
	 * is absent.
	 */
	@XmlElement(name = "GenerationPolicy")
	private JobOptionsGenerationPolicy jobOptionsGenerationPolicy;
	
	/**
	 * Returns null unless the text is "true" or "false" in any case. A missing value or one like
	 * "1" or "yes" gives null, never false.
	 */
	private Boolean makeStringBoolean(String str) {
		// Example: "TRUE" passes the check and parseBoolean gives true, while "yes" fails both
		// equalsIgnoreCase tests and returns null. Without this check parseBoolean would turn
		// "yes" and null into false.
		if (str == null || !(str.equalsIgnoreCase("True") || str.equalsIgnoreCase("False")))
			return null;
		// parseBoolean also ignores case, so text such as "False" that reaches this line gives
		// false.
		return Boolean.parseBoolean(str);
	}
	
	public Boolean getEmailNotification() {
		// The raw field is never overwritten, so each call converts the same stored text again.
		return makeStringBoolean(emailNotification);
	}

	public Integer getRetainCycles() {
		return retainCycles;
	}
	
	/**
	 * The day text as written, not a true/false flag.
	 */
	public String getTransformToSyntethicDays() {
		return transformToSyntethicDays;
	}
	
	public Boolean getEnableIntegrityChecks() {
		return makeStringBoolean(enableIntegrityChecks);
	}

	public Boolean getEnableDoubleSnapshot() {
		return makeStringBoolean(enableDoubleSnapshot);
	}

	public Boolean getSourceProxyAutoDetect() {
		return makeStringBoolean(sourceProxyAutoDetect);
	}

	public Boolean getTemplatesOnce() {
		return makeStringBoolean(templatesOnce);
	}

	public Integer getRetainDays() {
		return retainDays;
	}
	
	public Boolean getEnableFullBackup() {
		return makeStringBoolean(enableFullBackup);
	}
	
	/**
	 * The getter name keeps the field's lowercase "v" right after "get".
	 */
	public Boolean getvMToolsQuiesce() {
		return makeStringBoolean(vMToolsQuiesce);
	}

	public Boolean getExcludeSwapFile() {
		return makeStringBoolean(excludeSwapFile);
	}
	
	public Boolean getRunManually() {
		return makeStringBoolean(runManually);
	}
	
	public String getVmAttributeName() {
		return vmAttributeName;
	}

	public Boolean getEnableChangeTracking() {
		return makeStringBoolean(enableChangeTracking);
	}

	public Boolean getSnmpNotification() {
		return makeStringBoolean(snmpNotification);
	}

	public Double getDoubleSnapshotThresholdMb() {
		return doubleSnapshotThresholdMb;
	}
	
	/**
	 * Returned as raw text, with no mapping to a fixed set of values.
	 */
	public String getAlgorithm() {
		return algorithm;
	}
	
	public Boolean getTransformIncrementsToSyntethic() {
		return makeStringBoolean(transformIncrementsToSyntethic);
	}
	
	public Boolean getTemplates() {
		return makeStringBoolean(templates);
	}
	
	public Boolean getCheckRetention() {
		return makeStringBoolean(checkRetention);
	}
	
	public Boolean getUseChangeTracking() {
		return makeStringBoolean(useChangeTracking);
	}
	
	public String getStgBlockSize() {
		return stgBlockSize;
	}
	
	public Boolean getBackupIsAttached() {
		return makeStringBoolean(backupIsAttached);
	}
	
	public Boolean getSetResultsToVmNotes() {
		return makeStringBoolean(setResultsToVmNotes);
	}
	
	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public Boolean getUseSanSnapshots() {
		return makeStringBoolean(useSanSnapshots);
	}
	
	public Boolean getEnableDeduplication() {
		return makeStringBoolean(enableDeduplication);
	}
	
	public Boolean getTransformFullToSyntethic() {
		return makeStringBoolean(transformFullToSyntethic);
	}
	
	public Boolean getStorageEncryptionEnabled() {
		return makeStringBoolean(storageEncryptionEnabled);
	}
		
	/**
	 * Returns the bound object itself, not a copy, so a caller's changes to it are seen by later
	 * callers.
	 */
	public JobOptionsGenerationPolicy getGenerationPolicy() {
		return jobOptionsGenerationPolicy;
	}
}
