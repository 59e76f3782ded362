/*
 * Typed getters over one operating system inventory row. ResourceID and GroupID are integers
 * turned into text with null kept, and every other getter casts its column to String.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_OPERATING_SYSTEM (hardware inventory class Win32_OperatingSystem).
 */
public class SCCMSqlRowOperatingSystem extends SCCMSqlRow {

	public SCCMSqlRowOperatingSystem(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		// The cast raises ClassCastException if the column comes back as anything other than
		// Integer.
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getGroupID() {
		Integer groupID = (Integer) getObject("GroupID");
		return (groupID != null) ? groupID.toString() : null; 
	}
	public String getSerialNumber() {
		// This reads SerialNumber0 of this row; SCCMSqlRowPCBIOS reads a column of the same name
		// from its own row.
		return (String) getObject("SerialNumber0");
	}
	public String getCaption() {
		return (String) getObject("Caption0");
	}
	public String getVersion() {
		return (String) getObject("Version0");
	}
	public String getBuildNumber() {
		return (String) getObject("BuildNumber0");
	}
	public String getName() {
		return (String) getObject("Name0");
	}
	public String getManufacturer() {
		return (String) getObject("Manufacturer0");
	}
	public String getDescription() {
		return (String) getObject("Description0");
	}
}
