package com.fennerix.discovery.connector.http.responses;

import com.fennerix.discovery.connector.comm.AbstractHttpRequest;
import com.fennerix.discovery.connector.comm.ResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.responses.data.PaginatedResponseData;

/**
 * An object for storing the response of an HTTP request that requires pagination.
 * 
 * @param <T> The type of object that the REST response will serialize into.
 */
public abstract class PaginatedHttpResponse<T extends ResponseData & PaginatedResponseData> extends HttpResponse<T> {
    
    /**
     * Transient, so it is not written if this response is serialized. A deserialized copy holds
     * null here and cannot fetch further pages through getNextResponse.
     */
    private final transient HttpConnector connector;
    
    /**
     * Constructs a new PaginatedHttpResponse object.
     * 
     * @param connector The connector that executed the query that generated this response.
     * @param message The message returned from the response.
     * @param httpRequest The original request that resulted in this response being generated.
     * @param statusCode The HTTP status code returned from the REST call.
     * @param responseObject The object containing the data that was returned by the request.
     * @param responseClass The {@link Class} object for the object which the response will be
     *                      serialized into.
     */
    public PaginatedHttpResponse(HttpConnector connector, String message, 
                                 AbstractHttpRequest<T> httpRequest, int statusCode,
                                 T responseObject, Class<T> responseClass) {
        super(message, httpRequest, statusCode, responseObject, responseClass);
        this.connector = connector;
    }
    
    /**
     * Gets the next response of a paginated request.
     * 
     * @return The HTTP response for the next page of the request.
     * @throws HttpConnectorException If there is an exception while querying the target API.
     */
    public abstract PaginatedHttpResponse<T> getNextResponse() throws HttpConnectorException;

    /**
     * Lets subclasses run the follow-up request on the same connector that produced this page, so
     * settings stay consistent across all pages of one query.
     */
    protected HttpConnector getConnector() {
        return connector;
    }

} // PaginatedHttpResponse class
