/*
 * Typed getters over one user discovery record. Most columns are cast to String and the resource
 * key becomes text, while the primary group ID is read as an Integer and the directory creation
 * time as a JDBC Timestamp.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

/**
 * A row of v_R_User, the discovery record of one user resource.
 */
public class SCCMSqlRowUser extends SCCMSqlRow {

	public SCCMSqlRowUser(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getUserName() {
		return (String) getObject("User_Name0");
	}
	public String getFullDomainName() {
		return (String) getObject("Full_Domain_Name0");
	}
	public String getSID() {
		return (String) getObject("SID0");
	}
	public String getGUID() {
		return (String) getObject("Object_GUID0");
	}
	public String getDistinguishedName() {
		return (String) getObject("Distinguished_Name0");
	}
	public String getPossibleDisplayName() {
		// Reads displayName0, the only column name here that starts with a lower-case letter.
		return (String) getObject("displayName0");
	}
	public String getFullUserName() {
		return (String) getObject("Full_User_Name0");
	}
	public String getMail() {
		return (String) getObject("Mail0");
	}
	public Integer getPrimaryGroupID() {
		// The value is cast directly: null stays null and a non-Integer value raises
		// ClassCastException.
		return (Integer) getObject("Primary_Group_ID0");
	}
	public String getUserPrincipalName() {
		return (String) getObject("User_Principal_Name0");
	}
	public Timestamp getADObjectCreationTime() {
		// Any column type other than java.sql.Timestamp raises ClassCastException here.
		return (Timestamp) getObject("AD_Object_Creation_Time0");
	}
	/**
	 * The name in the form domain, backslash, user name.
	 */
	public String getUniqueUserName() {
		return (String) getObject("Unique_User_Name0");
	}
}
