/*
 * Immutable holder of a query's identifier, table name and SQL text. Equality and hashing use only
 * the SQL text, so two queries with different identifiers but the same SQL are equal and collapse
 * to one in hash-based collections.
 */
package com.fennerix.discovery.probe.sccm.querysets;

public class Query {

    private final String identifier;
    private final String tableName;
    private final String queryLine;

    public Query(String identifier, String tableName, String queryLine) {
        this.tableName = tableName;
        this.identifier = identifier;
        this.queryLine = queryLine;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTableName() {
        return tableName;
    }

    public String getQueryLine() {
        return queryLine;
    }

    /**
     * Derived from queryLine alone to match equals; a null queryLine gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((queryLine == null) ? 0 : queryLine.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Query))
            return false;
        Query other = (Query) obj;
        if (queryLine == null) {
            if (other.queryLine != null)
                return false;
        } else if (!queryLine.equals(other.queryLine))
            return false;
        return true;
    }
}
