package com.fennerix.discovery.probe.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class that represents a row of a {@link ResultTable}.
 * 
 *
 */
public class ResultTableRow {

	Object data[] = null;

	/**
	 * JDBC columns are 1-based while data is 0-based, so data[0] holds column 1. SQL NULL stays
	 * null.
	 */
	public ResultTableRow(ResultSet rs, int colCount) throws SQLException {
		data = new Object[colCount];
		for (int a = 0; a < colCount; a++) {
			data[a] = rs.getObject(a + 1);
		}
	}

	public Object getObject(int index){
		return this.data[index];
	}
}
