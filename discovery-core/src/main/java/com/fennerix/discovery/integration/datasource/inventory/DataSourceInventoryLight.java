package com.fennerix.discovery.integration.datasource.inventory;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.integration.datasource.StatusLevel;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeJobResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of an inventory, built from the given values or from a RunningInventory. Total progress
 * is always reported as 100.
 */
public class DataSourceInventoryLight implements DataSourceInventory {

    private final DiscoverySessionInfo sessionInfo;
    private final Long dataSourceId;
    private final StatusLevel statusLevel;
    private final String statusMessage;
    private final Long startTime;
    private final Long endTime;
    private final Integer[] jobsFinishedByStatus;
    private final List<NodeJob> doneJobs;
    private final Map<String, NodeJobResult> jobresults;

    /**
     * @param sessionInfo the {@link DiscoverySessionInfo} containing the <code>Session</code> infos for this inventory
     * @param dataSourceId the {@link Long id} of the
     *            {@link com.fennerix.discovery.integration.datasource.DataSource} for this inventory
     * @param statusLevel the {@link StatusLevel} of this inventory
     * @param statusMessage the <code>String</code> status message of this inventory
     * @param startTime the <code>Long</code> start timestamp of this inventory
     * @param endTime the <code>Long</code> end timestamp of this inventory
     * @param jobsFinishedByStatus the <code>Integer</code> array of <code>StatusLevel.values()</code> containing the
     *            counts of {@link NodeJob} per {@link StatusLevel status} of this inventory
     * @param jobs the {@link List List&lt;NodeJob&gt;} of finished job details of this inventory
     * @param jobResults the {@link Map Map&lt;String, NodeJobResult&gt;} of pattern names and {@link NodeJobResult
     *            results} of this inventory
     */
    public DataSourceInventoryLight(final DiscoverySessionInfo sessionInfo,
        final Long dataSourceId, final StatusLevel statusLevel, final String statusMessage,
        final Long startTime, final Long endTime, final Integer[] jobsFinishedByStatus,
        final List<NodeJob> jobs, final Map<String, NodeJobResult> jobResults) {

        this.sessionInfo = sessionInfo;
        this.dataSourceId = dataSourceId;
        this.statusLevel = statusLevel;
        this.statusMessage = statusMessage;
        this.startTime = startTime;
        this.endTime = endTime;
        // The count array is kept and returned by reference, so changes made through it by the
        // caller show up here.
        this.jobsFinishedByStatus = jobsFinishedByStatus;
        // Jobs and results are copied, so later changes to the source do not show. Null becomes an
        // empty immutable collection.
        doneJobs = jobs != null ? new ArrayList<>(jobs) : Collections.emptyList();
        jobresults = jobResults != null ? new HashMap<>(jobResults) : Collections.emptyMap();
    }

    public DataSourceInventoryLight(final RunningInventory inventory) {
        this(inventory.getSessionInfo(), inventory.getDataSourceId(), inventory.getStatusLevel(), inventory.getStatusMessage(),
            inventory.getStartTime(), inventory.getEndTime(), inventory.getJobsFinishedByStatus(), inventory.getDoneJobs(),
            inventory.getJobResults());
    }

    /**
     * @see DataSourceInventory#getDataSourceId()
     */
    @Override
    public Long getDataSourceId() {
        return this.dataSourceId;
    }

    @Override
    public Integer[] getJobsFinishedByStatus() {
        return this.jobsFinishedByStatus;
    }

    @Override
    public NodeJobResult getJobResult(final String pattern) {
        return this.jobresults.get(pattern);
    }

    @Override
    public List<NodeJob> getDoneJobs() {
        return this.doneJobs;
    }

    @Override
    public Long getElapsedTime() {
        // No start gives null. Start 1000 and end 4500 give 3500. Without an end, the time is
        // measured to now, so the value keeps growing between calls.
        if (this.startTime == null) {
            return null;
        }
        if (this.endTime != null) {
            return this.endTime - this.startTime;
        }
        return System.currentTimeMillis() - this.startTime;
    }

    @Override
    public Long getEndTime() {
        return this.endTime;
    }

    @Override
    public Integer getJobsFinished(final StatusLevel status) {
        // status must be non-null. An ordinal past the end of the array gives null, so an array
        // shorter than StatusLevel.values() is tolerated.
        if (status.ordinal() < this.jobsFinishedByStatus.length) {
            return this.jobsFinishedByStatus[status.ordinal()];
        }
        return null;
    }

    @Override
    public DiscoverySessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public Long getStartTime() {
        return this.startTime;
    }

    @Override
    public StatusLevel getStatusLevel() {
        return this.statusLevel;
    }

    @Override
    public String getStatusMessage() {
        return this.statusMessage;
    }

    @Override
    public Integer getTotalProgress() {
        return 100;
    }
}
