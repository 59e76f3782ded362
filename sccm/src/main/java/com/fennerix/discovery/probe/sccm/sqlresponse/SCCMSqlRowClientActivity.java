/*
 * Reads client activity columns from one row: the resource ID as text, the raw activity status,
 * the last active timestamp, and a text label for the status.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

public class SCCMSqlRowClientActivity extends SCCMSqlRow {

	public SCCMSqlRowClientActivity(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null;
	}
	public Integer getClientActivity() {
		return (Integer) getObject("clientactivestatus");
	}

	public Timestamp getLastActiveTime() {
		return (Timestamp) getObject("lastactivetime");
	}
	
	public String getClientActivityAsString(){
		Integer activity = (Integer) getObject("clientactivestatus");
		if (activity == null) return null;
		else {
			// Only status 1 is labelled Active, so any other non-null value, such as 0 or 2,
			// becomes Inactive.
			if(activity == 1)  return "Active"; else return "Inactive";
		}	
	}
	
	
}
