/*
 * Holds one result-set row as an array of column values copied at construction, with range-checked
 * access by zero-based index and conversion of values to a few preferred Java types.
 */
package com.fennerix.discovery.probe.mssql;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ResultTableRow {
	
	private Object[] data;
	
	public ResultTableRow(ResultSet rs, int columnCount) throws SQLException {
        data = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
        	Object d = rs.getObject(i + 1);
        	// Strings longer than two characters are interned, so a value repeated across rows
        	// shares one instance.
        	if(d instanceof String && ((String)d).length() > 2) {
        		d = ((String)d).intern();
        	}
        	data[i] = d;
        }
	}
		
	public Object getObject(int colIndex) {
		// Out-of-range indexes, including the -1 that ResultTable returns for unknown names, give
		// null rather than throwing.
		if (data == null || colIndex < 0 || colIndex >= data.length) {
			return null;
		}
		return data[colIndex];
	}
	
	public int getObjectCount() {
		return (data != null ? data.length : 0);
	}
	
	public String getObjectAsString(int colIndex, boolean trimStartEndWhiteSpace) {
		Object o = getObject(colIndex);
		if (o != null) {
			return (trimStartEndWhiteSpace ? o.toString().trim() : o.toString());
		}
		else {
			return null;
		}
	}
	public String getObjectAsString(int colIndex) {
		return getObjectAsString(colIndex, true);
	}
	
	public Object getObjectAsPrefferedType(int colIndex) {
		Object o = getObject(colIndex);
		if (o instanceof Number) {
			
			// A Double keeps its fractional part; every other Number becomes a long, so a
			// BigDecimal of 3.7 yields 3.
			if (o instanceof Double) {
				return ((Number) o).doubleValue();
			} else {
				return ((Number) o).longValue();
			}	 
		}
	    else if (o instanceof byte[]) {
	    	return SQLUtil.byteArrayToString((byte[]) o);
	    }
		else if(o instanceof java.sql.Timestamp) {
			return ((Timestamp)o).getTime(); // timestamps as epoch millis
		}
		else if(o instanceof java.sql.Clob) {
			// Clob values are skipped
			return null;
		}	
		else {
			// regular object
			return o;
		}
	}
}
