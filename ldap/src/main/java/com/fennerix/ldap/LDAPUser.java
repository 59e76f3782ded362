/*
 * Wraps a user entry and hands firstOf three attribute names in an order that depends on the
 * directory kind: sAMAccountName leads for AD, uid for every other directory.
 */
package com.fennerix.ldap;

/**
 * A user account entry.
 */
public class LDAPUser extends LDAPObject {

	public LDAPUser(LDAPServiceType serviceType, LDAPObjectIdType idType, LDAPEntry entry) {
		super(serviceType, idType, entry);
	}

	/** sAMAccountName in Active Directory, uid elsewhere, cn when neither is there. */
	public String getUsername() {
		return serviceType == LDAPServiceType.AD ? firstOf("sAMAccountName", "uid", "cn") : firstOf("uid",
				"sAMAccountName", "cn");
	}

	public String getDisplayName() {
		return firstOf("displayName");
	}
}
