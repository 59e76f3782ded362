/*
 * Operating system element that stores identity, boot time, memory sizes and an OSType code, and
 * links to processes, software features and its ComputerSystem. Processes and features use
 * add-style links with both flags false; the InstalledOS and RunningOS links to the ComputerSystem
 * are set-style, with the second flag true.
 */
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.system.processing.Process;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

public class OperatingSystem extends EnabledLogicalElement {

	public OperatingSystem(ModelInstance model) {
		super(model);
	}

	public void setCSName(String value) { set("CSName", value); }

	public void setLastBootUpTime(String value) { set("LastBootUpTime", value); }

	public void setManufacturer(String value) { set("Manufacturer", value); }

	public void setOtherTypeDescription(String value) { set("OtherTypeDescription", value); }

	public void setVersion(String value) { set("Version", value); }

	public void setFreePhysicalMemory(Long value) { set("FreePhysicalMemory", value); }

	public void setTotalVirtualMemorySize(Long value) { set("TotalVirtualMemorySize", value); }

	public void setTotalVisibleMemorySize(Long value) { set("TotalVisibleMemorySize", value); }

	public void setOSType(Integer value) { set("OSType", value); }

	public OSProcess assocAddOSProcessPartComponent(Process other) { return link(other, false, false, OSProcess::new); }

	public OperatingSystemSoftwareFeature assocAddOperatingSystemSoftwareFeaturePartComponent(SoftwareFeature other) { return link(other, false, false, OperatingSystemSoftwareFeature::new); }

	public InstalledOS assocSetInstalledOSGroupComponent(ComputerSystem other) { return link(other, true, true, InstalledOS::new); }

	/**
	 * Passes false as the first flag, while ComputerSystem.assocSetRunningOSAntecedent passes true
	 * for the same RunningOS association from the other end.
	 */
	public RunningOS assocSetRunningOSDependent(ComputerSystem other) { return link(other, false, true, RunningOS::new); }

	/**
	 * Codes for setOSType, which takes an Integer: setOSType(OSType_Enum.OTHER.getValue()) stores
	 * 1. The codes are sparse, so ordinal values cannot replace getValue.
	 */
	public enum OSType_Enum {
		OTHER(1), WINDOWS_XP(67), MICROSOFT_WINDOWS_SERVER_2003(69), WINDOWS_VISTA(73), MICROSOFT_WINDOWS_SERVER_2008(76), MICROSOFT_WINDOWS_SERVER_2008_R2(103), MICROSOFT_WINDOWS_7(105);

		private final Integer value;

		OSType_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}
