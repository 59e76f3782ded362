/*
 * Orders scan probe descriptors by ascending priority, then by name, then by version, so ties on
 * priority sort deterministically.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.ScanProbeDescriptor;

import java.util.Comparator;

public class ScanProbeComparator implements Comparator<ScanProbeDescriptor> {
	@Override
	public int compare(ScanProbeDescriptor pd1, ScanProbeDescriptor pd2) {
		// For example, priorities 4 and 2 give 2, so the priority-2 scan probe sorts first.
		int ret = pd1.getPriority() - pd2.getPriority();
		if (ret != 0)
			return ret;
		ret = pd1.getName().compareTo(pd2.getName());
		if (ret != 0)
			return ret;
		return pd1.getVersion().compareTo(pd2.getVersion());
	}
}
