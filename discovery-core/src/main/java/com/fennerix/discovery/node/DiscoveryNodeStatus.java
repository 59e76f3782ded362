package com.fennerix.discovery.node;

/**
 * Counts of queued jobs, running jobs and free slots, split into probes and scans, sent along with
 * most listener events.
 */
public interface DiscoveryNodeStatus {

	public int getNumQueued();
	public int getNumProbesQueued();
	public int getNumScansQueued();
	public int getNumRunning();
	public int getNumProbesRunning();
	public int getNumScansRunning();

	/**
	 * 
	 * @return the number of "free" probe slots
	 */
	public int getNumProbeSlotsFree();

	/**
	 * 
	 * @return the number of "free" scan slots
	 */
	public int getNumScanSlotsFree();
}
