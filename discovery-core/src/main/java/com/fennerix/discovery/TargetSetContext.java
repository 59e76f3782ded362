/*
 * Context tied to one TargetSet that supplies that set and a ProbeCacheStorage for each ScanProbe
 * run against it.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cache.ProbeCacheStorage;

/* Holds context data specifically valid for a targetSet
 */

public interface TargetSetContext {
	
	//Get the TargetSet this context belongs to
	public TargetSet getTargetSet();
	
	public ProbeCacheStorage getProbeCacheStorage(ScanProbe probe);
}
