/*
 * Base for requests whose pages are chosen by an item offset. A subclass supplies getNextRequest
 * to build the request for a given offset, and the first fetch always starts at offset 0 through
 * the connector's offset-based path.
 */
package com.fennerix.discovery.connector.http.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.responses.PaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;

public abstract class OffsetBasedPaginatedHttpRequest<R,T extends IterableResponseData<R> & OffsetBasedResponseData> extends PaginatedHttpRequest<T> {
	
	public OffsetBasedPaginatedHttpRequest(String subUrl, HttpMethod httpMethod, Class<T> responseClass, MediaType acceptHeader) {
		super(subUrl,httpMethod,responseClass,acceptHeader);
	}

	public OffsetBasedPaginatedHttpRequest(String subUrl, String requestBody, HttpMethod httpMethod, Class<T> responseClass, MediaType contentTypeHeader, MediaType acceptHeader) {
		super(subUrl, requestBody, httpMethod, responseClass, contentTypeHeader, acceptHeader);
	}

	/**
	 * Must return a request for the page starting at the given offset; it is called with 0 for the
	 * first page.
	 */
	public abstract OffsetBasedPaginatedHttpRequest<R,T> getNextRequest(int offset);

	@Override
	public PaginatedHttpResponse<T> executeInitialRequest(HttpConnector connector) throws HttpConnectorException {
		return connector.executeOffsetBasedRequest(getNextRequest(0));
	} 
}
