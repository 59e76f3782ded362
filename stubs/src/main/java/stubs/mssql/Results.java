/*
 * Stand-in SQL Server (stubs.mssql): the result sets the stand-in driver hands out. Rows are
 * copied out of H2 into memory with the value types SQL Server's drivers give (uniqueidentifier
 * as an upper-case String, tinyint and smallint as Integer, LOBs as String and byte[]), and the
 * metadata is a plain value object.
 */
package stubs.mssql;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class Results {

	private Results() {
	}

	/** Column labels, SQL types and type names, as a plain value object. */
	static final class MetaData implements ResultSetMetaData, Serializable {
		private static final long serialVersionUID = 1L;
		final String[] labels;
		final int[] types;
		final String[] typeNames;

		MetaData(String[] labels, int[] types, String[] typeNames) {
			this.labels = labels;
			this.types = types;
			this.typeNames = typeNames;
		}

		@Override public int getColumnCount() { return labels.length; }
		@Override public String getColumnLabel(int column) { return labels[column - 1]; }
		// SQL Server's drivers give the alias as the column name too
		@Override public String getColumnName(int column) { return labels[column - 1]; }
		@Override public int getColumnType(int column) { return types[column - 1]; }
		@Override public String getColumnTypeName(int column) { return typeNames[column - 1]; }
		/**
		 * Every column reports Object as its class, and display size, precision, scale, table,
		 * schema and catalog as 0 or empty, where a JDBC driver reports the column's own.
		 */
		@Override public String getColumnClassName(int column) { return Object.class.getName(); }
		@Override public boolean isAutoIncrement(int column) { return false; }
		@Override public boolean isCaseSensitive(int column) { return false; }
		@Override public boolean isSearchable(int column) { return true; }
		@Override public boolean isCurrency(int column) { return false; }
		@Override public int isNullable(int column) { return columnNullableUnknown; }
		@Override public boolean isSigned(int column) { return true; }
		@Override public int getColumnDisplaySize(int column) { return 0; }
		@Override public String getSchemaName(int column) { return ""; }
		@Override public int getPrecision(int column) { return 0; }
		@Override public int getScale(int column) { return 0; }
		@Override public String getTableName(int column) { return ""; }
		@Override public String getCatalogName(int column) { return ""; }
		@Override public boolean isReadOnly(int column) { return true; }
		@Override public boolean isWritable(int column) { return false; }
		@Override public boolean isDefinitelyWritable(int column) { return false; }
		@Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("not a wrapper"); }
		@Override public boolean isWrapperFor(Class<?> iface) { return false; }
	}

	/** A copy of the H2 result, at most maxRows rows when maxRows is positive. */
	static ResultSet copy(ResultSet rs, int maxRows) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		String[] labels = new String[count];
		int[] types = new int[count];
		String[] typeNames = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = md.getColumnLabel(i + 1);
			types[i] = md.getColumnType(i + 1);
			typeNames[i] = md.getColumnTypeName(i + 1);
		}
		List<Object[]> rows = new ArrayList<>();
		while ((maxRows <= 0 || rows.size() < maxRows) && rs.next()) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				row[i] = value(rs.getObject(i + 1));
			}
			rows.add(row);
		}
		rs.close();
		return of(new MetaData(labels, types, typeNames), rows);
	}

	private static Object value(Object o) throws SQLException {
		if (o instanceof UUID) {
			return o.toString().toUpperCase();
		}
		if (o instanceof Short || o instanceof Byte) {
			return ((Number) o).intValue();
		}
		if (o instanceof Clob) {
			return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
		}
		if (o instanceof Blob) {
			return ((Blob) o).getBytes(1, (int) ((Blob) o).length());
		}
		return o;
	}

	/** A forward-only result set over the rows. */
	static ResultSet of(MetaData md, List<Object[]> rows) {
		int[] at = { -1 };
		boolean[] state = { false, false }; // closed, last value was null
		return (ResultSet) Proxy.newProxyInstance(Results.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "next":
				return ++at[0] < rows.size();
			case "close":
				state[0] = true;
				return null;
			case "isClosed":
				return state[0];
			case "getMetaData":
				return md;
			case "findColumn":
				return column(md, (String) args[0]);
			case "wasNull":
				return state[1];
			case "getRow":
				return at[0] + 1;
			case "getFetchSize":
				return 0;
			case "setFetchSize":
				return null;
			case "getWarnings":
				return null;
			case "clearWarnings":
				return null;
			case "getType":
				return ResultSet.TYPE_FORWARD_ONLY;
			case "getConcurrency":
				return ResultSet.CONCUR_READ_ONLY;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "stand-in result set of " + rows.size() + " rows";
			default:
			}
			// Getters still read after close here, where a JDBC driver throws SQLException on a
			// closed result set.
			if (m.getName().startsWith("get") && args != null && args.length == 1) {
				if (at[0] < 0 || at[0] >= rows.size()) {
					throw new SQLException("No current row");
				}
				int col = args[0] instanceof String ? column(md, (String) args[0]) : (Integer) args[0];
				Object v = rows.get(at[0])[col - 1];
				state[1] = v == null;
				return convert(m.getName(), v);
			}
			throw new SQLFeatureNotSupportedException(m.getName() + " is not supported by the stand-in");
		});
	}

	private static int column(MetaData md, String label) throws SQLException {
		for (int i = 0; i < md.labels.length; i++) {
			if (md.labels[i].equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		throw new SQLException("Invalid column name " + label + ".", "S0022");
	}

	private static Object convert(String getter, Object v) throws SQLException {
		switch (getter) {
		case "getObject":
			return v;
		case "getString":
			return v == null ? null : v.toString();
		case "getInt":
			return v == null ? 0 : ((Number) v).intValue();
		case "getLong":
			return v == null ? 0L : ((Number) v).longValue();
		case "getBoolean":
			// A String value makes getInt, getLong and getBoolean fail with a ClassCastException
			// here, where a JDBC driver converts a numeric string.
			return v != null && (v instanceof Boolean ? (Boolean) v : ((Number) v).intValue() != 0);
		case "getTimestamp":
		case "getBytes":
		case "getBigDecimal":
			return v;
		// getDouble, getDate, getShort, getFloat and the other getters are not supported here,
		// though a JDBC ResultSet offers them.
		default:
			throw new SQLFeatureNotSupportedException(getter + " is not supported by the stand-in");
		}
	}
}
