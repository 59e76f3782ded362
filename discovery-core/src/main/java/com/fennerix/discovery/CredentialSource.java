/*
 * Lists where a credential came from; LDAP_INTEGRATION is the only source.
 */
package com.fennerix.discovery;

public enum CredentialSource {
	LDAP_INTEGRATION(),
}
