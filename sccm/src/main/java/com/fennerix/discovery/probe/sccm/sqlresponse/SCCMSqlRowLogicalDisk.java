/*
 * Gives typed read access to one logical disk inventory row through SCCMSqlRow.getObject, with
 * each getter casting the raw column value.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_LOGICAL_DISK (hardware inventory class Win32_LogicalDisk).
 */
public class SCCMSqlRowLogicalDisk extends SCCMSqlRow {

	public SCCMSqlRowLogicalDisk(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		// The integer key is returned as text, and a missing value stays null rather than becoming
		// the text "null".
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	/**
	 * The drive letter with its colon, e.g. "C:".
	 */
	public String getDeviceID() {
		return (String) getObject("DeviceID0");
	}
	public String getName() {
		return (String) getObject("Name0");
	}
}
