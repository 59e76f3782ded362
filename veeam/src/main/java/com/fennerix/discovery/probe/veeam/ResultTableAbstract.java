/*
 * Keeps a table of rows under an ordered list of column names and answers lookups by column name,
 * by row index and by column value. Subclasses fill columnNames and rows. The name-to-index map
 * and the per-column value index are built lazily from them on first use, so both lists should be
 * complete before any lookup. Rows report each read column through markUsed, and
 * getUnusedColumnNames later sums the stored size of every column never read.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.discovery.probe.veeam.compression.EntryCompressor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ResultTableAbstract implements ResultTable
{

	protected List<String> columnNames = new ArrayList<String>();

	protected final List<ResultTableRow> rows = new ArrayList<ResultTableRow>();

	/**
	 * Built from columnNames on the first getColumnIndex call and never rebuilt, so columns added
	 * later are not found by name.
	 */
	protected transient Map<String,Integer> columnNameToIndexMap = null;

	/**
	 * Lazily initialized cache of column value.
	 */
	protected transient Map<Integer,Map<Object,ArrayList<ResultTableRow>>> columnValueCache = null;

	/**
	 * One flag per column, allocated by the first markUsed call; while it is null,
	 * getUnusedColumnNames reports nothing.
	 */
	protected transient boolean[] usedColumnIndexes;

	/** {@inheritDoc} **/
	@Override
	public int getColumnCount()
	{
		return columnNames.size();
	}

	/** {@inheritDoc} **/
	@Override
	public int getColumnIndex(String columnName)
	{
		if(columnName==null)
			throw new IllegalArgumentException("columnName can not be null");
		// Lookup uses the lowercased name, so matches depend on columnNames holding lowercase
		// entries; unknown names give -1.
		Integer ret = getColumnNameToIndexMap().get(columnName.toLowerCase());
		if(ret!=null)
			return ret.intValue();
		return -1;
	}

	/** {@inheritDoc} **/
	@Override
	public String getColumnName(int columnIndex)
	{
		return columnNames.get(columnIndex);
	}

	/** {@inheritDoc} **/
	@Override
	public List<String> getColumnNames()
	{
		return Collections.unmodifiableList(columnNames);
	}

	private Map<String,Integer> getColumnNameToIndexMap()
	{
		if(columnNameToIndexMap==null)
		{
			columnNameToIndexMap=new LinkedHashMap<String,Integer>(columnNames.size());
			int index=0;
			for(String columnName:columnNames)
			{
				columnNameToIndexMap.put(columnName, Integer.valueOf(index));
				index++;
			}
		}
		return columnNameToIndexMap;
	}

	/** {@inheritDoc} **/
	@Override
	public ResultTableRow getRow(int rowIndex)
	{
		return rows.get(rowIndex);
	}

	/** {@inheritDoc} **/
	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	/** {@inheritDoc} **/
	@Override
	public List<ResultTableRow> getRows()
	{
		return Collections.unmodifiableList(rows);
	}

	/** {@inheritDoc} **/
	@Override
	public List<ResultTableRow> getRowsWhere(String columnName, Object columnValue)
	{
		int columnIndex = getColumnIndex(columnName);

		/*
		 * If invalid column index - return null
		 */
		if(columnIndex<0)
			return null;

		// Lazily initialize the cache map
		if(columnValueCache==null) 
			columnValueCache = new HashMap<Integer,Map<Object,ArrayList<ResultTableRow>>>();

		// The first call for a column scans every row once, grouping rows by their decompressed
		// value from getObject, which also marks the column as used; later calls are a single hash
		// lookup.
		Map<Object,ArrayList<ResultTableRow>> columnMap = columnValueCache.get(columnIndex);
		if(columnMap==null)
		{
			columnMap = new HashMap<Object,ArrayList<ResultTableRow>>();
			columnValueCache.put(columnIndex, columnMap);

			// Load the map with rows
			for(ResultTableRow row : rows) 
			{
				Object value = row.getObject(columnIndex);

				// convert array list of values to column map
				ArrayList<ResultTableRow> cachedValue = columnMap.get(value);

				if(cachedValue==null) 
				{
					cachedValue = new ArrayList<ResultTableRow>();
					columnMap.put(value, cachedValue);					
				}
				cachedValue.add(row);
			}

			// cleanup the array list size so that no blank slabs are in here
			for(ArrayList<ResultTableRow> cached : columnMap.values()) 
				cached.trimToSize();
		}

		// Values compare with equals, so a Long 5 does not find an Integer 5; an absent value
		// yields an empty list, an unknown column null.
		List<ResultTableRow> r = columnMap.get(columnValue);
		if(r==null)
			return Collections.emptyList();
		return r;
	}

	/** {@inheritDoc} **/
	@Override 
	public Map<String,Integer> getUnusedColumnNames()
	{
		if(usedColumnIndexes==null || usedColumnIndexes.length<=0)
			return Collections.emptyMap();

		List<String> columnNames = getColumnNames();
		Map<String,Integer> ret = new HashMap<String,Integer>();

		for(int columnIndex=0;columnIndex<columnNames.size();columnIndex++)
		{
			if(!usedColumnIndexes[columnIndex])
			{
				// Sums byte array lengths, decompressed sizes and toString lengths; for example,
				// byte[10], "abc" and null give 13.
				Integer size = 0;
				for(ResultTableRow row:getRows())
				{
					// Reads data directly so measuring does not itself mark the column as used.
					Object o = row.data[columnIndex];
					if(o!=null)
					{
						if(o instanceof byte[])
						{
							byte[] b = (byte[])o;
							size = size + b.length;
						}
						else if(o instanceof EntryCompressor.CompressedEntry)
						{
							EntryCompressor.CompressedEntry entry=(EntryCompressor.CompressedEntry)o;
							size = size + entry.getDecompressedSize();
						}
						else
						{
							String s = o.toString();
							size = size + s.length();
						}					
					}
				}
				ret.put(columnNames.get(columnIndex), size);
			}
		}
		return ret;
	}

	/** {@inheritDoc} **/
	@Override	
	public void markUsed(Integer columnIndex) 
	{
		if(columnIndex==null) 
			return;

		if(usedColumnIndexes==null) 
		{
			try
			{
				// Sized from the column count at the first call; the fallback empty array makes
				// every later index out of range and ignored.
				usedColumnIndexes = new boolean[getColumnCount()];
				Arrays.fill(usedColumnIndexes, false);
			}
			catch(Exception e)
			{
				usedColumnIndexes = new boolean[0];
			}				
		}

		if(columnIndex<0||columnIndex>=usedColumnIndexes.length)
			return;

		usedColumnIndexes[columnIndex] = true;
	}

}
