/*
 * Builds a new in-memory table by joining two ResultTables on a key column. All left columns come
 * first, then the right columns whose names are not already present. For each left row, the right
 * table's getRowsWhere supplies the matches, and insertData copies both rows into one merged array
 * per match. Lookups by name and by value then use the same lowercased index map and per-column,
 * per-value cache as ResultTableBasic, while the printing and missing-column methods do nothing.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ResultTableJoined implements ResultTable {

    private static volatile Logger log = LoggerFactory.getLogger(ResultTableJoined.class);
    private List<String> columnNames = new ArrayList<>();
    private List<ResultTableRow> rows = new ArrayList<>();
    private transient Map<String, Integer> columnNameToIndexMap = null;
    private transient Map<Integer, Map<Object, List<ResultTableRow>>> columnValueCache = null;

    /**
     * Example: left columns [id, name] and right columns [id, os] give [id, name, os].
     * rightMapping is [0, 2], so the right id lands in the left id's slot and, being copied
     * second, overwrites it.
     */
    public ResultTableJoined(ResultTable tableLeft, String columnLeft, ResultTable tableRight, String columnRight) {
        List<Integer> leftMapping = new ArrayList<>();
        List<Integer> rightMapping = new ArrayList<>();
        for (String name : tableLeft.getColumnNames()) {
            columnNames.add(name.toLowerCase());
            leftMapping.add(columnNames.size() - 1);
        }

        Set<String> overlappingNames = new HashSet<>();
        for (String name : tableRight.getColumnNames()) {
            int mapping = columnNames.indexOf(name);
            if (mapping < 0) {
                columnNames.add(name.toLowerCase());
                mapping = columnNames.size() - 1;
            } else {
                overlappingNames.add(name);
            }
            rightMapping.add(mapping);
        }
        // "id" is dropped before logging, so a shared id column alone produces no debug message.
        overlappingNames.remove("id");
        if (!overlappingNames.isEmpty()) {
            log.debug("Overlapping column names: " + overlappingNames + " of join between " + tableLeft + " and " + tableRight);
        }

        // Index of columnLeft in the left table, read from each left row below.
        int rightIndex = tableLeft.getColumnIndex(columnLeft);
        for (ResultTableRow row : tableLeft.getRows()) {
            Object value = row.getObject(rightIndex);
            // A non-null key yields one output row per matching right row: three matches give
            // three rows, and no match gives none.
            if (value != null) {
                List<ResultTableRow> foundRows = tableRight.getRowsWhere(columnRight, value);
                // Output one row for every hit in the intersect
                for (ResultTableRow found : foundRows) {
                    Object[] rowResult = new Object[columnNames.size()];
                    insertData(rowResult, leftMapping, row);
                    insertData(rowResult, rightMapping, found);
                    rows.add(new ResultTableRow(this, rowResult));
                }
            } else {
                // A left row with a null key is kept once, with every right-only column left null.
                Object[] rowResult = new Object[columnNames.size()];
                insertData(rowResult, leftMapping, row);
                rows.add(new ResultTableRow(this, rowResult));
            }
        }
    }

    /**
     * Copies source column i into slot mapping.get(i). The source needs at least mapping.size()
     * columns, or getObject throws IllegalArgumentException.
     */
    private void insertData(Object[] rowResult, List<Integer> mapping, ResultTableRow source) {
        for (int i = 0; i < mapping.size(); i++) {
            Object value = source.getObject(i);
            rowResult[mapping.get(i)] = value;
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(columnNames);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // A null name throws NullPointerException here, and misses are not recorded.
        Integer index = getColumnNameToIndexMap().get(columnName.toLowerCase());
        if (index != null) {
            return index;
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public ResultTableRow getRow(int row) {
        return rows.get(row);
    }

    @Override
    public List<ResultTableRow> getRows() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public List<ResultTableRow> getRowsWhere(String columnNameToWhere, Object rowValue) {
        int whereColumn = getColumnIndex(columnNameToWhere);
        if (whereColumn < 0) {
            return null;
        }
        if (columnValueCache == null) columnValueCache = new HashMap<>();
        Map<Object, List<ResultTableRow>> tabelsValue = columnValueCache.get(whereColumn);
        if (tabelsValue == null) {
            tabelsValue = new HashMap<>();
            columnValueCache.put(whereColumn, tabelsValue);
        }
        List<ResultTableRow> rows = tabelsValue.get(rowValue);
        // The first request for a value scans every row. Later equal requests return the cached
        // list object itself.
        if (rows == null) {
            rows = new ArrayList<>();
            for (ResultTableRow row : this.rows) {
                Object rowWhereValue = row.getObject(whereColumn);
                if (Objects.equals(rowValue, rowWhereValue)) {
                    rows.add(row);
                }
            }
            tabelsValue.put(rowValue, rows);
        }
        return rows;
    }

    private Map<String, Integer> getColumnNameToIndexMap() {
        // Built once from columnNames, which only the constructor fills, so the map stays in step
        // afterwards.
        if (columnNameToIndexMap == null) {
            columnNameToIndexMap = new LinkedHashMap<>();
            int index = 0;
            for (String name : columnNames) {
                columnNameToIndexMap.put(name, index);
                index++;
            }
        }
        return columnNameToIndexMap;
    }

    @Override
    public void printTable() {
    }

    @Override
    public void printOneRow() {
    }

    @Override
    public void logMissingColumns() {
    }


}
