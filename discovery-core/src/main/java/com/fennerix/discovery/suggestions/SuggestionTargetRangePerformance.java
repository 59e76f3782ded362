/*
 * A target-range suggestion subtype with no members of its own, told apart only by its type.
 */
package com.fennerix.discovery.suggestions;

public interface SuggestionTargetRangePerformance extends SuggestionTargetRange {

}
