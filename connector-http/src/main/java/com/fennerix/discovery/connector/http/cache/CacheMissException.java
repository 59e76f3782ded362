/*
 * Signals that no cached response exists for a request, with the message carrying the same key the
 * cache uses so a miss can be matched to what was looked up.
 */
package com.fennerix.discovery.connector.http.cache;

import java.io.IOException;

import okhttp3.Request;

public class CacheMissException extends IOException{

	private static final long serialVersionUID = 5816478177019665782L;

	private final Request request;
	
	public CacheMissException(Request request) {
		super("Cache miss: "+new CachableRequest(request).getId());
		this.request = request;
	}

	/**
	 * Used when the miss comes from a failed request; the IOException is kept as the cause.
	 */
	public CacheMissException(Request request, IOException e) {
		super("Cache miss due to request failure: "+new CachableRequest(request).getId(),e);
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}
}
