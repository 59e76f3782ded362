/*
 * Wraps one result row and exposes only its integer ResourceID column, as decimal text, or null
 * when the value is absent.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowAdvancedClientSSLConfiguration extends SCCMSqlRow {

	public SCCMSqlRowAdvancedClientSSLConfiguration(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}	
}
