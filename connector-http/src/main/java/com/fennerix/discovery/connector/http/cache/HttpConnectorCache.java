/*
 * Keeps responses in memory, keyed by the CachableRequest id of the request that produced them.
 * get and put are synchronized on the cache object, and put also rebuilds a Response from the
 * stored copy so the caller gets a readable body. It also keeps a set of option ids that
 * subclasses can check.
 */
package com.fennerix.discovery.connector.http.cache;

import com.fennerix.discovery.OptionDef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

public abstract class HttpConnectorCache {

	/**
	 * Keys are CachableRequest ids, so requests differing only in ignored headers share one entry.
	 */
	private Map<String,CachableResponse> cache = new HashMap<String, CachableResponse>();

	private Set<String> enabledOptionDefs = new HashSet<String>();
	
	/**
	 * Returns null when nothing is stored under the request's id.
	 */
	public synchronized CachableResponse get (Request request) {
		CachableRequest cachableRequest = new CachableRequest(request);
		return cache.get(cachableRequest.getId());
	}
	
	/**
	 * A later put for the same id replaces the earlier entry; the returned Response is built from
	 * the stored copy, not the original.
	 */
	public synchronized Response put (CachableResponse response, Request request) {
		CachableRequest cachableRequest = new CachableRequest(request);
		cache.put(cachableRequest.getId(), response);
		return response.toReponse(request);
	}

	public boolean isOptionEnabled (OptionDef<?> def) {
		// Options are matched by id, so two OptionDef objects with the same id count as the same
		// option.
		if (enabledOptionDefs!=null && enabledOptionDefs.contains(def.getId())) {
			return true;
		} else {
			return false;
		}
	}

	public void setEnableOption (OptionDef<?> def) {
		if (enabledOptionDefs == null) {
			enabledOptionDefs = new HashSet<String>();
		}
		enabledOptionDefs.add(def.getId());
	}
}
