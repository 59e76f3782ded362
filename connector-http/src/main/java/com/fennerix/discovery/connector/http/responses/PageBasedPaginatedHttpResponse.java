package com.fennerix.discovery.connector.http.responses;

import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.requests.PageBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;

/**
 * An object for storing the response of an HTTP request that requires page based pagination.
 * 
 * @param <R> The type of object that the REST response values will serialize into.
 * @param <T> The type of object that the REST response will serialize into.
 */
public class PageBasedPaginatedHttpResponse<R, T extends IterableResponseData<R> & PageBasedResponseData> extends PaginatedHttpResponse<T> {

    /**
     * Constructs a new PageBasedPaginatedHttpResponse.
     * 
     * @param connector The connector that executed the query that generated this response.
     * @param message The message returned from the response.
     * @param pageBasedPaginatedHttpRequest The original request that resulted in this response
     *                                        being generated.
     * @param statusCode The HTTP status code returned from the REST call.
     * @param responseObject The object containing the data that was returned by the request.
     * @param responseClass The {@link Class} object for the object which the response will be
     *                      serialized into.
     */
    public PageBasedPaginatedHttpResponse(HttpConnector connector, String message,
            PageBasedPaginatedHttpRequest<R, T> pageBasedPaginatedHttpRequest, int statusCode,
            T responseObject, Class<T> responseClass) {
        super(connector, message, pageBasedPaginatedHttpRequest, statusCode,
              responseObject, responseClass);
    }

    @Override
    public PaginatedHttpResponse<T> getNextResponse() throws HttpConnectorException {
        // The cast holds because the constructor accepts only a PageBasedPaginatedHttpRequest and
        // the stored request is final. The next request asks for the page number this page's data
        // reports. This method does not check hasNext itself. ResponseIterator calls it only after
        // the response data reports more pages. The new page runs on the same connector.
        return getConnector().executePageBasedRequest(
                ((PageBasedPaginatedHttpRequest<R, T>) getHttpRequest()).getNextRequest(
                        getResponseObject().getPageForNextRequest()));
    }
    
} // PageBasedPaginatedHttpResponse class
