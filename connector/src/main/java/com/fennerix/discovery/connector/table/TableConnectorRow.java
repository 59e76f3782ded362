/*
 * One table row held as the given object array, read by column index.
 */
package com.fennerix.discovery.connector.table;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * This class represents the TableConnectorRowObject.
 */
public class TableConnectorRow
{

	private static final transient Logger log = LoggerFactory.getLogger(TableConnectorRow.class);

	private final Object[] data;

	public TableConnectorRow( Object[] data ) throws SQLException
	{
		this.data = data;
	}

	public int getColumnCount()
	{
		return this.data.length;
	}

	public Object getObject( int columnIndex )
	{
		// An index outside the array is only logged; the following array access still throws
		// ArrayIndexOutOfBoundsException.
		if (columnIndex < 0 || columnIndex >= this.data.length)
		{
			log.error("Invalid column index " + columnIndex + " on " + this);
		}
		return this.data[columnIndex];
	}

	/**
	 * Returns null for a null cell, otherwise the value's toString() with leading and trailing
	 * whitespace trimmed.
	 */
	public String getString( int index )
	{
		Object value = getObject(index);
		if (value == null)
			return null;
		else
			return value.toString().trim();
	}

	@Override
	public String toString()
	{
		return "TableConnectorRow [data=" + Arrays.toString(data) + "]";
	}

}
