/*
 * Common base for requests that return results over several pages. It adds no fields and passes
 * its constructor arguments straight to HttpRequest. Subclasses decide how the first page is
 * fetched and how execute steps through the rest with an iterator.
 */
package com.fennerix.discovery.connector.http.requests;

import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.comm.ResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.MediaType;
import com.fennerix.discovery.connector.http.responses.PaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.connector.http.responses.data.PaginatedResponseData;

public abstract class PaginatedHttpRequest<T extends ResponseData & PaginatedResponseData> extends HttpRequest<T> {
	
	public PaginatedHttpRequest(String subUrl, HttpMethod httpMethod, Class<T> responseClass, MediaType acceptHeader) {
		super(subUrl,httpMethod,responseClass,acceptHeader);
	}

	public PaginatedHttpRequest(String subUrl, String requestBody, HttpMethod httpMethod, Class<T> responseClass, MediaType contentTypeHeader, MediaType acceptHeader) {
		super(subUrl, requestBody, httpMethod, responseClass, contentTypeHeader, acceptHeader);
	}

	/**
	 * Fetches only the first page; the offset and page subclasses choose the starting point and
	 * the connector method.
	 */
	public abstract PaginatedHttpResponse<T> executeInitialRequest(HttpConnector connector) throws HttpConnectorException;
	
	/**
	 * Returns an iterator over the results rather than a single response, so later pages are
	 * fetched by the iterator.
	 */
	public abstract ResponseIterator<?,?> execute(HttpConnector connector) throws HttpConnectorException;
}
