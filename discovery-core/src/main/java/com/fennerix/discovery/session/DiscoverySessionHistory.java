package com.fennerix.discovery.session;

import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.status.DiscoverySessionStatus;
import com.fennerix.discovery.status.LogTimestamp;

import java.util.SortedMap;

/**
 * A finished session's status plus the scope it ran and its log events, ordered by LogTimestamp.
 */
public interface DiscoverySessionHistory extends DiscoverySessionStatus {
	
	/**
	 * The scope executed within the corresponding discovery session.
	 * @return
	 */
	public abstract DiscoveryScope getDiscoveryScope();
	
	/**
	 * Retrieve the log messages for successfully connected targets within the discovery session
	 * @return
	 */
	public SortedMap<LogTimestamp, TargetLogEvent> getLogEvents();
}
