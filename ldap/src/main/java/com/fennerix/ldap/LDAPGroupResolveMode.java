package com.fennerix.ldap;

/**
 * How group members are resolved.
 */
public enum LDAPGroupResolveMode {
	/** From the member values the directory returns with each group. */
	AUTOMATIC
}
