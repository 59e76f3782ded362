/*
 * Summary view of a discovery session: start, end and elapsed time, counts of finished jobs by
 * outcome, session info and current state.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.DiscoverySessionInfo;

public interface DiscoverySessionStatusLight {

    Long getElapsedTime();
    Long getEndTime();
    Integer getJobsFinishedError();
    Integer getJobsFinishedOK();
    Integer getJobsFinishedNoResults();
    Integer getJobsFinishedWarning();
    DiscoverySessionInfo getSessionInfo();
    Long getStartTime();
    DiscoveryState getState();
}
