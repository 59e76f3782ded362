/*
 * Base for requests whose pages are chosen by page number. A subclass supplies getNextRequest to
 * build the request for a given page, and the first fetch starts at page 1, not 0, through the
 * connector's page-based path.
 */
package com.fennerix.discovery.connector.http.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.responses.PaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;

public abstract class PageBasedPaginatedHttpRequest<R,T extends IterableResponseData<R> & PageBasedResponseData> extends PaginatedHttpRequest<T> {
	
	public PageBasedPaginatedHttpRequest(String subUrl, HttpMethod httpMethod, Class<T> responseClass, MediaType acceptHeader) {
		super(subUrl,httpMethod,responseClass,acceptHeader);
	}

	public PageBasedPaginatedHttpRequest(String subUrl, String requestBody, HttpMethod httpMethod, Class<T> responseClass, MediaType contentTypeHeader, MediaType acceptHeader) {
		super(subUrl, requestBody, httpMethod, responseClass, contentTypeHeader, acceptHeader);
	}

	/**
	 * Must return a request for the given page number; numbering starts at 1, as the first fetch
	 * shows.
	 */
	public abstract PageBasedPaginatedHttpRequest<R,T> getNextRequest(int page);

	@Override
	public PaginatedHttpResponse<T> executeInitialRequest (HttpConnector connector) throws HttpConnectorException {
		return connector.executePageBasedRequest(getNextRequest(1));
	} 
}
