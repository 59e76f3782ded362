/*
 * Reads disk partition columns from one row. Block size, block count and size may arrive as text
 * or as a number, and are normalized to Number by parsing text as a long.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public class SCCMSqlRowDiskPartition extends SCCMSqlRow {

	public SCCMSqlRowDiskPartition(ResultTableRow row) {
		super(row);
	}

	public String getResourceID() {
		Integer resourceID = (Integer) getObject("ResourceID");
		return (resourceID != null) ? resourceID.toString() : null; 
	}
	public Number getBlockSize() { 
		Object blockSize = getObject("BlockSize0"); // can be a number or String
		// For example, "512" becomes the Long 512, a Number or null is returned as is, and
		// non-numeric text throws NumberFormatException.
		return (blockSize instanceof String) ? Long.parseLong((String) blockSize) : (Number) blockSize;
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
	public String getDiskIndex() { 
		// DiskIndex and Index are Integers rendered as decimal text, or null when absent.
		Integer diskIndex =(Integer) getObject("DiskIndex0");
		return (diskIndex != null) ? diskIndex.toString() : null; 
	}
	public String getIndex() { 
		Integer index = (Integer) getObject("Index0");
		return (index != null) ? index.toString() : null; 
	}
	public String getName() {
		return (String) getObject("Name0");
	}
	public Number getNumberOfBlocks() { 
		Object nob = getObject("NumberOfBlocks0");	// can be a number or String
		// Anything that is not a String, including null, is returned through a Number cast, and
		// only text goes through Long.parseLong.
		if (!(nob instanceof String))
			return (Number) nob;
		return Long.parseLong((String) nob);
	}
	public Number getSize() {
		Object size = getObject("Size0"); // can be a number or String
		return (size instanceof String) ? Long.parseLong((String) size) : (Number) size;
	}
	public String getStatus() {
		return (String) getObject("Status0");
	}
	public String getSystemName() { 
		return (String) getObject("SystemName0");
	}
}
