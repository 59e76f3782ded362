package com.fennerix.discovery.session;

import com.fennerix.discovery.status.DiscoverySessionStatusLight;

/**
 * Lighter weight data informing of a session that has already occurred
 * This should be usable for displaying in a data grid or whatnot
 */
public interface DiscoverySessionHistoryLight extends DiscoverySessionStatusLight {
	
}
