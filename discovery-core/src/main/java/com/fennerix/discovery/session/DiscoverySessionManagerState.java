package com.fennerix.discovery.session;

/**
 * To control the states when querying a {@link DiscoverySession} manager.
 */
public enum DiscoverySessionManagerState {
	
	/**
	 * A manager query can only report BUSY or IDLE.
	 */
	BUSY,
	IDLE;
}
