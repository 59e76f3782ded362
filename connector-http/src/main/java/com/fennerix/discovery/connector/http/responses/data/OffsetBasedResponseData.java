package com.fennerix.discovery.connector.http.responses.data;

/**
 * Interface for a response that uses offset based pagination.
 * 
 */
public interface OffsetBasedResponseData extends PaginatedResponseData {
    /**
     * ResponseIterator reads this only after hasNext returns true.
     */
    public Integer getOffsetForNextRequest();
}
