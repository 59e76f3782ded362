/*
 * Holds an immutable snapshot of a node's workload: running, queued and free-slot counts for
 * probes and for scans, each kept separately. getNumRunning and getNumQueued add the probe and
 * scan figures, so 3 running probes and 2 running scans give 5.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.discovery.node.DiscoveryNodeStatus;

public class DiscoveryNodeStatusImpl implements DiscoveryNodeStatus {
	private final int numProbesRunning, numProbesQueued, numProbeSlotsFree, numScansRunning, numScansQueued, numScanSlotsFree;

	/**
	 * The parameters come in the order running probes, queued probes, running scans, queued scans,
	 * then free probe slots and free scan slots, which differs from the field order, so callers
	 * must pass them positionally in exactly this order.
	 */
	public DiscoveryNodeStatusImpl(int numProbesRunning,
			int numProbesQueued, int numScansRunning, int numScansQueued,
			int numProbeSlotsFree, int numScanSlotsFree) {
		this.numProbesRunning = numProbesRunning;
		this.numProbesQueued = numProbesQueued;
		this.numProbeSlotsFree = numProbeSlotsFree;
		this.numScansRunning = numScansRunning;
		this.numScansQueued = numScansQueued;
		this.numScanSlotsFree = numScanSlotsFree;
	}
	
	@Override
	public int getNumProbeSlotsFree() {
		return numProbeSlotsFree;
	}

	@Override
	public int getNumProbesQueued() {
		return numProbesQueued;
	}

	@Override
	public int getNumProbesRunning() {
		return numProbesRunning;
	}

	@Override
	public int getNumQueued() {
		return numProbesQueued + numScansQueued;
	}

	@Override
	public int getNumRunning() {
		return numProbesRunning + numScansRunning;
	}

	@Override
	public int getNumScanSlotsFree() {
		return numScanSlotsFree;
	}

	@Override
	public int getNumScansQueued() {
		return numScansQueued;
	}

	@Override
	public int getNumScansRunning() {
		return numScansRunning;
	}
	
	@Override
	public String toString() {
		// Uses short labels: p for probes, s for scans, with run, que and free for running, queued
		// and free slots.
		return getClass().getSimpleName() +
				": prun:" + numProbesRunning +
				", pque:" + numProbesQueued +
				", pfree:" + numProbeSlotsFree +
				", srun:" + numScansRunning +
				", sque:" + numScansQueued +
				", sfree:" + numScanSlotsFree;
	}
}
