/*
 * Read-only record of a missed schedule run: which schedule, when and why, plus the state,
 * progress and timings of the discovery session that blocked it.
 */
package com.fennerix.discovery.schedule;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.status.DiscoveryState;

public interface MissedDiscoverySchedule {
	DiscoverySessionInfo getBlockingDiscoverySessionInfo();
	
	Long getBlockingEndTime();
	
	Long getBlockingRunTime();
	
	Long getBlockingStartTime();
	
	DiscoveryState getBlockingState();

	int getBlockingTotalProgress();
	
	String getMissedScheduleId();
	
	String getReason();
	
	long getTimeStamp();
}
