/*
 * Requests the detail record of one mobile device, keyed by the "id" of an entry from
 * FetchMobileID. The record ends up in the cache through RequestClassicAPI, and nothing is
 * returned apart from a plain result.
 */
package com.fennerix.discovery.probe.jamf.fetch;

import com.fennerix.discovery.probe.jamf.RequestClassicAPI;

import java.nio.file.DirectoryIteratorException;

import org.json.simple.JSONObject;

public class FetchMobiles extends FetchTask {

	private final RequestClassicAPI request;
	private final JSONObject mobileID;

	public FetchMobiles(LiveFetcher liveFetcher, RequestClassicAPI request, JSONObject mobileID) {
		super(liveFetcher);
		this.request = request;
		this.mobileID = mobileID;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			// The id is read as a Long, the type json-simple uses for integers. A null entry
			// passes null.
			request.getMobiles((Long) (mobileID != null ? mobileID.get("id") : null));
		} catch (DirectoryIteratorException e) {
			FetchTaskResult result = DirectoryExceptionToResult(e);
			if (result != null) {
				return result;
			} else {
				throw e;
			}
		}
		return new FetchTaskResult(this);
	}
}
