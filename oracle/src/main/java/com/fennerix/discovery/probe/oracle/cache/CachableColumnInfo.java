/*
 * Copies the metadata of one result-set column into plain fields when the object is built, so the
 * values can be read without the ResultSet. The constructor reads every property once from the
 * supplied ResultSetMetaData at the given 1-based position. The getters only return those copies
 * and never go back to the driver.
 */
package com.fennerix.discovery.probe.oracle.cache;

import com.fennerix.logging.LoggerFactory;

import java.sql.ResultSetMetaData;

public class CachableColumnInfo {
	/**
	 * The 1-based JDBC column position the metadata was read at; CachableResult passes it to
	 * ResultSet.getObject for every row, so the value still comes from the right column when
	 * earlier columns were skipped.
	 */
	private int index;
	private String columnLabel;
	private int columnType;
	private String columnTypeName;
	private String columnClassName;
	private int columnDisplaySize;
	private String catalogName;
	private int precision;
	private int scale;
	private String schemaName;
	private String tableName;
	private boolean isSigned;
	private boolean isCaseSensitive;

	/**
	 * index must be a valid 1-based position in columns; any driver failure propagates out of the
	 * constructor, and CachableResult catches it and leaves that column out.
	 */
	public CachableColumnInfo(int index, ResultSetMetaData columns) throws Exception {
		this.index = index;
		this.columnLabel = columns.getColumnLabel(index);
		this.columnType = columns.getColumnType(index);
		this.columnTypeName = columns.getColumnTypeName(index);
		this.columnClassName = columns.getColumnClassName(index);
		this.columnDisplaySize = columns.getColumnDisplaySize(index);
		this.catalogName = columns.getCatalogName(index);
		this.precision = columns.getPrecision(index);
		this.scale = columns.getScale(index);
		this.schemaName = columns.getSchemaName(index);
		this.tableName = columns.getTableName(index);
		this.isSigned = columns.isSigned(index);
		this.isCaseSensitive = columns.isCaseSensitive(index);

		// Only Java classes outside these four are debug-logged with the full toString below. A
		// null class name is logged too, because equals on a null argument returns false for each
		// test.
		if (!"java.math.BigDecimal".equals(this.columnClassName) &&
				!"java.lang.String".equals(this.columnClassName) &&
				!"java.sql.Timestamp".equals(this.columnClassName) &&
				!"oracle.sql.TIMESTAMP".equals(this.columnClassName)) {
			LoggerFactory.getLogger(getClass()).debug("Column info: " + this);
		}
	}

	public String getCatalogName() {
		return catalogName;
	}

	public String getColumnClassName() {
		return columnClassName;
	}

	public int getColumnDisplaySize() {
		return columnDisplaySize;
	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public int getColumnType() {
		return columnType;
	}

	public String getColumnTypeName() {
		return columnTypeName;
	}

	public int getIndex() {
		return index;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	public boolean isSigned() {
		return isSigned;
	}

	@Override
	public String toString() {
		// Lists every cached field and is what the debug line in the constructor prints.
		return "CachableColumnInfo [index=" + this.index + ", columnLabel=" + this.columnLabel + ", columnType=" + this.columnType
				+ ", columnTypeName=" + this.columnTypeName + ", columnClassName=" + this.columnClassName + ", columnDisplaySize="
				+ this.columnDisplaySize + ", catalogName=" + this.catalogName + ", precision=" + this.precision + ", scale=" + this.scale
				+ ", schemaName=" + this.schemaName + ", tableName=" + this.tableName + ", isSigned=" + this.isSigned + ", isCaseSensitive="
				+ this.isCaseSensitive + "]";
	}
}
