/*
 * Kinds of entry in the groups listing. Jackson builds them from the API's type strings through
 * forValue, toString gives a display label, and three predicates classify a value for
 * GroupOrProductProfile.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fennerix.logging.LoggerFactory;

public enum GroupType {
	USER_GROUP,
	PRODUCT_PROFILE,
	SYSADMIN_GROUP,
	DEPLOYMENT_ADMIN_GROUP,
	SUPPORT_ADMIN_GROUP,
	PRODUCT_ADMIN_GROUP,
	PROFILE_ADMIN_GROUP,
	USER_ADMIN_GROUP,
	DEVELOPER_GROUP,
	UNKNOWN_GROUP;


	@JsonCreator
	public static GroupType forValue(String value) {

		// Matching ignores case, so "USER_GROUP" and "user_group" both map to USER_GROUP.
		switch (value.toLowerCase()) {
		case "user_group":
			return USER_GROUP;
		case "product_profile":
			return PRODUCT_PROFILE;
		case "sysadmin_group":
			return SYSADMIN_GROUP;
		case "deployment_admin_group":
			return DEPLOYMENT_ADMIN_GROUP;
		case "support_admin_group":
			return SUPPORT_ADMIN_GROUP;
		case "product_admin_group":
			return PRODUCT_ADMIN_GROUP;
		case "profile_admin_group":
			return PROFILE_ADMIN_GROUP;
		case "user_admin_group":
			return USER_ADMIN_GROUP;
		case "developer_group":
			return DEVELOPER_GROUP;

		}

		// Any unmatched string is logged at debug level and mapped to UNKNOWN_GROUP, so
		// deserialization goes on instead of failing.
		LoggerFactory.getLogger(GroupType.class).debug("The impssible happened: received value \"" + value + "\"");
		return UNKNOWN_GROUP ;
	}


	@Override
	public String toString() {
		switch (this) {
		case USER_GROUP:
			return "User Group";
		case PRODUCT_PROFILE:
			return "Product Profile";
		case SYSADMIN_GROUP:
			return "Sysadmin Group";
		case DEPLOYMENT_ADMIN_GROUP:
			return "Deployment Admin Group";
		case SUPPORT_ADMIN_GROUP:
			return "Support Admin Group";
		case PRODUCT_ADMIN_GROUP:
			return "Product Admin Group";
		case PROFILE_ADMIN_GROUP:
			return "Profile Admin Group";
		case USER_ADMIN_GROUP:
			return "User Admin Group";
		case DEVELOPER_GROUP:
			return "Developer Group";
		// Only UNKNOWN_GROUP reaches this branch, since every other constant has its own case.
		default:
			return "Unknown Group";
		}
	}

	/**
	 * True for every constant except PRODUCT_PROFILE, so admin, developer and unknown groups all
	 * count as groups.
	 */
	public boolean isGroup() {
		return this != PRODUCT_PROFILE;
	}

	public boolean isProductProfile() {
		return this == PRODUCT_PROFILE;
	}

	public boolean isSysAdminGroup() {
		return this == SYSADMIN_GROUP;
	}

}
