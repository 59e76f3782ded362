/*
 * Holds the rows of one SQL query result in memory, read once from a JDBC ResultSet in the
 * constructor with an optional row cap, and answers lookups by column name or by column value.
 * Column names come lazily from the ResultSet metadata, lowercased and mapped to zero-based
 * indexes; that map backs getColumnIndex, getColumnCount and getColumnNames. getRowsWhere keeps a
 * per-column, per-value cache of matching rows, and getColumnIndex records each name it could not
 * resolve so logMissingColumns can report them in one warning. After deserialization, readResolve
 * points each row back at this table.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.Setting;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Container for the result of an SQL Query
 */
public class ResultTableBasic implements ResultTable {

    private static volatile Logger log = LoggerFactory.getLogger(ResultTableBasic.class);
    /**
     * Kept so column names can be read from it on first use rather than copied now.
     */
    private ResultSetMetaData metaData;
    private String tableName;
    private List<ResultTableRow> rows;
    private transient Map<String, Integer> columnNameToIndexMap;
    private transient Map<Integer, Map<Object, List<ResultTableRow>>> columnValueCache = null;
    /**
     * Unresolved names in the case the caller passed, in the order first asked for.
     */
    private transient List<String> missingColumnNames;

    /**
     * Each next() call consumes the ResultSet, so it cannot be reread; a null or non-positive
     * maxNrRows means no cap.
     */
    ResultTableBasic(String tableName, ResultSet resultSet, Integer maxNrRows) throws SQLException {
        this.metaData = resultSet.getMetaData();
        this.tableName = tableName;

        if (maxNrRows != null && maxNrRows > 0) {
            this.rows = new ArrayList<>(maxNrRows);
        } else {
            this.rows = new ArrayList<>();
        }
        int nrRows = 0;
        while (resultSet.next()) {
            rows.add(new ResultTableRow(this, resultSet, metaData.getColumnCount()));
            nrRows++;
            // Stops once the cap is reached and leaves any remaining rows unread.
            if (maxNrRows != null && maxNrRows > 0 && nrRows >= maxNrRows) break;
        }
        // With the debug setting on, the rest of the set is drained only to count it. With a cap
        // of 100 and 250 result rows, 100 rows are kept, nrRows ends at 250, and one warning
        // reports 250 against 100. If no row remained, nothing is logged.
        if (getSetting(ProgramSettings.DISCOVERY_PROBE_SCCM_DEBUG_SKIPPED_ROWS)) {
            boolean moreRows = false;
            while (resultSet.next()) {
                moreRows = true;
                nrRows++;
            }
            if (moreRows) {
                log.warn("Found " + nrRows + " rows in " + this.tableName + ", max size is " + maxNrRows);
            }
        }
    }

    @Override
    public int getColumnCount() {
        return getColumnNameToIndexMap().size();
    }

    @Override
    public List<String> getColumnNames() {
        return new ArrayList<>(getColumnNameToIndexMap().keySet());
    }

    @Override
    public int getColumnIndex(String columnName) {
        if (columnName == null)
            throw new IllegalArgumentException("columnName can not be null");
        // Keys are stored lowercased, so lookup ignores case: "Name0" finds a column reported as
        // "NAME0".
        Integer index = getColumnNameToIndexMap().get(columnName.toLowerCase());
        if (index != null) {
            return index;
        }
        // The list is created on the first miss, and contains() keeps repeats out. The check is
        // case-sensitive, so "Foo" and "foo" are stored as two entries.
        if (this.missingColumnNames == null) this.missingColumnNames = new ArrayList<>();
        if (!this.missingColumnNames.contains(columnName)) {
            this.missingColumnNames.add(columnName);
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public ResultTableRow getRow(int row) throws IndexOutOfBoundsException {
        return rows.get(row);
    }

    @Override
    public List<ResultTableRow> getRows() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public List<ResultTableRow> getRowsWhere(String columnName, Object columnValue) {
        // Returns null, not an empty list, for an unknown column; the miss is still recorded.
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex < 0)
            return null;
        if (columnValueCache == null)
            columnValueCache = new HashMap<>();
        Map<Object, List<ResultTableRow>> columnValues = columnValueCache.get(columnIndex);
        if (columnValues == null) {
            columnValues = new HashMap<>();
            columnValueCache.put(columnIndex, columnValues);
        }
        List<ResultTableRow> result = columnValues.get(columnValue);
        // The first request for a value scans every row once. Later requests with an equal value
        // return the same list object, so changing it changes what later callers get.
        if (result == null) {
            result = new ArrayList<>();
            // cache miss, go iterate
            for (ResultTableRow row : rows) {
                // Objects.equals matches null to null but needs equal types: searching for Integer
                // 5 does not match a cell holding Long 5.
                if (Objects.equals(columnValue, row.getObject(columnIndex))) result.add(row);
            }
            columnValues.put(columnValue, result);
        }
        return result;
    }

    @Override
    public String toString() {
        return tableName + "(rows:" + (rows != null ? rows.size() : null) + ", cols:" + getColumnNameToIndexMap().keySet() + ")";
    }

    /**
     * If there were uncufessfull lookups of columnname, dump a warning to the log.
     * If not it does nothing.
     */
    @Override
    public void logMissingColumns() {
        // Logs one warning listing all missing names separated by spaces, or nothing if every
        // lookup succeeded.
        if (missingColumnNames != null && !missingColumnNames.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String missingName : missingColumnNames) {
                sb.append(missingName + " ");
            }
            log.warn("The following columnnames were missing from table " + tableName + ": " + sb.toString());
        }
    }

