/*
 * Stores one row's column values in position order for CachableResult and reads them back by
 * 1-based position, as JDBC does. The list is created on the first addColumn, and Oracle XMLType
 * values are converted to byte arrays before they are stored.
 */
package com.fennerix.discovery.probe.oracle.cache;

import com.fennerix.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.xdb.XMLType;

public class CachableRow
{
    /**
     * Static and shared by all rows, so each value class is debug-logged only the first time it is
     * seen.
     */
    private static transient Set<Class<?>> detectedClasses = new HashSet<>();
    private List<Object> columns;

    public CachableRow(){}

    public void addColumn(Object column) {
        if(columns == null){ columns = new ArrayList<>();}

        if(column instanceof XMLType) {
            try {
                // If toBytes throws, the XMLType object itself is stored instead.
                column = ((XMLType)column).toBytes();
            } catch (SQLException e) {
                LoggerFactory.getLogger(getClass()).warn("Failed to convert XMLType to byte array", e);
            }
        }

        if(column != null && detectedClasses.add(column.getClass())) {
            LoggerFactory.getLogger(getClass()).debug("Object type: " + column.getClass());
        }

        // Nulls are stored too, which keeps every later value at its column position.
        columns.add(column);
    }

    /**
     * Out of range, or no column added yet, returns null, the same as a stored SQL NULL.
     */
    public Object getObject(int i)
    {
        i--;
        if (columns != null && i >= 0 && i < columns.size()) {
            return columns.get(i);
        }
        return null;
    }
}
