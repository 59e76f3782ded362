/*
 * Contract for storing discovery schedules, telling when the next one runs, and recording
 * schedules that were missed together with what blocked them. Schedules can be added, removed
 * singly or in bulk, and enabled or disabled by id. Schedules can also be switched on or off as a
 * whole with toggleSchedules. Both remove methods can throw DiscoveryScheduleManagerException.
 */
package com.fennerix.discovery.schedule;

import com.fennerix.discovery.status.RunningDiscoverySessionStatus;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;

public interface DiscoveryScheduleManager {
	DiscoverySchedule addDiscoverySchedule(DiscoverySchedule discoverySchedule);
	void clearMissedSchedules();
	DiscoverySchedule getDiscoverySchedule(String id);
	List<DiscoverySchedule> getDiscoverySchedules();
	Long getLastUsed(DiscoverySchedule discoverySchedule);
	List<MissedDiscoverySchedule> getMissedSchedules();
	/**
	 * Returns the next run time of the schedule with the provided id.
	 * 
	 * @param discoveryScheduleId
	 * @return Millis from epoch of the next run
	 */
	Long getNextRunTime(String discoveryScheduleId);
	AbstractMap.SimpleEntry<Long, DiscoverySchedule> getNextSchedule();
	/**
	 * When this returns false, ScheduleScopeDefault gives back the whole discovery scope without
	 * subtracting the other schedules.
	 */
	boolean isSchedulesActive();
	/**
	 * Records a schedule run at startTime that did not happen, together with the blocking session
	 * status and a reason.
	 */
	MissedDiscoverySchedule addMissedSchedule(DiscoverySchedule discoverySchedule, long startTime, 
			RunningDiscoverySessionStatus missed, String reason);
	DiscoverySchedule removeDiscoverySchedule(DiscoverySchedule discoverySchedule) throws DiscoveryScheduleManagerException;
	List<DiscoverySchedule> removeDiscoverySchedulesInBulk(Set<DiscoverySchedule> discoverySchedules) throws DiscoveryScheduleManagerException;
	void reset();
	void toggleEnabledSchedules(Set<String> discoveryScheduleIds, boolean enable);
	void toggleSchedules(boolean active);
	void touchDiscoverySchedule(String discoveryScheduleId);
}
