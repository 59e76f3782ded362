/*
 * Builds GET requests that list storage containers 500 at a time, with the page number in the
 * query string. execute hands each instance to the connector as a page-paginated request.
 * getNextRequest is declared with the base request type as its result, but the object it returns
 * is always a new StorageContainersRequest.
 */
package com.fennerix.discovery.probe.nutanix.api.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.requests.PageBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.probe.nutanix.api.responses.StorageContainersData;

public class StorageContainersRequest extends
                                      PageBasedPaginatedHttpRequest<StorageContainersData.StorageContainerEntity, StorageContainersData> {

	private static int nbrOfEntities = 500;
	/**
	 * Fixed at class load from nbrOfEntities, which has to be declared first for this initializer
	 * to compile. Changing nbrOfEntities later does not alter this URL.
	 */
	private static final String SUB_URL = "PrismGateway/services/rest/v2.0/storage_containers?count=" + nbrOfEntities;
	private static final HttpMethod METHOD = HttpMethod.GET;
	private static final MediaType ACCEPTS = MediaType.JSON;

	public StorageContainersRequest() {
		super(SUB_URL, METHOD, StorageContainersData.class, ACCEPTS);
	}

	public StorageContainersRequest(Integer page) {
		super(setPage(page), METHOD, StorageContainersData.class, ACCEPTS);
	}

	/**
	 * Joins the page onto the existing count query, so page 2 yields
	 * PrismGateway/services/rest/v2.0/storage_containers?count=500&page=2.
	 */
	private static String setPage(Integer page) {
		return SUB_URL + "&page=" + page;
	}

	@Override
	public ResponseIterator<StorageContainersData.StorageContainerEntity, StorageContainersData> execute(HttpConnector connector)
			throws HttpConnectorException {
		return connector.executePaginatedRequest(this);
	}

	@Override
	public PageBasedPaginatedHttpRequest<StorageContainersData.StorageContainerEntity, StorageContainersData> getNextRequest(int page) {
		return new StorageContainersRequest(page);
	}
}
