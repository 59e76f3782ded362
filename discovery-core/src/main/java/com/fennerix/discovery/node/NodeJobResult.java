/*
 * Immutable record of one job's run on a node, with start, end, progress, status level and
 * messages. Every with-style method (end, progress, statusLevel, message, statusMessage and both
 * status overloads) returns a new copy with one field changed. The status methods turn probe or
 * scan result statuses into a StatusLevel.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.integration.datasource.StatusLevel;

public class NodeJobResult {

	private final NodeJob job;
	private final String nodeId;
	private final Long start;
	private final Long end;
	private final Integer progress;
	private final StatusLevel statusLevel;
	private final String statusMessage;
	private final String message;

	public NodeJobResult(NodeJob job, String nodeId, Long start) {
		// A newly started result has progress 0, and end, status and messages all null.
		this(job, nodeId, start, null, 0, null, null, null);
	}

	public NodeJobResult(NodeJob job, String nodeId, Long start, Long end, Integer progress) {
		this(job, nodeId, start, end, progress, null, null, null);
	}

	public NodeJobResult(NodeJob job, String nodeId, Long start, Long end, Integer progress, StatusLevel statusLevel, String statusMessage, String message) {
		this.job = job;
		this.nodeId = nodeId;
		this.start = start;
		this.end = end;
		this.progress = progress;
		this.statusLevel = statusLevel;
		this.statusMessage = statusMessage;
		this.message = message;
	}

	/**
	 * The primitive end time is boxed, so the copy always has a non-null end.
	 */
	public NodeJobResult end( long endTime ){
		return new NodeJobResult(this.job, this.nodeId, this.start, endTime, this.progress, this.statusLevel, this.statusMessage, this.message);
	}

	public Long getEnd() {
		return end;
	}

	/**
	 * A data source id exists only for single-target jobs; any other job, or a null job, gives
	 * null.
	 */
	public Long getDataSourceId(){
		if (job instanceof NodeTargetJob){
			return ((NodeTargetJob) job).getDataSourceId();
		} else {
			return null;
		}
	}

	public StatusLevel getStatusLevel(){
		return statusLevel;
	}
	public String getStatusMessage(){
		return statusMessage;
	}

	public NodeJob getJob() {
		return job;
	}

	public String getMessage() {
		return message;
	}

	public String getNodeId() {
		return nodeId;
	}

	public Integer getProgress() {
		return progress;
	}

	public Long getStart() {
		return start;
	}

	public NodeJobResult statusLevel(StatusLevel statusLevel) {
		return new NodeJobResult(this.job, this.nodeId, this.start, this.end, this.progress, statusLevel, this.statusMessage, this.message);
	}

	public NodeJobResult message(String message) {
		return new NodeJobResult(this.job, this.nodeId, this.start, this.end, this.progress, this.statusLevel, this.statusMessage, message);
	}

	public NodeJobResult progress(Integer progress) {
		return new NodeJobResult(this.job, this.nodeId, this.start, this.end, progress, this.statusLevel, this.statusMessage, this.message);
	}

	public NodeJobResult statusMessage(String statusMessage) {
		return new NodeJobResult(this.job, this.nodeId, this.start, this.end, this.progress, this.statusLevel, statusMessage, this.message);
	}

	public NodeJobResult status( ProbeResult.Status status ){
		// OK maps to SUCCESS. PARTIAL_OK, credential and connection problems,
		// SYSTEM_NOT_SUPPORTED, FAILED, OVERDUE and BUSY map to WARNING. ABORTED and EXCEPTION map
		// to ERROR, and any other constant maps to NEUTRAL. Switching on a null enum throws
		// NullPointerException, so status must be non-null.
		switch(status){
			case OK:
				return statusLevel(StatusLevel.SUCCESS);
			case PARTIAL_OK:
			case NO_CREDENTIALS:
			case NO_VALID_CREDENTIALS:
			case NO_RESPONSE:
			case CONNECTION_REFUSED:
			case SYSTEM_NOT_SUPPORTED:
			case FAILED:
			case OVERDUE:
			case BUSY:
				return statusLevel(StatusLevel.WARNING);
			case ABORTED:
			case EXCEPTION:
				return statusLevel(StatusLevel.ERROR);
			default:
				return statusLevel(StatusLevel.NEUTRAL);
		}
	}

	public NodeJobResult status( ScanProbeResult.Status status ){
		// Unlike probe results, a scan FAILED maps to ERROR rather than WARNING; statuses other
		// than OK, FAILED and ERROR map to NEUTRAL.
		switch(status){
			case OK:
				return statusLevel(StatusLevel.SUCCESS);
			case FAILED:
			case ERROR:
				return statusLevel(StatusLevel.ERROR);
			default:
				return statusLevel(StatusLevel.NEUTRAL);
		}
	}
}
