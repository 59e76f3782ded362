/*
 * Holds one per-client deployment result row. The constructor copies resource ID, parent ID and
 * CI_ID as decimal strings, along with the target collection ID, into fields that back their
 * getters. Start time is read from the row on first request and then kept, while enforcement state
 * is read again on every call. Equality and hashing use only CI_ID, parent ID and resource ID, so
 * rows that differ only in time, state or target collection count as equal.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

public class SCCMSqlRowDeploymentResultPerClient extends SCCMSqlRow {

	private String resourceID;
	private String parentID;
	private String CI_ID;
	private String targetCollectionID;
	/**
	 * Null means not yet loaded, so a row without StartTime is looked up again on every call.
	 */
	private transient Timestamp startTime; // loaded lazily
	
	public SCCMSqlRowDeploymentResultPerClient(ResultTableRow row) { 
		super(row);
		Integer resourceID = (Integer) getObject("ResourceID");
		// Resource and parent IDs are interned, so a value repeated across many rows shares one
		// String instance.
		this.resourceID = (resourceID != null) ? resourceID.toString().intern() : null; 
		Integer parentID = (Integer) getObject("ParentID");
		this.parentID = (parentID != null) ? parentID.toString().intern() : null; 
		Integer CI_ID = (Integer) getObject("CI_ID");
		this.CI_ID = (CI_ID != null) ? CI_ID.toString() : null; 
		this.targetCollectionID = (String) getObject("TargetCollectionID");
	}

	public String getResourceID() {
		return resourceID;
	}
	public String getParentID() {
		return parentID;
	}
	public String getCI_ID() {
		return CI_ID;
	}
	public String getTargetCollectionID() {
		return targetCollectionID;
	}
	public Timestamp getStartTime() {
		if (startTime == null) 
			startTime = (Timestamp) getObject("StartTime");
		return startTime;
	}
	public String getEnforcementState() { 
		Integer enfstate = (Integer) getObject("EnforcementState");
		return (enfstate != null) ? enfstate.toString() : null;
	}
	public String getEnforcementStateAsString(){
		Integer enfstate = (Integer) getObject("EnforcementState");
		if( enfstate != null){
			// Maps the state by its thousands band: 1001 falls in 1000 to 1999 and gives Success,
			// and 5002 gives Failed. Values below 1000 or from 6000 upward give null.
			if(1000 <= enfstate && enfstate < 2000) return "Success"; 
			if(2000 <= enfstate && enfstate < 3000) return "In Progress"; 
			if(3000 <= enfstate && enfstate < 4000) return "Requirements not met";
			if(4000 <= enfstate && enfstate < 5000) return "Unknown";
			if(5000 <= enfstate && enfstate < 6000) return "Failed";
		}
		return null;		
	}
	
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same three fields that equals compares, which keeps hashing consistent with
		// equality.
		result = prime * result + ((CI_ID == null) ? 0 : CI_ID.hashCode());
		result = prime * result
				+ ((parentID == null) ? 0 : parentID.hashCode());
		result = prime * result
				+ ((resourceID == null) ? 0 : resourceID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SCCMSqlRowDeploymentResultPerClient other = (SCCMSqlRowDeploymentResultPerClient) obj;
		if (CI_ID == null) {
			if (other.CI_ID != null)
				return false;
		}
		else if (!CI_ID.equals(other.CI_ID))
			return false;
		if (parentID == null) {
			if (other.parentID != null)
				return false;
		} else if (!parentID.equals(other.parentID))
			return false;
		if (resourceID == null) {
			if (other.resourceID != null)
				return false;
		} else if (!resourceID.equals(other.resourceID))
			return false;
		return true;
	}


	@Override
	public String toString()
	{
		return "SCCMSqlRowDeploymentResultPerClient [resid=" + getResourceID() + ", parid=" + getParentID() +
				", ciId=" + getCI_ID() + ", start=" + getStartTime() + ", enfstate=" + getEnforcementStateAsString() +
				", targetcol=" + getTargetCollectionID() + "]";
	}
}
