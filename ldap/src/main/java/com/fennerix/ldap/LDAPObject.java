/*
 * Base for user and group entries. It holds the service type, the ID form and the entry, and
 * passes each typed attribute read straight to the entry, so null results and value conversion
 * come from the LDAPEntry implementation. Subclasses use firstOf to choose among attributes that
 * may hold the same information.
 */
package com.fennerix.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.directory.api.ldap.model.name.Rdn;

/**
 * A user or group entry with typed attribute getters; each returns null when the attribute is
 * absent.
 */
public abstract class LDAPObject {

	/**
	 * Kept for subclasses; the methods of this class read only the entry.
	 */
	protected final LDAPServiceType serviceType;
	protected final LDAPObjectIdType idType;
	protected final LDAPEntry entry;

	protected LDAPObject(LDAPServiceType serviceType, LDAPObjectIdType idType, LDAPEntry entry) {
		this.serviceType = serviceType;
		this.idType = idType;
		this.entry = entry;
	}

	public LDAPEntry getEntry() {
		return entry;
	}

	public String getDn() {
		return entry.getDn();
	}

	/** The DN with its first {@code level} RDNs removed, or null when it is too short. */
	public String getDn(int level) {
		return entry.getDn(level);
	}

	/** The DNS domain of the DC components of the DN ("DC=acme,DC=test" gives "acme.test"), or null. */
	public String getDomain() {
		// The DC values are collected in the order the parsed DN lists its RDNs, and other RDN
		// types are skipped.
		final List<String> parts = new ArrayList<>();
		for (Rdn rdn : entry.getRealDn().getRdns()) {
			// The type is compared ignoring case, so "DC" and "dc" both count.
			if ("dc".equalsIgnoreCase(rdn.getType())) {
				parts.add(rdn.getValue());
			}
		}
		// A DN without any DC component, such as "o=Example", gives null rather than an empty
		// string.
		return parts.isEmpty() ? null : String.join(".", parts);
	}

	public String getAttributeAsString(String name) {
		return entry.getObjectAsString(name);
	}

	public Set<String> getAttributeAsStrings(String name) {
		return entry.getObjectAsStrings(name);
	}

	public Long getAttributeAsLong(String name) {
		return entry.getObjectAsLong(name);
	}

	public Boolean getAttributeAsBoolean(String name) {
		return entry.getObjectAsBoolean(name);
	}

	/** Milliseconds since 1970. */
	public Long getAttributeAsTimestamp(String name) {
		return entry.getObjectAsTimeStamp(name);
	}

	public String getAttributeAsSID(String name) {
		return entry.getObjectAsSID(name);
	}

	public String getAttributeAsGUID(String name) {
		return entry.getObjectAsGUID(name);
	}

	/** The first of the attributes that has a non-blank value. */
	protected String firstOf(String... names) {
		for (String name : names) {
			final String value = entry.getObjectAsString(name);
			if (value != null && !value.isBlank()) {
				return value;
			}
		}
		return null;
	}
}
