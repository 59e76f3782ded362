/*
 * Builds GET requests that read disks 500 at a time, choosing the page through the query string.
 * execute runs each instance as a page-paginated request, and getNextRequest returns a new
 * instance for the requested page number.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.PageBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.DisksData;

public class DisksRequest extends
		PageBasedPaginatedHttpRequest<DisksData.DiskEntity, DisksData> {

	private static int nbrOfEntities = 500;
	/**
	 * Computed once when the class loads. nbrOfEntities must stay declared above this line, or the
	 * forward reference will not compile. Later changes to nbrOfEntities leave this URL unchanged.
	 */
	private static final String SUB_URL = "PrismGateway/services/rest/v2.0/disks?count=" + nbrOfEntities;
	private static final HttpMethod METHOD = HttpMethod.GET;
	private static final MediaType ACCEPTS = MediaType.JSON;

	public DisksRequest() {
		super(SUB_URL, METHOD, DisksData.class, ACCEPTS);
	}

	public DisksRequest(Integer page) {
		super(setPage(page), METHOD, DisksData.class, ACCEPTS);
	}

	/**
	 * Adds the page to the count query, so page 3 gives
	 * PrismGateway/services/rest/v2.0/disks?count=500&page=3. A null page becomes the text null.
	 */
	private static String setPage(Integer page) {
		return SUB_URL + "&page=" + page;
	}

	@Override
	public ResponseIterator<DisksData.DiskEntity, DisksData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public DisksRequest getNextRequest(int page) {
		return new DisksRequest(page);
	}
}
