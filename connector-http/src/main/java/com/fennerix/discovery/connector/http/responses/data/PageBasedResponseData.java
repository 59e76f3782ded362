package com.fennerix.discovery.connector.http.responses.data;

/**
 * Interface for a response that uses page based pagination.
 * 
 */
public interface PageBasedResponseData extends PaginatedResponseData {
    /**
     * ResponseIterator reads this only after hasNext returns true.
     */
    public Integer getPageForNextRequest();
}
