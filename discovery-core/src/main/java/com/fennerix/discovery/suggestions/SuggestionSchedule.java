/*
 * A suggestion about a discovery schedule, which it exposes through getSchedule.
 */
package com.fennerix.discovery.suggestions;

import com.fennerix.discovery.schedule.DiscoverySchedule;

public interface SuggestionSchedule extends DiscoverySuggestion {

	public DiscoverySchedule getSchedule();

}
