/*
 * Wraps one hot fix row, returning the resource ID as decimal text, and caption, description, fix
 * ID, installer and install date as strings read straight from their columns.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowHotFix extends SCCMSqlRow {

	public SCCMSqlRowHotFix(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	
	public String getCaption() {
		return (String) getObject("Caption0");
	}
	
	public String getDescription() {
		return (String) getObject("Description0");
	}
	
	public String getHotFixID() {
		return (String) getObject("HotFixID0");
	}
	
	public String getInstalledBy() {
		return (String) getObject("InstalledBy0");
	}
	
	public String getInstalledOn()  {
		// The install date stays as the column's raw string, with no date parsing.
		return (String) getObject("InstalledOn0");
	}

}
