/*
 * Query result accessed by row index and by column name or index, with row filtering on one
 * column's value and markUsed for recording which columns were read.
 */
package com.fennerix.discovery.probe.veeam;

import java.util.List;
import java.util.Map;

public interface ResultTable {
	public int getColumnCount();
	public List<String> getColumnNames();
	public int getColumnIndex(String columnName);
	public int getRowCount();
	public ResultTableRow getRow(int index);
	public List<ResultTableRow> getRows();
	public List<ResultTableRow> getRowsWhere(String columnName, Object value);
	public void markUsed(Integer colIndex);
	public Map<String, Integer> getUnusedColumnNames();

	String getColumnName(int index);
}
