package com.fennerix.ldap;

/**
 * How the connection to the directory is secured. Credentials name the constants, so the
 * spellings are part of the interface.
 */
public enum LDAPConnectionType {
	/** Unencrypted LDAP. */
	Plain,
	/** LDAP upgraded with the StartTLS extended operation before the bind. */
	StartTLS,
	/** LDAP over TLS from the first byte. */
	LDAPS
}
