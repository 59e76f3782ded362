package com.fennerix.discovery.connector.http.responses;

import com.fennerix.discovery.connector.comm.AbstractHttpRequest;
import com.fennerix.discovery.connector.comm.AbstractHttpResponse;
import com.fennerix.discovery.connector.comm.ResponseData;

/**
 * An object for storing the response of an HTTP request that does not require any pagination.
 * 
 * @param <T> The type of object that the REST response will serialize into.
 */
public class HttpResponse<T extends ResponseData> extends AbstractHttpResponse<T> {
    
    /**
     * Kept so the paginated subclasses can build the request for the next page from the one that
     * produced this page.
     */
    private final AbstractHttpRequest<T> httpRequest;

    /**
     * Constructs a new HttpResponse.
     * 
     * @param message The message returned from the response.
     * @param httpRequest The original request that resulted in this response being generated.
     * @param statusCode The HTTP status code returned from the REST call.
     * @param responseObject The object containing the data that was returned by the request.
     * @param responseClass The {@link Class} object for the object which the response will be
     *                      serialized into.
     */
    public HttpResponse(String message, AbstractHttpRequest<T> httpRequest, int statusCode,
                        T responseObject, Class<T> responseClass) {
        super(message, statusCode, responseObject, responseClass);
        this.httpRequest = httpRequest;
    }
    
    /**
     * Returns the request passed to the constructor. The paginated subclasses cast it back to the
     * request type their constructor accepted.
     */
    public AbstractHttpRequest<T> getHttpRequest() {
        return httpRequest;
    }
}
