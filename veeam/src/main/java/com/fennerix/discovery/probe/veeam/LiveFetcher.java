/*
 * Requests, through the cache, each table spec whose starting version is at most the given
 * version, and stops early once the cache reports an abort.
 */
package com.fennerix.discovery.probe.veeam;

public class LiveFetcher {

	private VeeamCache cache;
	
	public LiveFetcher(VeeamCache cache) {
		this.cache = cache;
	}
	
	public void fillCache(int ver){
		 for (TableSpec spec : TableSpec.values()) {
			 if (cache.isAborted()) break;
			 if (ver >= spec.getFromVersion()) {
				 cache.getTable(spec);
			 }
		 }
	}
	
}
