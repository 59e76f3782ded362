/*
 * Holds no state of its own; only its subclasses, which add their own fields, are ever
 * instantiated.
 */
package com.fennerix.discovery.cred;

/**
 * Base of credentials that name their own service (a domain or an account), so the probe runs
 * against NoTarget instead of a target address.
 */
public abstract class NoTargetCredential extends Credential {

	protected NoTargetCredential() {
	}
}
