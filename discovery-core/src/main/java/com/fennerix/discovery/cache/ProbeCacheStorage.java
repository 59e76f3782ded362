/*
 * Gives a probe typed loading and saving of its cached data by extra ID, along with the session's
 * cache mode.
 */
package com.fennerix.discovery.cache;

/**
 * The cache of one probe (or scan probe) on one target within a session's cache storage.
 */
public interface ProbeCacheStorage {
	CacheMode getCacheMode();

	<T> CacheHolder<T> loadCache(Class<T> type, String extraId) throws CacheException;

	void saveCache(Object data, String extraId) throws CacheException;
}
