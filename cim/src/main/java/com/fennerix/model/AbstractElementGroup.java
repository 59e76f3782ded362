/*
 * Abstract base whose only state is a group instance ID string, written through
 * setGroupInstanceID, which stores null as given.
 */
package com.fennerix.model;

/**
 * A set of elements handled as one unit; the element classes it groups are named by its
 * {@link com.fennerix.cim.ext.Groups} annotation.
 */
public abstract class AbstractElementGroup {

	private String groupInstanceID;

	public void setGroupInstanceID(String groupInstanceID) {
		this.groupInstanceID = groupInstanceID;
	}
}
