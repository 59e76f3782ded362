package com.fennerix.discovery.connector.http.responses.data;

/**
 * Interface for a paginated response.
 * 
 */
public interface PaginatedResponseData {
    /**
     * ResponseIterator requests another page only when this returns true.
     */
    public Boolean hasNext();
}
