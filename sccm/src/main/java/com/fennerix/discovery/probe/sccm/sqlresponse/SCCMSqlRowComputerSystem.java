/*
 * Exposes computer system columns from one row: the resource ID as decimal text, and domain,
 * manufacturer, model, system type and roles as strings.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowComputerSystem extends SCCMSqlRow {

	public SCCMSqlRowComputerSystem(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}	
	public String getDomain() {
		return (String) getObject("Domain0");
	}
	public String getManufacturer() {
		return (String) getObject("Manufacturer0");
	}
	public String getSystemModel() {
		return (String) getObject("Model0");
	}
	public String getSystemType() {
		return (String) getObject("SystemType0");
	}
	public String getRoles() {
		return (String) getObject("Roles0");
	}
	/**
	 * Returns the NumberOfProcessors0 column unchanged as an Integer, or null when the value is
	 * absent.
	 */
	public Integer getNumberCPUCores() {
		return (Integer) getObject("NumberOfProcessors0");
	}
}
