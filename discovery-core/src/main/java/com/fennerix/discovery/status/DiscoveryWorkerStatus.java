/*
 * Holds one worker's current job on a node along with its progress and start/end times. toString
 * prints the job followed by the progress as a percentage.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.node.NodeJob;

public class DiscoveryWorkerStatus {

    private final NodeJob job;
    private final String nodeId;
    private final int progress;
    private final Long startTime;
    private final Long endTime;

    public DiscoveryWorkerStatus(String nodeId, NodeJob job, int progress, Long startTime, Long endTime) {
        this.job = job;
        this.nodeId = nodeId;
        this.progress = progress;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getElapsedTime() {
        // The elapsed time is now minus the start. startTime must be non-null because it is
        // unboxed here, and endTime is not used.
        return System.currentTimeMillis() - this.startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public NodeJob getJob() {
        return job;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getProgress() {
        return progress;
    }

    public Long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // For example, a job at progress 40 prints as "<job> 40%"; the value is printed as stored,
        // with no bounds check.
        return job + " " + progress + "%";
    }
}
