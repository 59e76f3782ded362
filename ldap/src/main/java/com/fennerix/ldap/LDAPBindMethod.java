package com.fennerix.ldap;

/**
 * How the service authenticates. Credentials name the constants.
 */
public enum LDAPBindMethod {
	/** Simple bind with a name (DN, user@domain or DOMAIN\\user) and a password. */
	Plain
}
