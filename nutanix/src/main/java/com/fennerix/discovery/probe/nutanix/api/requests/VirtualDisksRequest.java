/*
 * Builds GET requests that read virtual disks in pages of 500, selecting the page in the query
 * string. execute runs the instance as a page-paginated request, and getNextRequest creates a new
 * instance for each page number it is given.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.PageBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.VirtualDisksData;

public class VirtualDisksRequest extends
		PageBasedPaginatedHttpRequest<VirtualDisksData.VirtualDiskEntity, VirtualDisksData> {

	private static int nbrOfEntities = 500;
	/**
	 * Evaluated once at class load. It reads nbrOfEntities, so that field must stay above this
	 * line for the code to compile.
	 */
	private static final String SUB_URL = "PrismGateway/services/rest/v2.0/virtual_disks?count=" + nbrOfEntities;
	private static final HttpMethod METHOD = HttpMethod.GET;
	private static final MediaType ACCEPTS = MediaType.JSON;

	public VirtualDisksRequest() {
		super(SUB_URL, METHOD, VirtualDisksData.class, ACCEPTS);
	}

	public VirtualDisksRequest(Integer page) {
		super(setPage(page), METHOD, VirtualDisksData.class, ACCEPTS);
	}

	/**
	 * Adds the page to the count query, so page 4 gives
	 * PrismGateway/services/rest/v2.0/virtual_disks?count=500&page=4. A null page produces
	 * page=null.
	 */
	private static String setPage(Integer page) {
		return SUB_URL + "&page=" + page;
	}

	@Override
	public ResponseIterator<VirtualDisksData.VirtualDiskEntity, VirtualDisksData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public VirtualDisksRequest getNextRequest(int page) {
		return new VirtualDisksRequest(page);
	}
}
