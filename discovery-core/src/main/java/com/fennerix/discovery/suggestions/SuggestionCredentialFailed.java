/*
 * A credential suggestion that adds the target where it last worked and a last-worked value.
 */
package com.fennerix.discovery.suggestions;

import com.fennerix.discovery.Target;

public interface SuggestionCredentialFailed extends SuggestionCredential {

	public Target getLastWorkedTarget();

	public long getLastWorked();

}
