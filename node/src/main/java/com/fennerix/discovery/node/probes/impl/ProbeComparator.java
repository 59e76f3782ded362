/*
 * Orders probe descriptors by ascending priority, then by name, then by version, so ties on
 * priority sort deterministically.
 */
package com.fennerix.discovery.node.probes.impl;

import com.fennerix.discovery.ProbeDescriptor;

import java.util.Comparator;

public class ProbeComparator implements Comparator<ProbeDescriptor> {
	@Override
	public int compare(ProbeDescriptor pd1, ProbeDescriptor pd2) {
		// For example, priorities 1 and 3 give -2, so the priority-1 probe sorts first.
		int ret = pd1.getPriority() - pd2.getPriority();
		if (ret != 0)
			return ret;
		ret = pd1.getName().compareTo(pd2.getName());
		if (ret != 0)
			return ret;
		return pd1.getVersion().compareTo(pd2.getVersion());
	}
}
