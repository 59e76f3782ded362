/*
 * Read-only accessors for a discovery suggestion: creation time, priority, id, text and link
 * label.
 */
package com.fennerix.discovery.suggestions;

public interface DiscoverySuggestion {

	public long getCreated();

	public long getPriority();

	public String getName();

	public String getDescription();

	public String getId();

	public String getLink();

	public String getLinkName();
}
