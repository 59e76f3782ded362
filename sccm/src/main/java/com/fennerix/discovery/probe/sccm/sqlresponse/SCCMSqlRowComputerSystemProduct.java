/*
 * Wraps one computer system product row and exposes only its integer ResourceID, as decimal text,
 * or null when the value is absent.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowComputerSystemProduct extends SCCMSqlRow {

	public SCCMSqlRowComputerSystemProduct(ResultTableRow row) {
		super(row);
	}
	
	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}	
}
