/*
 * Copies a JDBC result set into memory when constructed, so its rows stay readable after the
 * cursor is used up; the column metadata is kept alongside.
 */
package com.fennerix.discovery.probe.mysql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class representing the table of results of a query.
 * 
 *
 */
public class ResultTable {
	ResultSetMetaData metaData;

	List<ResultTableRow> rows = null;

	public ResultTable(ResultSet rs) throws SQLException {
		metaData = rs.getMetaData();
		rows = new ArrayList<>();
		while (rs.next()) {
			// Each row copies every column the metadata reports.
			rows.add(new ResultTableRow(rs, metaData.getColumnCount()));
		}
	}

	/**
	 * @return the metaData
	 */
	public ResultSetMetaData getMetaData() {
		return metaData;
	}

	/**
	 * @return the rowCount
	 */
	public int getRowCount() {
		return rows.size();

	}

	/**
	 * The row index is zero-based, unlike JDBC column numbers.
	 */
	public ResultTableRow getRow(int a) {
		return rows.get(a);
	}

	public List<ResultTableRow> getRows() {
		return this.rows;
	}
}
