/*
 * Typed getters over one processor inventory row. Identifiers become text, several columns are
 * cast to Integer, one is passed through untyped, and two accept either a number or text and
 * always yield a String or null.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_GS_PROCESSOR (hardware inventory class Win32_Processor).
 */
public class SCCMSqlRowProcessor extends SCCMSqlRow {

	public SCCMSqlRowProcessor(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public String getGroupID() {
		Integer groupID = (Integer) getObject("GroupID");
		return (groupID != null) ? groupID.toString() : null; 
	}
	public String getDeviceID() {
		return (String) getObject("DeviceID0");
	}
	public String getProcessorId() {
		return (String) getObject("ProcessorId0");
	}
	public String getProcessorType() {
		Object type = getObject("ProcessorType0"); // can be a number or String
		// String.valueOf prints a Number in decimal, so 3 gives "3". A null fails the instanceof
		// test and then casts to null, while any other non-String type raises ClassCastException.
		return (type instanceof Number) ? String.valueOf(type) : (String) type;
	}
	public String getRevision() {
		Object revision = getObject("Revision0"); // can be a number or String
		// Uses the same number-or-text conversion as getProcessorType.
		return (revision instanceof Number) ? String.valueOf(revision) : (String) revision;
	}
	public String getSocketDesignation() {
		return (String) getObject("SocketDesignation0");
	}
	public Integer getDataWidth() {
		// The value is cast directly, so a column that is not an Integer raises
		// ClassCastException, while null is returned as null.
		return (Integer) getObject("DataWidth0");
	}
	public Integer getFamily() {
		return (Integer) getObject("Family0");
	}
	/**
	 * The clock speed in MHz as the column holds it.
	 */
	public Object getMaxClockSpeed() {
		// No cast is applied, so whatever type the column holds reaches the caller unchanged.
		return getObject("MaxClockSpeed0");
	}
	public String getName() {
		return (String) getObject("Name0");
	}
	public String getManufacturer() {
		return (String) getObject("Manufacturer0");
	}
	public Integer getNumberOfCores() {
		return (Integer) getObject("NumberOfCores0");
	}
	public Integer getNumberOfLogicalProcessors() {
		return (Integer) getObject("NumberOfLogicalProcessors0");
	}
}
