/*
 * A suggestion about a target range that exposes the range and its entry id; it does not extend
 * SuggestionTarget.
 */
package com.fennerix.discovery.suggestions;

import com.fennerix.discovery.TargetRange;

public interface SuggestionTargetRange extends DiscoverySuggestion {

	public TargetRange getTarget();

	public long getTargetEntryId();

}
