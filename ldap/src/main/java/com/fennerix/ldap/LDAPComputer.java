/*
 * Wraps one directory entry as a computer account and reads its host name, operating system, GUID
 * and DN on demand from that entry.
 */
package com.fennerix.ldap;

/**
 * A computer account entry.
 */
public class LDAPComputer {

	private final LDAPEntry entry;

	/**
	 * @param settings the directory the entry comes from
	 */
	public LDAPComputer(LDAPServiceSettings settings, LDAPEntry entry) {
		this.entry = entry;
	}

	/** dNSHostName, or null. */
	public String getDnsHostname() {
		// Absent or blank gives null; any other value comes back trimmed.
		final String name = entry.getObjectAsString("dNSHostName");
		return name != null && !name.isBlank() ? name.trim() : null;
	}

	public String getOperatingSystem() {
		return entry.getObjectAsString("operatingSystem");
	}

	/** objectGUID as text, or null. */
	public String getGUID() {
		return entry.getObjectAsGUID("objectGUID");
	}

	public String getDn() {
		return entry.getDn();
	}
}
