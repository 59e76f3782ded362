package com.fennerix.discovery.suggestions;

/**
 * Marker interface for a certain type => the class needs to be one of this or
 * of a subinterface.
 */
public interface SuggestionGeneric extends DiscoverySuggestion {

}
