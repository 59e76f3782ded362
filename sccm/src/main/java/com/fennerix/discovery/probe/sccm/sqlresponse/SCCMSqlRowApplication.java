/*
 * Typed view over one installed-application row. The resource ID is converted from Integer to
 * decimal text, while product ID, name, publisher, version and install date are cast directly to
 * String from their columns on every call.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowApplication  extends SCCMSqlRow {

	public SCCMSqlRowApplication(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}				
	
	/** 
	 * @return String Product ID
	 */
	public String getProductID() {
		return (String) getObject("ProdID0");
	}
	
	// @return String Product Name
	public String getName() {
		return (String) getObject("DisplayName0");
	}
	
	/** 
	 * @return String Publisher
	 */
	public String getPublisher() {
		return (String) getObject("Publisher0");
	}
	
	public String getVersion() {
		return (String) getObject("Version0");
	}
	
	public String getInstallDate() {
		// The install date is returned as the raw column string, with no date parsing.
		return (String) getObject("InstallDate0");
	}
}
