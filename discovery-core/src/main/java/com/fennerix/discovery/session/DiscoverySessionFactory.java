/*
 * Declares one factory operation that builds a DiscoverySchedule from a name, description, enabled
 * flag, interval and scope, and can fail with DiscoveryManagerException.
 */
package com.fennerix.discovery.session;

import com.fennerix.discovery.node.manager.DiscoveryManagerException;
import com.fennerix.discovery.schedule.AbstractScheduleScope;
import com.fennerix.discovery.schedule.DiscoveryInterval;
import com.fennerix.discovery.schedule.DiscoverySchedule;

public interface DiscoverySessionFactory {
	
	public DiscoverySchedule newSchedule(String name, String description, boolean enabled, DiscoveryInterval interval, AbstractScheduleScope scope) throws DiscoveryManagerException;
}
