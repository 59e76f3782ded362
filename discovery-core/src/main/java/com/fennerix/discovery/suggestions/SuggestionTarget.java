/*
 * A suggestion about a single target that exposes the target and its entry id.
 */
package com.fennerix.discovery.suggestions;

import com.fennerix.discovery.Target;

public interface SuggestionTarget extends DiscoverySuggestion {

	public Target getTarget();

	public long getTargetEntryId();

}
