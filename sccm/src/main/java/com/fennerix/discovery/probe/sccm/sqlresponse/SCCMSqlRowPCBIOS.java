/*
 * Typed getters over one BIOS inventory row: the resource key as text and the serial number.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_PC_BIOS (hardware inventory class Win32_BIOS).
 */
public class SCCMSqlRowPCBIOS extends SCCMSqlRow {

	public SCCMSqlRowPCBIOS(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getBIOSSerialNumber() {
		// Null when the column has no value, since a null passes the String cast.
		return (String) getObject("SerialNumber0");
	}
}
