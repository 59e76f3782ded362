/*
 * Lists the platforms that can supply probe attributes, each with a display name and the attribute
 * targets it supports. Lookup by display name and the per-target support check both work over
 * these fixed lists.
 */
package com.fennerix.discovery.pat;

import java.util.Arrays;
import java.util.List;

public enum PlatformName {
	LDAP("LDAP", ProbeAttributeTarget.USER_ACCOUNT, ProbeAttributeTarget.USER_GROUP, ProbeAttributeTarget.COMPUTER_SYSTEM),
	SCCM("SCCM", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.LOGICAL_DISK, ProbeAttributeTarget.USER_ACCOUNT),
	VMware("VMware", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.DATASTORE, ProbeAttributeTarget.CLUSTER, ProbeAttributeTarget.PORT_GROUP),
	VMM("VMM", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.LOGICAL_DISK),
	AzureRM("Azure RM", ProbeAttributeTarget.USER_ACCOUNT, ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.MOBILE_DEVICE,  ProbeAttributeTarget.DATABASE, ProbeAttributeTarget.RESOURCE_GROUP, ProbeAttributeTarget.SUBSCRIPTION),
	GSuite("G Suite", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.USER_ACCOUNT, ProbeAttributeTarget.USER_GROUP),
	Custom("CustomSQL", ProbeAttributeTarget.COMPUTER_SYSTEM,ProbeAttributeTarget.MOBILE_DEVICE,ProbeAttributeTarget.PHYSICAL_SWITCH,ProbeAttributeTarget.ACCESS_POINT,ProbeAttributeTarget.FIREWALLS,ProbeAttributeTarget.DISPLAY_DEVICE,ProbeAttributeTarget.DOCKING_STATION,ProbeAttributeTarget.LOAD_BALANCER,ProbeAttributeTarget.USER_ACCOUNT),
	Jamf("Jamf", ProbeAttributeTarget.COMPUTER_SYSTEM),
	Nutanix("Nutanix Central", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.CLUSTER, ProbeAttributeTarget.LOGICAL_DISK),
			Veeam("Veeam", ProbeAttributeTarget.JOB),
	MSSQL("MS SQL", ProbeAttributeTarget.DATABASE),
	SNMP("SNMP", ProbeAttributeTarget.COMPUTER_SYSTEM, ProbeAttributeTarget.PRINTER, ProbeAttributeTarget.ACCESS_POINT, ProbeAttributeTarget.PHYSICAL_SWITCH);

	private final String platformName;
	private final List<ProbeAttributeTarget> probeAttributeTargets;


	public static PlatformName fromPlatformName(String platformName) {
		for(PlatformName p : values()) {
			// Matches the display name, not the constant name, ignoring case: "azure rm" gives
			// AzureRM, while "AzureRM" or "Custom" gives null because the display names are "Azure
			// RM" and "CustomSQL"; a null input also gives null.
			if( p.getPlatformName().equalsIgnoreCase(platformName) ) {
				return p;
			}
		}
		return null;
	}


	private PlatformName(String platformName, ProbeAttributeTarget ... probeAttributeTargets) {
		this.platformName = platformName;
		// Arrays.asList gives a fixed-size list backed by the varargs array; it is handed out as
		// is, so callers cannot add or remove targets.
		this.probeAttributeTargets = Arrays.asList(probeAttributeTargets);
	}

	public String getPlatformName() {
		return this.platformName;
	}

	/**
	 * @return what targets this platform supports.
	 */
	public List<ProbeAttributeTarget> getProbeAttributeTargets() {
		return this.probeAttributeTargets;
	}

	public boolean isValidFor(ProbeAttributeTarget probeAttributeTarget) {
		// A linear search of this platform's targets; a null target gives false.
		return this.probeAttributeTargets.contains(probeAttributeTarget);
	}
}
