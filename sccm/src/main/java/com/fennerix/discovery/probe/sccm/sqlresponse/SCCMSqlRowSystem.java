/*
 * Typed getters over one computer discovery record. Text columns are cast to String and the
 * resource key becomes text. Two flag columns go through makeIntegerBoolean, and the last logon
 * time is read as a JDBC Timestamp.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

/**
 * A row of v_R_System, the discovery record of one computer resource.
 */
public class SCCMSqlRowSystem extends SCCMSqlRow {

	public SCCMSqlRowSystem(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getOS() {
		return (String) getObject("Operating_System_Name_and0");
	}
	public String getOSVersion() {
		// The OS version comes from the Build01 column.
		return (String) getObject("Build01");
	}
	public String getName() {
		return (String) getObject("Name0");
	}
	public String getDomain() {
		return (String) getObject("Resource_Domain_OR_Workgr0");
	}
	public String getDistinguishedName() {
		return (String) getObject("Distinguished_Name0");
	}
	public String getSID() {
		return (String) getObject("SID0");
	}
	/**
	 * Client0: 0 = false, 1 = true, otherwise null.
	 */
	public Boolean getHasClient() {
		// The result is a Boolean, so an unknown client state stays distinct from false.
		return makeIntegerBoolean((Integer) getObject("Client0"));
	}
	/**
	 * Decommissioned0: only 1 gives true; 0, null and other values give false.
	 */
	public boolean getDecommissioned() {
		// Boolean.TRUE.equals collapses the three-valued result to a primitive, so a missing value
		// never reaches a null unboxing.
		return Boolean.TRUE.equals(makeIntegerBoolean((Integer) getObject("Decommissioned0")));
	}
	public Timestamp getLastLogonTimestamp() {
		// The cast needs the column value to be a java.sql.Timestamp or null; any other type
		// raises ClassCastException.
		return (Timestamp) getObject("Last_Logon_Timestamp0");
	}
	public String getLastLogonUser() {
		return (String) getObject("User_Name0");
	}
	public String getLastLogonDomain() {
		return (String) getObject("User_Domain0");
	}
}
