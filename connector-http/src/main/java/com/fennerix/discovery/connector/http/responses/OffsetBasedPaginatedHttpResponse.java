package com.fennerix.discovery.connector.http.responses;

import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;

/**
 * An object for storing the response of an HTTP request that requires offset based pagination.
 * 
 * @param <R> The type of object that the REST response values will serialize into.
 * @param <T> The type of object that the REST response will serialize into.
 */
public class OffsetBasedPaginatedHttpResponse<R, T extends IterableResponseData<R> & OffsetBasedResponseData> extends PaginatedHttpResponse<T> {

    /**
     * Constructs a new OffsetBasedPaginatedHttpResponse.
     * 
     * @param connector The connector that executed the query that generated this response.
     * @param message The message returned from the response.
     * @param offsetBasedPaginatedHttpRequest The original request that resulted in this response
     *                                        being generated.
     * @param statusCode The HTTP status code returned from the REST call.
     * @param responseObject The object containing the data that was returned by the request.
     * @param responseClass The {@link Class} object for the object which the response will be
     *                      serialized into.
     */
    public OffsetBasedPaginatedHttpResponse(
            HttpConnector connector, String message,
            OffsetBasedPaginatedHttpRequest<R, T> offsetBasedPaginatedHttpRequest, int statusCode,
            T responseObject, Class<T> responseClass) {
        super(connector, message, offsetBasedPaginatedHttpRequest, statusCode,
              responseObject, responseClass);
    }
    
    @Override
    public PaginatedHttpResponse<T> getNextResponse() throws HttpConnectorException {
        // The cast holds because the constructor accepts only an OffsetBasedPaginatedHttpRequest
        // and the stored request is final. The next request starts at the offset this page's data
        // reports. This method does not check hasNext itself. ResponseIterator calls it only after
        // the response data reports more pages. The new page runs on the same connector that
        // fetched this one.
        return getConnector().executeOffsetBasedRequest(
                       ((OffsetBasedPaginatedHttpRequest<R, T>) getHttpRequest()).getNextRequest(
                               getResponseObject().getOffsetForNextRequest()));
    }
} // end OffsetBasedPaginatedHttpResponse class