    @Override
    public void printTable() {

        String output = "";
        // Builds a tab-separated text layout in a local string. Widths are fitted first so all
        // cells of a column pad alike.
        List<Integer> maxColSize = new ArrayList<Integer>(getColumnNames().size());

        //Sets the max size for every column
        final int maximumColumnWidth = 50;

        for (int col = 0; col < getColumnNames().size(); col++) {
            maxColSize.add(col, Math.min(maximumColumnWidth, getColumnNames().get(col).length()));
        }
        for (ResultTableRow row : rows) {
            for (int col = 0; col < getColumnNames().size(); col++) {
                Object cell = row.getObject(col);
                if (cell != null) {
                    // Widths grow to the longest cell text, capped at 50; null cells leave the
                    // width unchanged.
                    int cellLength = Math.min(maximumColumnWidth, cell.toString().length());
                    Integer maxLengthOfColumn = maxColSize.get(col);
                    if (maxLengthOfColumn == null || cellLength > maxLengthOfColumn) {
                        maxColSize.set(col, cellLength);
                    }
                }
            }
        }

        //Adds tha colum names to the output with correct length.
        for (int col = 0; col < getColumnNames().size(); col++) {
            int size = maxColSize.get(col);
            // A width of 8 gives the pattern %-8s followed by a tab, which left-aligns the text in
            // 8 characters; the format itself does not cut longer text.
            output += String.format("%-" + size + "s" + "\t", getColumnNames().get(col));
        }

        output += "\n";

        for (ResultTableRow row : rows) {
            for (int col = 0; col < getColumnNames().size(); col++) {
                int size = maxColSize.get(col);
                Object columnObject = row.getObject(col);
                String valueToPrint = columnObject != null ? columnObject.toString() : "null";
                // Cut the String if it exceeds the colum width
                if (valueToPrint.length() > maximumColumnWidth) {
                    // An 80-character value becomes its first 47 characters plus "...", which is
                    // exactly 50.
                    valueToPrint = valueToPrint.substring(0, maximumColumnWidth - 3) + "...";
                }
                output += String.format("%-" + size + "s" + "\t", valueToPrint);
            }
            output += "\n";
        }
    }

    /**
     * Prints the first row of the table, should only be used sparsely in code.
     */
    @Override
    public void printOneRow() {

        final int maximumColumnWidth = 60;
        String output = "";
        List<Integer> maxColSize = new ArrayList<Integer>(getColumnNames().size());
        //Sets the max size for every column
        for (int col = 0; col < getColumnNames().size(); col++) {
            maxColSize.add(col, Math.min(maximumColumnWidth, getColumnNames().get(col).length()));
        }

        int rowIterator = 1;
        for (ResultTableRow row : rows) {
            // rowIterator is 2 after the first row, so only that row can widen a column, with a
            // cap of 60; the remaining rows are walked without effect.
            if (rowIterator <= 1) {
                for (int col = 0; col < getColumnNames().size(); col++) {
                    Object cell = row.getObject(col);
                    if (cell != null) {
                        int cellLength = Math.min(60, cell.toString().length());
                        Integer maxLengthOfColumn = maxColSize.get(col);
                        if (maxLengthOfColumn == null || cellLength > maxLengthOfColumn) {
                            maxColSize.set(col, cellLength);
                        }
                    }
                }
                rowIterator++;
            }
        }
        //Adds tha colum names to the output with correct length.
        for (int col = 0; col < getColumnNames().size(); col++) {
            int size = maxColSize.get(col);
            output += String.format("%-" + size + "s" + "\t", getColumnNames().get(col));
        }
        output += "\n";

        // Only the first row is rendered; an empty table yields just the header line.
        int nextRow = 1;
        for (ResultTableRow row : rows) {
            if (nextRow <= 1) {
                for (int col = 0; col < getColumnNames().size(); col++) {
                    int size = maxColSize.get(col);
                    Object columnObject = row.getObject(col);
                    String valueToPrint = columnObject != null ? columnObject.toString() : "null";
                    // Cut the String if it exceeds the colum width
                    if (valueToPrint.length() > maximumColumnWidth) {
                        valueToPrint = valueToPrint.substring(0, maximumColumnWidth - 3) + "...";
                    }
                    output += String.format("%-" + size + "s" + "\t", valueToPrint);
                }
                output += "\n";
            }
            nextRow++;
        }
    }

    private Map<String, Integer> getColumnNameToIndexMap() {
        if (metaData == null) return Collections.emptyMap();
        if (columnNameToIndexMap == null) {
            columnNameToIndexMap = new LinkedHashMap<>();
            try {
                // JDBC numbers columns from 1, while the map stores 0-based indexes that match the
                // row arrays. If two names are equal ignoring case, the later index replaces the
                // earlier one and getColumnCount shrinks by one.
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    columnNameToIndexMap.put(metaData.getColumnName(i + 1).toLowerCase(), i);
                }
            } catch (SQLException e) {
                // Entries added before the failure stay cached, because the map is no longer null.
                log.warn("Failed to get column info from metadata " + tableName, e);
            }
        }
        return columnNameToIndexMap;
    }

    /**
     * Serialization hook. Rows keep their table in a transient field, so each one is pointed back
     * at this instance.
     */
    private Object readResolve() {
        if (this.rows != null) {
            for (ResultTableRow row : rows) {
                row.setTable(this);
            }
        }
        return this;
    }

    /**
     * Any exception while reading the program settings falls back to the setting's default value.
     */
    private static boolean getSetting(Setting<Boolean> setting) {
        try {
            return ProgramSettings.instance().get(setting);
        } catch (Exception e) {
            return setting.getDefaultValue();
        }
    }
}
