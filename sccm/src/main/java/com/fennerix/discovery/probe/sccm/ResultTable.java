/*
 * A query result as columns and rows, looked up by index, by column name, or by rows where a
 * column matches a value, with logging and printing helpers.
 */
package com.fennerix.discovery.probe.sccm;

import java.util.List;

public interface ResultTable {

    public int getColumnCount();

    public List<String> getColumnNames();

    public int getColumnIndex(String columnName);

    public int getRowCount();

    public ResultTableRow getRow(int row);

    public List<ResultTableRow> getRows();
    
    public List<ResultTableRow> getRowsWhere(String column, Object value);

    public void logMissingColumns();

    public void printTable();

    public void printOneRow();
}
