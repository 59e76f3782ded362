/*
 * A schedule suggestion subtype with no extra members, told apart only by its type.
 */
package com.fennerix.discovery.suggestions;

public interface SuggestionScheduleDisabled extends SuggestionSchedule {

}
