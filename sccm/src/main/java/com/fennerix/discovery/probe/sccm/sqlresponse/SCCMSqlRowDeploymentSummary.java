/*
 * Reads one deployment summary row: its identifiers, description, deployment time and per-outcome
 * client counts, each cast from its named column on every call.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

public class SCCMSqlRowDeploymentSummary extends SCCMSqlRow {

	public SCCMSqlRowDeploymentSummary(ResultTableRow row) {
		super(row);
	}

	public String getCI_ID() {
		// CI_ID is expected to be present: an absent value makes this throw NullPointerException,
		// whereas ParentID below returns null instead.
		return ((Integer) getObject("CI_ID")).toString(); 
	}
	public String getParentID() {
		Integer parentID = (Integer) getObject("ParentID");
		return (parentID != null) ? parentID.toString() : null; 
	}
	public String getTargetCollectionID() {
		return (String) getObject("TargetCollectionID");
	}
	public String getDescription() { 
		return (String) getObject("Descript");
	}
	public Timestamp getDeploymentTime() { 
		return (Timestamp) getObject("DeploymentTime");
	}
	/**
	 * Outcome counts are the row's Integer values unchanged, or null when a column is absent.
	 */
	public Integer getAlreadyPresent() {
		return (Integer) getObject("AlreadyPresent");
	}
	public Integer getSuccess() {
		return (Integer) getObject("Success");
	}
	public Integer getInProgress() {
		return (Integer) getObject("InProgress");
	}
	public Integer getUnknown() {
		return (Integer) getObject("Unknown");
	}
	public Integer getError() {
		return (Integer) getObject("Error");
	}
	public Integer getRequirementsNotMet() {
		return (Integer) getObject("RequirementsNotMet");
	}
}
