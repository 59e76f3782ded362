/*
 * Wraps an Active Directory group entry and adds two accessors. They pass objectGUID and objectSid
 * to the GUID and SID readers inherited through LDAPGroup.
 */
package com.fennerix.ldap.ad;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPGroup;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceType;

/**
 * An Active Directory group with its GUID and SID.
 */
public class ADGroup extends LDAPGroup {

	public ADGroup(LDAPServiceType serviceType, LDAPObjectIdType idType, LDAPEntry entry) {
		super(serviceType, idType, entry);
	}

	/** objectGUID as text. */
	public String getGUID() {
		return getAttributeAsGUID("objectGUID");
	}

	/** objectSid as text (S-1-5-21-...). */
	public String getSID() {
		return getAttributeAsSID("objectSid");
	}
}
