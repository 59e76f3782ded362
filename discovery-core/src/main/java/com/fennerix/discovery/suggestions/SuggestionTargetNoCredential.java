/*
 * A target suggestion subtype with no extra members, identified only by its type.
 */
package com.fennerix.discovery.suggestions;

public interface SuggestionTargetNoCredential extends SuggestionTarget {

}
