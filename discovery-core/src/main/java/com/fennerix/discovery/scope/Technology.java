package com.fennerix.discovery.scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Technology map for Scope
 */
public class Technology {
	/**
	 * Insertion order is kept, so lookups and joined names follow the order the groups are put
	 * here. Each list from Arrays.asList is fixed-size and must not be handed out directly.
	 */
	@SuppressWarnings("serial")
	private static Map<Technology.TechnologyGroup, List<TechnologyEntry>> groupMap = new LinkedHashMap<Technology.TechnologyGroup, List<TechnologyEntry>>() {{
		put( Technology.TechnologyGroup.Virtualization, Arrays.asList(
			new TechnologyEntry("VMware", "VMware", "VMware vCenter and ESX hosts."),
			new TechnologyEntry("Hyper-V (VMM)", "VMM", "Microsoft Hyper-V through Virtual Machine Manager."),
			new TechnologyEntry("Amazon Web Services", "AWS", "Amazon Web Services platform."),
			new TechnologyEntry("Hyper-V (WMI)", "WMI", "Individual Microsoft Hyper-V hosts."),
			new TechnologyEntry("Docker", "Docker", "Docker."),
			new TechnologyEntry("Azure RM", "Azure RM", "Azure Resource Manager."),
			new TechnologyEntry("Nutanix", "Nutanix Central", "Multi-cluster manager for Acropolis Clusters")
		));
		put( Technology.TechnologyGroup.OperatingSystem, Arrays.asList(
				new TechnologyEntry("Windows (WMI)", "WMI", "Windows server and client operating systems."),
				new TechnologyEntry("SSH", "SSH", "Linux/Unix")
		));
		put( Technology.TechnologyGroup.Database, Arrays.asList(
			new TechnologyEntry("Oracle", "OracleDB", "Oracle Database servers."),
			new TechnologyEntry("Microsoft SQL", "MS SQL", "Microsoft SQL servers."),
			new TechnologyEntry("MySQL", "MySQL", "MySQL Database servers.")
		));
		put( Technology.TechnologyGroup.Storage, Arrays.asList(
			new TechnologyEntry("NetApp", "NetApp", "NetApp 7-mode data storage systems."),
			new TechnologyEntry("SMI-S", "SMI-S", "SAN Storage devices from multiple vendors such as IBM, NetApp, Compellent."),
			new TechnologyEntry("Veeam", "Veeam", "Veeam Backup & Replication")
		));
		put( Technology.TechnologyGroup.Generic, Arrays.asList(
				new TechnologyEntry("Directory Services", "LDAP", "Active Directory or LDAP"),
				new TechnologyEntry("HTTP", "HTTP", "Retrieve certificates information"),
				new TechnologyEntry("SNMP", "SNMP", "Switches, printers, access points and computers."),
				new TechnologyEntry("Microsoft SCCM", "SCCM", "System Center Configuration Manager."),
				
				new TechnologyEntry("Desktop Central", "Desktop Central", "A Unified Endpoint Management tool."),
				new TechnologyEntry("G Suite", "G Suite", "G Suite."),
				new TechnologyEntry("Adobe", "Adobe", "Adobe"),
				new TechnologyEntry("Jamf", "Jamf", "Apple device management")
		));
		put( Technology.TechnologyGroup.Custom, Arrays.asList(
				new TechnologyEntry("Custom SQL", "CustomSQL", "Custom SQL queries")
		));
	}};
	public enum TechnologyGroup {
		Virtualization("Virtualization"),
		OperatingSystem("Operating System"),
		Database("Database"),
		Storage("Storage"),
		Generic("Generic"),
		/**
		 * No entries are registered for Web, so getTechnologies(Web) returns an empty list.
		 */
		Web("Web & Services"),
		Custom("Custom");
		private String friendlyName;
		private TechnologyGroup(String friendlyName) {
			this.friendlyName = friendlyName;
		}
		public String getFriendlyName() {
			return friendlyName;
		}
	}
	public static class TechnologyEntry {
		public String friendlyName;
		public String description;
		public String platformName;
		public TechnologyEntry(String friendlyName, String platformName, String description) {
			super();
			this.friendlyName = friendlyName;
			this.platformName = platformName;
			this.description = description;
		}
	}
	/**
	 *  gets the friendly name or list of friendly names associated with the given platformName
	 *  @param group optional parameter to indicate which group should be searched within for the given platformName
	 *  @param platformName the name corresponding to a Probe
	 *  @return the friendly names of all technologies which have this one underneath them
	 */
	public static String getFriendlyName(Technology.TechnologyGroup group, String platformName) {
		String result = "";
		for(Map.Entry<Technology.TechnologyGroup, List<TechnologyEntry>> groupEntry : groupMap.entrySet() ) {
			// A null group searches every group.
			if( ( group != null ) && ( !groupEntry.getKey().equals(group) ) )
				continue;
			for(TechnologyEntry entry : groupEntry.getValue() ) {
				// One platformName can appear in several groups. For example, "WMI" with a null
				// group gives "Hyper-V (WMI) & Windows (WMI)".
				if( entry.platformName.equals(platformName)) {
					if( !result.isEmpty() )
						result += " & ";
					result += entry.friendlyName;
				}
			}
		}
		// If nothing matches, the raw name is returned with the group appended when one is given.
		// For example, (Storage, "X") gives "X (Storage)", and (null, "X") gives "X".
		result = !result.isEmpty() ? result : platformName + (group != null ? " (" + group.friendlyName + ")" : "");
		return result;
	}
	/**
	 *  gets the list of technologies associated with the given group
	 *  @param group a Technology Group which the caller wishes a list of technologies for
	 *  @return a list of technologies associated with this group, or an empty list if none exist
	 */
	public static List<TechnologyEntry> getTechnologies(Technology.TechnologyGroup group) {
		// The entries are copied into a new list, so callers may modify the result without
		// touching the fixed-size lists in groupMap.
		final List<TechnologyEntry> result = new ArrayList<>();
		final List<TechnologyEntry> tmpList = groupMap.get(group);
		if( tmpList != null )
			result.addAll(tmpList);
		return result;
	}
}
