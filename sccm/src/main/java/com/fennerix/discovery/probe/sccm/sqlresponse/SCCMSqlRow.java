/*
 * Abstract base that wraps one ResultTableRow and gives subclasses protected lookups of column
 * values by name, which they cast into typed getters. It also maps integer flag columns to
 * Boolean.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

public abstract class SCCMSqlRow {
	protected ResultTableRow row;

	public SCCMSqlRow(ResultTableRow row) {
		this.row = row;
	}

	/**
	 * Each lookup passes straight through to the wrapped row, and the three variants differ only
	 * in which row method they call.
	 */
	protected Object getObject(String objname) { return row.getObject(objname); } 
	protected Object getObjectNotDefault(String objname) { return row.getObjectNotDefault(objname); } 
	protected Object getObjectAsPrefferedType(String objname) { return row.getObjectAsPrefferedType(objname); } 
	
	// 0 = false, 1 = true, otherwise null
	protected Boolean makeIntegerBoolean(Integer value) {
		if ((value == null) || ((value.intValue() != 0) && (value.intValue() != 1)))
			return null;
		return new Boolean(value.intValue() == 1);
	}

	public ResultTableRow getRow() {
		return row;
	}
}
