/*
 * Fetches the detail record of one computer whose list entry came from FetchComputerID.
 * RequestClassicAPI caches the record, and this task discards the returned list.
 */
package com.fennerix.discovery.probe.jamf.fetch;

import com.fennerix.discovery.probe.jamf.RequestClassicAPI;

import java.nio.file.DirectoryIteratorException;

import org.json.simple.JSONObject;

public class FetchComputers extends FetchTask {

	private final RequestClassicAPI request;
	private final JSONObject computerID;

	public FetchComputers(LiveFetcher liveFetcher, RequestClassicAPI request, JSONObject computerID) {
		super(liveFetcher);
		this.request = request;
		this.computerID = computerID;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			// json-simple parses integer numbers as Long, so the cast matches the "id" value taken
			// from the list response. A null entry passes a null id.
			request.getComputers((Long) (computerID != null ? computerID.get("id") : null));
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
