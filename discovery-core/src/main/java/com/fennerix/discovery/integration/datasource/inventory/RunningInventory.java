/*
 * Captures one data source's discovery run at a point in time: session, status, timing, the jobs
 * split into queued, working, done and stitching lists, and results keyed by job id. The
 * constructor copies each collection once, and the getters return those copies directly. Counts
 * join the done list to the result map by job id, and progress comes from list sizes.
 */
package com.fennerix.discovery.integration.datasource.inventory;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.integration.datasource.StatusLevel;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeJobResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunningInventory implements DataSourceInventory {
	
	private final DiscoverySessionInfo sessionInfo;
	private final Long datasourceId;
	private final StatusLevel statusLevel;
	private final String statusMessage;
	private final Long startTime;
	private final Long endTime;
	private final Long pausedUntil;
	
	private final List<NodeJob> queuedJobs;
	private final List<NodeJob> workingJobs;
	private final List<NodeJob> doneJobs;
	private final List<NodeJob> stitchingJobs;
	/**
	 * Keyed by NodeJob id; a done job with no entry here counts toward no status level in
	 * getJobsFinished.
	 */
	private final Map<String,NodeJobResult> jobresults;
	
	public RunningInventory(final DiscoverySessionInfo sessionInfo, final Long datasourceId, final StatusLevel statusLevel,
							final String statusMessage, final Long startTime, final Long endTime, final Long pausedUntil,
							final Collection<NodeJob> queued, final Collection<NodeJob> working,
							final Collection<NodeJob> done, final Collection<NodeJob> stitching,
							final Map<String,NodeJobResult> results) {
		super();
		this.sessionInfo = sessionInfo;
		this.datasourceId = datasourceId;
		this.statusLevel = statusLevel;
		this.statusMessage = statusMessage;
		this.startTime = startTime;
		this.endTime = endTime;
		this.pausedUntil = pausedUntil;
		
		// Copying means later changes to the caller's collections don't show here; a null argument
		// becomes an immutable empty list, so getters never return null.
		this.queuedJobs = (queued != null) ? new ArrayList<>(queued) : Collections.emptyList();
		this.workingJobs = (working != null) ? new ArrayList<>(working) : Collections.emptyList();
		this.doneJobs = (done != null) ? new ArrayList<>(done) : Collections.emptyList();
		this.stitchingJobs = (stitching != null) ? new ArrayList<>(stitching) : Collections.emptyList();
		this.jobresults = (results != null) ? new HashMap<>(results) : Collections.emptyMap();
	}
	
	@Override
	public Long getDataSourceId() {
		return datasourceId;
	}

	@Override
	public List<NodeJob> getDoneJobs() {
		return doneJobs;
	}

	@Override
	public Long getElapsedTime() {
		// Not started gives null; with no end time the current clock is used, otherwise e.g. start
		// 1000 and end 4500 give 3500.
		if(startTime == null) {
			return null;
		}
		if(endTime == null) {
			return System.currentTimeMillis()-startTime;
		}
		return endTime-startTime;
	}

	@Override
	public Long getEndTime() {
		return endTime;
	}

	@Override
	public NodeJobResult getJobResult(String id) {
		return jobresults.get(id);
	}

	public Map<String,NodeJobResult> getJobResults() {
		return jobresults;
	}
	
	@Override
	public Integer getJobsFinished(StatusLevel statusLevel) {
		return (int)doneJobs.stream().filter(j -> {
			NodeJobResult r = jobresults.get(j.getId());
			if(r != null && r.getStatusLevel() == statusLevel) {
				return true;
			}
			return false;
		}).count();
	}
	
	@Override
	public Integer[] getJobsFinishedByStatus() {
		// Slot i holds the count for the level whose ordinal is i; each level rescans the done
		// list.
		final Integer[] integers = new Integer[StatusLevel.values().length];
		
		for(StatusLevel level : StatusLevel.values()) {
			integers[level.ordinal()] = getJobsFinished(level);
		}
		
		return integers;
	}

	public Long getPausedUntil() {
		return pausedUntil;
	}
	
	public List<NodeJob> getQueuedJobs() {
		return queuedJobs;
	}

	@Override
	public DiscoverySessionInfo getSessionInfo() {
		return sessionInfo;
	}
	
	@Override
	public Long getStartTime() {
		return startTime;
	}

	@Override
	public StatusLevel getStatusLevel() {
		return statusLevel;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	public List<NodeJob> getStitchingJobs() {
		return stitchingJobs;
	}

	@Override
	public Integer getTotalProgress() {
		if(getStartTime() == null) {
			return 0;
		}
		
		final int totalFinished = doneJobs.size();
		// Stitching jobs are left out of the total.
		final int totalJobs = totalFinished+queuedJobs.size()+workingJobs.size();
		
		// Example: 3 done, 4 queued, 1 working gives 300/8 = 37.5, rounded to 38; with no jobs the
		// double division is NaN and Math.round returns 0.
		return (int)Math.round(((double)100*totalFinished)/totalJobs);
	}

	public List<NodeJob> getWorkingJobs() {
		return workingJobs;
	}
}
