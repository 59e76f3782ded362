package com.fennerix.discovery.connector.http.responses;

import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.requests.PaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.data.PaginatedResponseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object for iterating over a paginated response.
 * 
 * @param <R> The type of object that the REST response values will serialize into.
 * @param <T> The type of object that the REST response will serialize into.
 */
public class ResponseIterator<R, T extends IterableResponseData<R> & PaginatedResponseData> implements Iterator<R> {

    private final HttpConnector connector;
    /**
     * Set to null once executed, so the initial request runs at most once. When both this and
     * previousResponse are null, no more pages are fetched.
     */
    private PaginatedHttpRequest<T> initialRequest;
    private PaginatedHttpResponse<T> previousResponse;
    /**
     * A private mutable copy of the current page's values. next() consumes it from the front.
     */
    protected List<R> currentPage;

    /**
     * Constructs a new ResponseIterator.
     * 
     * @param connector The connector that will be used to query the target API for the next set of
     *                  values when more are needed.
     * @param initialRequest The initial paginated HTTP request to be executed.
     */
    public ResponseIterator(HttpConnector connector, PaginatedHttpRequest<T> initialRequest) {
        this.initialRequest = initialRequest;
        this.connector = connector;
    }

    @Override
    public boolean hasNext() {
        // Both hasNext and next lock on this iterator, so fetching a page and taking a value
        // happen together when threads share it.
        synchronized (this) {
            getMoreResults();
            return currentPage != null && !currentPage.isEmpty();
        }
    }

    @Override
    public R next() {
        synchronized (this) {
            getMoreResults();
            // When there are no values left, this returns null instead of throwing
            // NoSuchElementException.
            R nextVal = null;
            if (currentPage != null && !currentPage.isEmpty()) {
                nextVal = currentPage.remove(0);
            }
            return nextVal;
        }
    }

    @Override
    public void remove() {
        // Removal is not supported. This always throws.
        throw new RuntimeException("Not supported");
    }

    private void getMoreResults() {
        try {
            // Fetch while the current page is used up and there is a request or previous
            // response to continue from.
            while ((currentPage == null || currentPage.isEmpty()) && (initialRequest != null || previousResponse != null)) {
                PaginatedHttpResponse<T> currentResponse = null;
                if (previousResponse == null) {
                    currentResponse = initialRequest.executeInitialRequest(connector);
                    initialRequest = null;
                } else {
                    if (previousResponse.getResponseObject().hasNext()) {
                        currentResponse = previousResponse.getNextResponse();
                    }
                }

                // Set to null when the last page reports no more, which stops all further
                // fetching.
                previousResponse = currentResponse;
                if (currentResponse != null) {
                    currentPage = currentResponse.getResponseObject().getValues();
                    if (currentPage != null) {
                        // Copied so that removing values in next() never changes the list held by
                        // the response object.
                        currentPage = new ArrayList<>(currentPage);
                    }
                }
            }
        } catch (HttpConnectorException ex) {
            // Iterator methods cannot throw checked exceptions, so the connector failure is
            // wrapped.
            throw new RuntimeException("Failed to get more results", ex);
        }
    }
}
