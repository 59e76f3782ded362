/*
 * Typed accessors over one collection row, where each getter casts its named column to String,
 * Integer or Timestamp. Only CollectionID is converted, from Integer to decimal text. Nothing is
 * cached, so every call reads the row again.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;

import java.sql.Timestamp;

public class SCCMSqlRowCollection extends SCCMSqlRow {

	public SCCMSqlRowCollection(ResultTableRow row) {
		super(row);
	}
	
	public String getCollectionID() {
		// CollectionID is cast to Integer here, while LimitToCollectionID below is cast to String,
		// so a column whose runtime type differs from its cast throws ClassCastException.
		Integer collectionID = (Integer) getObject("CollectionID");
		return (collectionID != null) ? collectionID.toString() : null; 
	}
	public String getSiteID() {
		return (String) getObject("SiteID");
	}
	public String getName() {
		return (String) getObject("CollectionName");
	}
	public String getComment() {
		return (String) getObject("CollectionComment");
	}
	public String getLimitToCollectionName() {
		return (String) getObject("LimitToCollectionName");
	}
	public String getLimitToCollectionID() {
		return (String) getObject("LimitToCollectionID");
	}
	public Timestamp getLastChangeTime() {
		return (Timestamp) getObject("LastChangeTime");
	}
	public Timestamp getEvaluationStartTime() {
		return (Timestamp) getObject("EvaluationStartTime");
	}
	public Timestamp getLastRefreshTime() {
		return (Timestamp) getObject("LastRefreshTime");
	}
	public Integer getRefreshType() {
		return (Integer) getObject("RefreshType");
	}
	public Integer getCollectionType() {
		return (Integer) getObject("CollectionType");
	}
	public Integer getCurrentStatus() {
		return (Integer) getObject("CurrentStatus");
	}
	/**
	 * The member count is passed through as the row's Integer, and is null when the value is
	 * absent.
	 */
	public Integer getMemberCount() {
		return (Integer) getObject("MemberCount");
	}
	public String getMemberClassName() {
		return (String) getObject("MemberClassName");
	}
	public Timestamp getLastMemberChangeTime() {
		return (Timestamp) getObject("LastMemberChangeTime");
	}
}
