/*
 * A suggestion tied to a proxy, which it identifies by a string proxy id.
 */
package com.fennerix.discovery.suggestions;

public interface SuggestionProxy extends DiscoverySuggestion {

	public String getProxyId();

}
