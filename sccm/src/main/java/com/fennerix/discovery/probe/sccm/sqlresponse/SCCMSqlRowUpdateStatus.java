/*
 * Holds one update row: the title is read from the row, and the caller stores a hotfix ID beside
 * it.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

/**
 * A row of v_UpdateInfo, with the hotfix ID (KB number) the caller finds in its title.
 */
public class SCCMSqlRowUpdateStatus extends SCCMSqlRow {

	/**
	 * Set only through setHotfixId, and null until the caller sets it.
	 */
	private String hotfixId;

	public SCCMSqlRowUpdateStatus(ResultTableRow row) {
		super(row);
	}

	public String getTitle() {
		return (String) getObject("Title");
	}
	public void setHotfixId(String hotfixId) {
		this.hotfixId = hotfixId;
	}
}
