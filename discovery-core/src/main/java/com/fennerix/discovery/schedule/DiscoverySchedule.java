/*
 * Contract for a named discovery schedule with an interval, a scope and an enabled flag. These are
 * set through fluent methods that return a DiscoverySchedule, and the interface also holds string
 * constants for the built-in default schedule.
 */
package com.fennerix.discovery.schedule;

public interface DiscoverySchedule {
	public static final String UNSCHEDULED = "unscheduled";
	public static final String DEFAULT_ID = "defaultschedule";
	public static final String DEFAULT_NAME = "Main Schedule";
	public static final String DEFAULT_DESCRIPTION = "The default discovery schedule";
	
	/**
	 * Whether these fluent setters change this object or return a new one is left to the
	 * implementation.
	 */
	public DiscoverySchedule description(String description);
	public DiscoverySchedule enabled(boolean enable);

	public String getDescription();
	public String getId();

	public DiscoveryInterval getInterval();
	public String getName();
	public AbstractScheduleScope getScope();

	public DiscoverySchedule id(String id);
	public DiscoverySchedule interval(DiscoveryInterval discoveryInterval);
	public boolean isEnabled();
	public DiscoverySchedule name(String name);
	public DiscoverySchedule scope(AbstractScheduleScope discoveryScheduleScope);
}
