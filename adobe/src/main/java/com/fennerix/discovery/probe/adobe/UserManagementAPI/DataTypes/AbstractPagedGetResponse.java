package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;

public abstract class AbstractPagedGetResponse<T> extends AbstractGetResponse {

	/**
	 * A reply without lastPage reads as false, so it is not treated as the last page.
	 */
	private boolean lastPage;
	
	@JsonGetter("lastPage")
	public boolean isLastPage() {
		return lastPage;
	}
	
	//So you can call "getObjects" in groups and not "getGroups"
	public abstract T[] getObjects();
}
