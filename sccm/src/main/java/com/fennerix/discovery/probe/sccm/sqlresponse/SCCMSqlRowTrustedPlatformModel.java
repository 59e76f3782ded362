/*
 * Typed access to a TPM inventory row; only the resource key is read, turned into text with null
 * kept.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_TPM (hardware inventory class Win32_Tpm).
 */
public class SCCMSqlRowTrustedPlatformModel extends SCCMSqlRow {

	public SCCMSqlRowTrustedPlatformModel(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
}
