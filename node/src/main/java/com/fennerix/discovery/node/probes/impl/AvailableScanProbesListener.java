/*
 * Receives a ScanProbeDescriptor when a scan probe appears and when it is removed.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.ScanProbeDescriptor;

public interface AvailableScanProbesListener {
	public void newProbe(ScanProbeDescriptor desc);
	public void removedProbe(ScanProbeDescriptor desc);
}
