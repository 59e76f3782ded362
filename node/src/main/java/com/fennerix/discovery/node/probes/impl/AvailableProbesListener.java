/*
 * Receives a ProbeDescriptor when a probe becomes available and when it is removed.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.ProbeDescriptor;

public interface AvailableProbesListener {
	public void newProbe(ProbeDescriptor desc);
	public void removedProbe(ProbeDescriptor desc);
}
