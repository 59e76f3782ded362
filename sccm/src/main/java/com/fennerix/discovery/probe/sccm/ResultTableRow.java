/*
 * Holds one result row as a fixed array of column values, indexed from 0 in its table's column
 * order, plus a table reference used to resolve names. Rows read from a JDBC ResultSet intern
 * short strings so repeated values share one instance; rows built from an array keep that array as
 * given. Accessors read by index or by name, either throwing on a bad index or returning null, and
 * convert values to String, Integer or a simpler preferred type.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a row in a table returned from an sql query.
 */
public class ResultTableRow {

    private static final transient Logger log = LoggerFactory.getLogger(ResultTableRow.class);
    private final Object[] data;
    /**
     * Transient, so a deserialized row has no table until its table's readResolve calls setTable.
     */
    private transient ResultTable table;

    public ResultTableRow(ResultTable table, ResultSet resultSet, int columnCount) throws SQLException {
        this.table = table;
        data = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // JDBC columns start at 1; the array starts at 0.
            data[i] = resultSet.getObject(i + 1);
            data[i] = intern(data[i]);
        }
    }

    /**
     * Strings shorter than 4096 characters go into the JVM string pool, so a value repeated over
     * many rows is held once; other values pass through unchanged.
     */
    private Object intern(Object object) {
        if (object instanceof String) {
            String string = (String) object;
            if (string.length() < 4096) return string.intern();
        }
        return object;
    }

    public ResultTableRow(ResultTable table, Object[] data) {
        this.table = table;
        this.data = data;
    }

    public int getColumnCount() {
        return data.length;
    }

    public int getColumnIndex(String columnName) {
        return table.getColumnIndex(columnName);
    }

    // Returns the object at the given column index
    public Object getObject(int index) {
        // A name that misses resolves to -1, so getObject(String) on an absent column throws here.
        if (index < 0 || index >= data.length) throw new IllegalArgumentException("Invalid column index " + index + " on " + table + this);
        return data[index];
    }

    public Object getObject(String columnName) {
        return getObject(getColumnIndex(columnName));
    }

    public Object getObjectNotDefault(int index) {
        // Returns null for any index out of range, including the -1 of an unknown name.
        if (index < 0 || index >= data.length) return null;
        return data[index];
    }

    public Object getObjectNotDefault(String columnName) {
        return getObjectNotDefault(getColumnIndex(columnName));
    }

    public String getString(int index) {
        Object res = getObject(index);
        if (res == null) {
            return null;
        }
        return res.toString().trim();
    }

    public Integer getInteger(int index) {
        Object res = getObject(index);
        if (res == null) return null;
        if (res instanceof Number) {
            // Fractions are truncated: 3.9 gives 3.
            return ((Number) res).intValue();
        }
        log.warn("Trying to convert to integer from column " + index + " via string: " + res.toString());
        // The text is parsed without trimming, so " 42" or "abc" throws NumberFormatException.
        return Integer.parseInt(res.toString());
    }

    public Object getObjectAsPrefferedType(String colName) {
        return getObjectAsPrefferedType(this.getColumnIndex(colName));
    }


    public Object getObjectAsPrefferedType(int colIndex) {
        Object res = getObject(colIndex);
        if (res instanceof Number) {
            if (res instanceof Double) {
                // Double stays a double, and every other Number becomes a long: a BigDecimal 12.7
                // gives 12.
                return ((Number) res).doubleValue();
            }
            return ((Number) res).longValue();
        } else if (res instanceof byte[]) {
            return SQLUtil.byteArrayToString((byte[]) res);
        } else if (res instanceof Timestamp) {
            // Timestamps become milliseconds since the epoch, and Clob values are reported as
            // null.
            return ((Timestamp) res).getTime();
        } else if (res instanceof Clob) {
            return null;
        }
        return res;
    }


    void setTable(ResultTable table) {
        this.table = table;
    }

    /**
     * Scan the row for all objects if they are of the AttributeType
     */
    public Set<Object> getObjectsOfType(AttributeType attributeType) {
        Set<Object> found = new HashSet<>();
        for (Object value : this.data) {
            // Being a Set, equal values found in several columns are returned once.
            if (attributeType.isCorrectClass(value)) {
                found.add(value);
            }
        }
        return found;
    }

    /**
     * Deserialized strings are new instances, so they are interned again to restore sharing.
     */
    private Object readResolve() {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                data[i] = intern(data[i]);
            }
        }
        return this;
    }
}
