/*
 * Callback interface invoked when a discovery session finishes, and given that session's info.
 */
package com.fennerix.discovery.session;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.suggestions.DiscoverySuggestion;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Listens to discovery session events
 */
public interface DiscoverySessionManagerListener {
	
	/**
	 * The returned Future lets the suggestion list be computed after this call returns.
	 */
	Future<List<DiscoverySuggestion>> discoverySessionFinished(DiscoverySessionInfo data);
}
