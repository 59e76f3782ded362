/*
 * One page of the groups listing; getObjects exposes its groups array so the generic paging loop
 * can collect it without knowing the field name.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupAndProductGetResponsePage extends AbstractPagedGetResponse<GroupOrProductProfile> {

	private GroupOrProductProfile[] groups;

	@JsonGetter("groups")
	public GroupOrProductProfile[] getGroups() {
		// An absent array becomes an empty one, so paging can append it unchecked.
		if (this.groups != null) {
			return this.groups;
		} else {
			return new GroupOrProductProfile[0];
		}
	}

	@Override
	public GroupOrProductProfile[] getObjects() {
		return getGroups();
	}

}
