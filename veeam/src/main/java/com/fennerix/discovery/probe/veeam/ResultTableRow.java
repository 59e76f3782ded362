package com.fennerix.discovery.probe.veeam;

import com.fennerix.discovery.probe.veeam.compression.EntryCompressor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * An objects row in a result table
 */
public class ResultTableRow
{

	private static final transient Logger log = LoggerFactory.getLogger(ResultTableRow.class);

	/** data for this row where index in an array is column index, and the first column has an index 0 **/
	final Object[] data;

	/** reference to table to which this cells belongs to **/
	private transient ResultTable table;

	/**
	 * Create a ResultTableRow from a ResultSet
	 * @param table
	 * @param resultSet
	 * @param columnCount
	 * @throws SQLException
	 */
	public ResultTableRow(ResultTable table, ResultSet resultSet, int columnCount) throws SQLException 
	{
		// Set before the loop, because the loop asks the table for column names.
		this.table = table;

		this.data = new Object[columnCount];
		for(int i = 0; i < columnCount; i++)
		{
			// Ignored columns are never read from the result set.
			if(ResultTableSettings.isIgnoredColumnName(table.getColumnName(i)))
				this.data[i] = null;
			else
			{
				this.data[i] = resultSet.getObject(i+1);
				this.data[i] = internOrCompress(this.data[i]);
			}
		}
	}

	/**
	 * Create a rsulttable row with manually filled data (when joining)
	 * @param table
	 * @param data
	 */
	public ResultTableRow(ResultTable table, Object[] data)
	{
		this.table = table;
		// The array is kept as given, not copied.
		this.data = data;
	}

	/**
	 * Compress large strings, intern small strings
	 * @param data
	 * @return
	 */
	private Object internOrCompress(Object data)
	{
		if(data instanceof String)
		{
			String dataString = (String)data;
			// Strings over 16384 chars are compressed and strings under 4096 are interned. A
			// 10000-char string stays as it is. If compression fails, the original string is kept.
			if(dataString.length()>16384)
			{
				try
				{
					data = EntryCompressor.compress((String)data);
				}
				catch(Exception e)
				{
					log.error("Failed to compress string: "+dataString.length(), e);
				}
			}
			else if(dataString.length()<4096)
				data = dataString.intern();
		}
		if(data instanceof Timestamp)
		{
			// Callers therefore get epoch milliseconds as a Long, never a Timestamp.
			data = Long.valueOf(((Timestamp)data).getTime()); // Convert sql Timestamp to milliseconds
		}
		return data;
	}

	public int getColumnCount()
	{
		return data.length;
	}

	public int getColumnIndex(String columnName)
	{
		return table.getColumnIndex(columnName);
	}

	/**
	 * Get the object of a specific index
	 * This method must be used when need to
	 * ask information directly about data
	 * type since string and compressed
	 * entries can have same type.
	 * @param index
	 * @return
	 */
	public Object getObjectRaw(int index)
	{
		// Returns compressed entries as they are. Like getObject, it marks the column used.
		if(index<0 || index>=data.length) 
		{
			throw new IllegalArgumentException(new StringBuilder("Invalid column index ").append(index).append(" on ").append(table).append(this).toString());
		}

		table.markUsed(index);

		Object o = data[index];
		return o;
	}

	/**
	 * Get object of a specific index
	 * @param index
	 * @return
	 */	
	public Object getObject(int index)
	{
		if(index<0 || index>=data.length)
		{
			throw new IllegalArgumentException(new StringBuilder("Invalid column index ").append(index).append(" on ").append(table).append(this).toString());
		}

		table.markUsed(index);

		Object o = data[index];
		if(o instanceof EntryCompressor.CompressedEntry) // return decompressed data if the data is compressed
		{
			try
			{
				o=EntryCompressor.decompress((EntryCompressor.CompressedEntry)o);
			}
			catch (IOException e)
			{
				// A failed decompression looks the same as a null cell to callers.
				log.error("Failed to decompress entry", e);
				return null;
			}
		}
		return o;
	}

	/**
	 * Get object by column name
	 * @param columnName
	 * @return
	 */
	public Object getObject(String columnName)
	{
		// An unknown name gives -1, which throws IllegalArgumentException.
		return getObject(getColumnIndex(columnName));
	}

	/**
	 * Get String value of specific index.
	 * @param index Column index.
	 * @return The column value converted to a string using object toString. If null, will return null.
	 */
	public String getString(int index)
	{
		Object o=getObject(index);
		if (o==null)
			return null;
		// A value of only whitespace becomes an empty string.
		return o.toString().trim();
	}

	/**
	 * Get a list of column names from the table
	 * @return
	 */
	public List<String> getColumnNames()
	{
		return table.getColumnNames();
	}

	/**
	 * Set reference to table object. This method should
	 * be used by deserialization objects.
	 * Clears the data of ignored columns.
	 * @param table
	 */
	void setTable(ResultTable table)
	{
		this.table = table;

		// Ignored columns are null after deserialization too.
		for(int i = 0; i < data.length; i++)
		{
			if(ResultTableSettings.isIgnoredColumnName(table.getColumnName(i)))
			{
				data[i] = null;
			}			
		}
	}

	/**
	 * @return deserialized instance 
	 */
	private Object readResolve()
	{
		// Re-interns small strings into this JVM's pool and compresses large ones. Longs and other
		// values pass through unchanged.
		if(data!=null)
		{
			// loop over data
			for(int i = 0; i < data.length; i++)
			{
				// intern & compress data
				data[i]=internOrCompress(data[i]);
			}
			return this;
		}
		return this;
	}

}
