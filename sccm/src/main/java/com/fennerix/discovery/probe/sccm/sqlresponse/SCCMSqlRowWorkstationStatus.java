package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_WORKSTATION_STATUS (the time of the last hardware scan of a client).
 */
public class SCCMSqlRowWorkstationStatus extends SCCMSqlRow {

	public SCCMSqlRowWorkstationStatus(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
}
