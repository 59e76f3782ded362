package com.fennerix.discovery.session;

import com.fennerix.discovery.CredentialResult;

/**
 * Adds credential outcome to a target event; status is null when no credential applies.
 */
public interface CredentialLogEvent extends TargetLogEvent {

	/**
	 * @return The status of the credential. PASSED if successful. Null if unapplicable.
	 */
	public CredentialResult.Status getStatus();
	
	/**
	 * @return The ID of the credential associated with this event.
	 */
	public Long getCredentialEntryId();
}
