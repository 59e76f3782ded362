/*
 * Exposes disk drive columns from one row as strings or numbers. Several columns may arrive either
 * as numbers or as text, so their getters test the runtime type and normalize it before returning.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowDiskDrive extends SCCMSqlRow {

	public SCCMSqlRowDiskDrive(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() { 
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getCapabilities() {
		Object cap = getObject("Capabilities0"); // can be a number or String
		// A numeric value such as 3 becomes "3", a String is returned unchanged, and null stays
		// null because null is not an instance of Number.
		return (cap instanceof Number) ? String.valueOf(cap) : (String) cap;
	}

	public String getCapabilityDescriptions() {
		return (String) getObject("CapabilityDescriptions0");
	}
	public String getCaption() {
		return (String) getObject("Caption0");
	}
	public String getConfigManagerErrorCode() {
		Object code = getObject("ConfigManagerErrorCode0"); // can be int or String
		// An Integer code becomes its decimal text, and any other value is cast to String, so null
		// passes through as null.
		if (code instanceof Integer) { Integer i = (Integer) code; return (i != null) ? i.toString() : null; }
		else return (String) code;
	}
	public String getDescription0() {
		return (String) getObject("Description0");
	}
	public String getDeviceID() {
		return (String) getObject("DeviceID0");
	}
	public String getErrorDescription() {
		return (String) getObject("ErrorDescription0");
	}
	public String getIndex() {
		Integer index = (Integer) getObject("Index0");
		return (index != null) ? index.toString() : null; 
	}
	public String getLastErrorCode() {
		Object lec = getObject("LastErrorCode0"); // can be a number or String
		return (lec instanceof Number) ? String.valueOf(lec) : (String) lec;
	}
	public String getManufacturer() {
		return (String) getObject("Manufacturer0");
	}
	public String getModel() {
		return (String) getObject("Model0");
	}
	public String getName() {
		return (String) getObject("Name0");
	}
	public Integer getNumPartitions() {
		Object numparto = getObject("Partitions0"); // can be int or String
		// Text such as "2" is parsed to 2, while Integer values and null pass through. Non-numeric
		// text throws NumberFormatException.
		return (numparto instanceof String) ? Integer.parseInt((String) numparto) : (Integer) numparto;
	}
	public String getPNPDeviceID() { 
		return (String) getObject("PNPDeviceID0");
	}
	public Number getSize() {
		// Size is cast to Number without narrowing, so whatever numeric type the row holds is
		// kept.
		return (Number) getObject("Size0");
	}
	public String getStatus() {
		return (String) getObject("Status0");
	}
	public String getSystemName() { 
		return (String) getObject("SystemName0");
	}
}
