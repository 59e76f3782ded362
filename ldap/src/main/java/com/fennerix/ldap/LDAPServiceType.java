package com.fennerix.ldap;

/**
 * The kind of directory. The name is the prefix of instance IDs, for example "AD.usr.".
 * Credentials name the constants.
 */
public enum LDAPServiceType {
	/** Active Directory (or Samba AD). */
	AD,
	/** Any other LDAP v3 directory (OpenLDAP and the like). */
	LDAP
}
