/*
 * Adds live detail to a running session: the active workers, the queued and stitching jobs, total
 * progress and the time until which the session is paused.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.node.NodeJob;

import java.util.Collection;

public interface RunningDiscoverySessionStatus extends DiscoverySessionStatus {

    Collection<DiscoveryWorkerStatus> getActiveWorkers();
    Collection<NodeJob> getQueuedJobs();
    Collection<NodeJob> getStitchingJobs();
    int getTotalProgress();
    Long getPausedUntil();
}
