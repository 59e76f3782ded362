/*
 * A suggestion concerning a credential that exposes the credential and its entry id.
 */
package com.fennerix.discovery.suggestions;

import com.fennerix.discovery.cred.Credential;

public interface SuggestionCredential extends DiscoverySuggestion {

	public Credential getCredential();

	public long getCredentialEntryId();

}
