/*
 * Contract for listing, looking up, removing, resetting, muting and unmuting discovery
 * suggestions. resetSuggestions returns a Future, so its list is only available once that
 * completes. muteSuggestion wraps a suggestion in a MutedDiscoverySuggestion and unmuteSuggestion
 * hands back the plain suggestion; both may throw DiscoverySuggestionsManagerException.
 */
package com.fennerix.discovery.suggestions;

import java.util.List;
import java.util.concurrent.Future;

public interface DiscoverySuggestionsManager {

	public List<DiscoverySuggestion> getSuggestions();

	public DiscoverySuggestion getSuggestion(String id);

	public DiscoverySuggestion removeSuggestion(DiscoverySuggestion suggestion);

	public Future<List<DiscoverySuggestion>> resetSuggestions();

	public MutedDiscoverySuggestion muteSuggestion(DiscoverySuggestion suggestion, Long minutes)
			throws DiscoverySuggestionsManagerException;

	public DiscoverySuggestion unmuteSuggestion(MutedDiscoverySuggestion mutedSuggestion)
			throws DiscoverySuggestionsManagerException;

	public List<MutedDiscoverySuggestion> getMutedSuggestions();

	public MutedDiscoverySuggestion getMutedSuggestion(String id);
}
