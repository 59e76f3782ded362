/*
 * Holds a fully read copy of a JDBC query result: column metadata as CachableColumnInfo and every
 * row as a CachableRow, both filled by the constructor, which drains the ResultSet. Afterwards it
 * acts like a forward-only cursor over the cached rows: next moves currentRow along a lazily
 * created iterator. The getObject overloads and populateCustomAttributes call next themselves when
 * iteration has not started, so a one-row result can be read without calling next. Column
 * positions are 1-based in every accessor, as in JDBC.
 */
package com.fennerix.discovery.probe.oracle.cache;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.probe.oracle.db.OracleUtil;
import com.fennerix.discovery.probe.oracle.modelfactory.ModelElementsFactory;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CachableResult
{
    /**
     * Row value k always belongs to columns.get(k - 1), because the constructor adds exactly one
     * value per surviving column.
     */
    private List<CachableColumnInfo> columns = new ArrayList<>();
    private List<CachableRow> rows = new ArrayList<>();

    /**
     * The cursor state; rowIter stays null until the first next, which is what isBeforeFirst
     * tests.
     */
    private transient CachableRow currentRow;
    private transient Iterator<CachableRow> rowIter;
    /**
     * Static and shared by every instance, so each distinct unhandled-type message is warned about
     * only once per class load.
     */
    private static Set<String> unhandledTypes = new HashSet<>();

    public CachableResult(ResultSet resultSet) throws SQLException{
        columns = new ArrayList<>();
        // A column whose metadata cannot be read is logged and left out, so columns can be shorter
        // than the result set's column count; the row loop then reads only the surviving columns.
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
            try{
                CachableColumnInfo columnInfo = new CachableColumnInfo(i, resultSet.getMetaData());
                columns.add(columnInfo);
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("Failed to add column", e);
            }
        }

        while (resultSet.next()) {
            CachableRow row = new CachableRow();
            for (int i = 1; i <= columns.size(); i++) {
                // Reads by the stored JDBC index rather than by i, since i no longer matches the
                // JDBC position once a column has been dropped.
                Object data = resultSet.getObject(columns.get(i - 1).getIndex());

                if (data instanceof Clob) {
                    Clob clobData = (Clob)data;
                    // A CLOB whose length is over 256000 is replaced by null; shorter ones are
                    // copied into a String.
                    if (clobData.length() > 256000) {
                        LoggerFactory.getLogger(getClass()).warn("Skipping large clob: " + clobData.length() + " bytes");
                        // keep the column positions aligned with the metadata
                        row.addColumn(null);
                        continue;
                    }
                    // getSubString is 1-based, and the int cast cannot overflow here because the
                    // length is at most 256000.
                    data = clobData.getSubString(1, (int) clobData.length());
                }

                row.addColumn(data);
            }
            this.rows.add(row);
        }
    }

    /**
     * Turns the 1-based position into a list index; 0, -1 from indexOf, or a position past the end
     * returns null.
     */
    public String getColumnLabel(int i)
    {
        i--;
        if (columns != null && i >= 0 && i < columns.size()) {
            return columns.get(i).getColumnLabel();
        }
        return null;
    }

    /**
     * i is 1-based; a negative i returns null here and 0 returns null from CachableRow. Past the
     * last row currentRow is null, so every lookup returns null.
     */
    public Object getObject(int i)
    {
        if (isBeforeFirst()) {
            next();
        }
        if (getRow() != null && i >= 0) {
            return getRow().getObject(i);
        }
        return null;
    }

    public Object getObject(String name) {
        if (isBeforeFirst()) {
            next();
        }
        // indexOf yields -1 for an unknown label, which makes this return null.
        return getObject(indexOf(name));
    }

    /**
     * Goes through the column's label, so when labels repeat the first column with that label is
     * converted, not necessarily column i.
     */
    public <T> T getObject(int i, Class<T> type) {
        return getObject(getColumnLabel(i), type);
    }

    public <T> T getObject(String label, Class<T> type) {
        if (isBeforeFirst()) {
            next();
        }
        Object o = getObject(indexOf(label));
        try {
            if (o == null) {
                return null;
            } else if (o.getClass().equals(type)) {
                return (T)o;
            } else if (type.equals(String.class)) {
                return (T)(o.toString());
            } else if (type.equals(Boolean.class)) {
                // Goes through parseBoolean on the text form, so only "true" in any letter case
                // becomes true; a numeric 1 becomes false.
                return (T)Boolean.valueOf(Boolean.parseBoolean(o.toString()));
            } else if (type.equals(Integer.class)) {
                if (o instanceof Integer) {
                    return (T)((Integer)o);
                } else if (o instanceof Number) {
                    // intValue truncates and may wrap: a BigDecimal of 3.7 becomes 3.
                    return (T)((Integer)((Number) o).intValue());
                } else if (o instanceof String) {
                    return (T)Integer.valueOf(Integer.parseInt((String)o));
                }
            } else if (type.equals(Long.class)) {
                if (o instanceof Long) {
                    return (T)((Long)o);
                } else if (o instanceof Number) {
                    return (T)((Long)((Number) o).longValue());
                } else if (o instanceof String) {
                    try {
                        return (T)Long.valueOf(Long.parseLong((String)o));
                    } catch (Exception e) {
                        // Text that is not a plain long is parsed as "yyyy-MM-dd HH:mm:ss" in the
                        // JVM default time zone and returned as epoch milliseconds; if that parse
                        // also fails, the outer catch logs it and null is returned.
                        return (T) (Long)new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String)o).getTime();
                    }
                } else if (o instanceof Date) {
                    // Timestamp is a subclass of Date, so timestamps also land here as epoch
                    // milliseconds.
                    return (T) (Long)((Date)o).getTime();
                }
            } else if (type.equals(Double.class)) {
                if (o instanceof Double) {
                    return (T)((Double)o);
                } else if (o instanceof Number) {
                    return (T)((Double)((Number) o).doubleValue());
                } else if (o instanceof String) {
                    return (T)Double.valueOf(Double.parseDouble((String)o));
                }
            } else if (type.equals(Date.class)) {
                // Only a Timestamp is converted; any other non-Date value falls through to the
                // exception below.
                if (o instanceof Timestamp) {
                    return (T)new Date(((Timestamp) o).getTime());
                }
            }

            // Every unlisted combination throws here, is caught at once, logged, and turned into
            // null, so a failed conversion looks the same to callers as a NULL column.
            throw new RuntimeException("Type not matched: '" + type + "' on object '" + o.getClass() + "'");
        } catch (Exception e) {
            LoggerFactory.getLogger(ModelElementsFactory.class).error("Failed to convert '" + o + "' into '" + type.getSimpleName() + "'", e);
        }
        return null;
    }

    public CachableRow getRow() {
        return this.currentRow;
    }

    /** The 1-based number of the current row, as ResultSet.getRow(); 0 when there is none. */
    public int getRowNumber() {
        // CachableRow keeps the identity equals, so indexOf finds this exact row; the search is
        // linear in the row count.
        return currentRow != null ? rows.indexOf(currentRow) + 1 : 0;
    }

    public int indexOf(String label)
    {
        for (int i = 0; i < columns.size(); i++) {
            if (ModelUtil.safeEquals(label, columns.get(i).getColumnLabel())) {
                // Returns the 1-based position of the first column with a matching label.
                return (i + 1);
            }
        }

        return -1;
    }

    public boolean isBeforeFirst() {
        if (rowIter == null) {
            return true;
        }
        return false;
    }

    /**
     * There is no reset: once the iterator is exhausted, currentRow stays null and every further
     * call returns false.
     */
    public boolean next() {
        if (rows == null) {
            return false;
        }

        if (rowIter == null) {
            rowIter = rows.iterator();
        }
        if (rowIter.hasNext()) {
            currentRow = rowIter.next();
        } else {
            currentRow = null;
        }

        if (currentRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Works on the current row, stepping onto the first one if iteration has not started. Each
     * non-null value of a supported type becomes a custom attribute named by camel-casing the
     * column label.
     */
    public <T extends ManagedElement> T populateCustomAttributes(T element) {
        try {
            if (isBeforeFirst()) {
                next();
            }

            for (CachableColumnInfo columnInfo : this.columns) {
                String columnName = columnInfo.getColumnLabel();

                // CachableColumnInfo keeps the identity equals, so indexOf gives this column's
                // list position; +1 makes it 1-based.
                Object value = getObject(this.columns.indexOf(columnInfo) + 1);
                if (value == null) {
                    continue;
                }
                if (value instanceof BigInteger) {
                    // longValue keeps only the low 64 bits of a larger BigInteger.
                    value = ((BigInteger)value).longValue();
                } else if (value instanceof java.sql.Timestamp) {
                    value = ((java.sql.Timestamp)value).getTime();
                } else if (value instanceof BigDecimal) {
                    BigDecimal bd = ((BigDecimal) value);
                    // A DECIMAL column or a value with a fractional scale becomes a double: 12.50
                    // (scale 2) gives 12.5. Otherwise it becomes a long: 42 (scale 0) in a NUMERIC
                    // column gives 42, and 1E+3 (scale -3) gives 1000.
                    if (columnInfo.getColumnType() == java.sql.Types.DECIMAL|| bd.scale() > 0) {
                        value = ((BigDecimal) value).doubleValue();
                    } else {
                        value = ((BigDecimal) value).longValue();
                    }
                } else if (!(value instanceof String) &&
                        !(value instanceof Long) &&
                        !(value instanceof Integer) &&
                        !(value instanceof Boolean) &&
                        !(value instanceof Double)) {
                    String unhandledType = "Unhandled type (" + element.getClass().getSimpleName() + "): " + columnInfo.getColumnType() + " (" + columnInfo.getColumnTypeName() + ") (" + columnInfo.getColumnClassName() + ")";
                    if (!unhandledTypes.contains(unhandledType)) {
                        LoggerFactory.getLogger(ModelElementsFactory.class).warn(unhandledType);
                        unhandledTypes.add(unhandledType);
                    }
                    value = null;
                }

                columnName = OracleUtil.makeCamelCase(columnName);
                if (value != null) {
                    OracleUtil.safeSetCustomAttribute(element, columnName, value);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so attributes already set stay on the element and the
            // rest are skipped; the element is still returned.
            LoggerFactory.getLogger(ModelElementsFactory.class).warn("Failed to populate custom attributes for element " + e, e);
        }

        return element;
    }
}
