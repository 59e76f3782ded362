/*
 * Factory contract for ProbeCacheStorage instances: per target and probe, per target set and scan
 * probe, one for address resolution, plus a dispose hook.
 */
package com.fennerix.discovery.cache;

import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ScanProbe;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetSet;

public interface CacheStorage {
	public ProbeCacheStorage getProbeCacheStorage(Target target, Probe probe);

	public ProbeCacheStorage getProbeCacheStorage(TargetSet targets, ScanProbe scanProbe);

	public ProbeCacheStorage getAddressResolveCacheStorage();
	
	public void dispose();
}
