/*
 * Full view of a session's status: the summary fields plus the list of done jobs and the log
 * items.
 */
package com.fennerix.discovery.status;

import java.util.List;

public interface DiscoverySessionStatus extends DiscoverySessionStatusLight {

    List<DiscoveryJobStatus> getDoneJobs();
    List<DiscoveryLogItem> getLogItems();
}
