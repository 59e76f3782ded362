/*
 * One entry of the groups listing, which may be a user group, an admin group or a product profile.
 * Unknown JSON fields are ignored. Type, name and member count come back plain, and the remaining
 * fields come wrapped in Optional. The is* checks hand off to the GroupType value and guard
 * against a missing type.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupOrProductProfile {

	private GroupType type;
	private String groupName;
	private int memberCount;

	private String adminGroupName;
	private long groupId;
	private String userGroupName;
	private String licenseQuota;
	private String productName;
	private String productProfileName;

	@JsonGetter("type")
	public GroupType getType() {
		return type;
	}
	
	@JsonGetter("groupName")
	public String getGroupName() {
		return groupName;
	}

	@JsonGetter("memberCount")
	public int getMemberCount() {
		return memberCount;
	}

	@JsonGetter("adminGroupName")
	public Optional<String> getAdminGroupName() {
		return Optional.ofNullable(adminGroupName);
	}

	@JsonGetter("groupId")
	public Optional<Long> getGroupId() {
		return Optional.ofNullable(groupId);
	}

	@JsonGetter("userGroupName")
	public Optional<String> getUserGroupName() {
		return Optional.ofNullable(userGroupName);
	}

	@JsonGetter("licenseQuota")
	public Optional<String> getLicenseQuota() {
		return Optional.ofNullable(licenseQuota);
	}

	@JsonGetter("productName")
	public Optional<String> getProductName() {
		return Optional.ofNullable(productName);
	}

	@JsonGetter("productProfileName")
	public Optional<String> getProductProfileName() {
		return Optional.ofNullable(productProfileName);
	}

	/**
	 * A null type answers false here, but any decoded type except PRODUCT_PROFILE answers true,
	 * including UNKNOWN_GROUP.
	 */
	public boolean isGroup() {
		boolean state = false;

		if(this.type != null) {
			state = this.type.isGroup();
		}

		return state;
	}

	/**
	 * True only when the type is PRODUCT_PROFILE; a null type gives false.
	 */
	public boolean isProductProfile() {
		boolean state = false;

		if(this.type != null) {
			state = this.type.isProductProfile();
		}

		return state;
	}

	/**
	 * True only for SYSADMIN_GROUP; other admin kinds such as USER_ADMIN_GROUP answer false.
	 */
	public boolean isSysAdminGroup() {
		boolean state = false;

		if(this.type != null) {
			state = this.type.isSysAdminGroup();
		}

		return state;
	}



}
