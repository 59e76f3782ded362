/*
 * Tabular result made of column names and rows, read through a forward cursor. nextRow moves the
 * cursor and sets the current row, which every getString, getStrings, getObject and getObjects
 * call reads; before the first nextRow, or after the end, they return null. Column names are
 * resolved to indices through a map built on first use, so a name repeated in the header maps to
 * several columns.
 */
package com.fennerix.discovery.connector.table;

import com.fennerix.discovery.connector.comm.ConnectorResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the TableConnectorResult.
 */
public class TableConnectorResult extends ConnectorResult
{

	/**
	 * currentRowIndex uses -1 to mark that the cursor has passed the last row.
	 */
	public static final int ROW_FIRST_INDEX = 0;
	public static final int ROW_LAST_INDEX = -1;

	private final List<TableConnectorRow> rows;
	private final List<String> columnNames;
	private transient Map<String, List<Integer>> mapColumnNameToIndex;
	/**
	 * Index of the next row nextRow will read, not of the current row.
	 */
	private transient Integer currentRowIndex = 0;
	private transient TableConnectorRow currentRow;

	/**
	 * Null column or row lists become empty ones; non-null lists are kept as given, not copied.
	 */
	public TableConnectorResult( String connectorReference, String assetType, List<String> columnNames, List<TableConnectorRow> rows )
	{
		super(connectorReference, assetType);
		this.columnNames = columnNames != null ? columnNames : new ArrayList<String>();
		this.rows = rows != null ? rows : new ArrayList<TableConnectorRow>();
	}

	/**
	 * @return all column names
	 */
	
	public Set<String> getColumns()
	{
		// Names come from the map's key set, so duplicates appear once and header order is not
		// kept.
		return getMapColumnNameToIndex().keySet();
	}

	public List<TableConnectorRow> getRows()
	{
		return rows;
	}

	public List<Integer> getColumnIndexByName( String columnName )
	{
		// Known names return the cached index list itself; unknown ones get a new empty list.
		List<Integer> colIndex = getMapColumnNameToIndex().get(columnName);
		return colIndex == null ? new ArrayList<Integer>() : colIndex;
	}

	// lazily builds the mapping of column names to their (possibly multiple) indices
	private Map<String, List<Integer>> getMapColumnNameToIndex()
	{

		if (this.mapColumnNameToIndex != null)
			return this.mapColumnNameToIndex;

		// Example: header [id, name, id] gives id -> [0, 2] and name -> [1].
		this.mapColumnNameToIndex = new HashMap<String, List<Integer>>();
		List<Integer> values = null;
		for (int col = 0; col < columnNames.size(); col++)
		{
			if (this.mapColumnNameToIndex.containsKey(columnNames.get(col)))
			{
				values = this.mapColumnNameToIndex.get(columnNames.get(col));
				values.add(col);
			}
			else
			{
				values = new ArrayList<Integer>();
				values.add(col);
				this.mapColumnNameToIndex.put(columnNames.get(col), values);
			}
		}

		return this.mapColumnNameToIndex;
	}

	public boolean nextRow()
	{
		// With two rows, calls return row 0 then row 1 (index 0 to 1 to 2); the third finds 2 not
		// below 2, sets index -1 and current row null, and every later call stops at this first
		// check.
		if (this.currentRowIndex == ROW_LAST_INDEX)
			return false;
		if (this.currentRowIndex < this.rows.size())
		{
			this.currentRow = rows.get(this.currentRowIndex++);
			return true;
		}
		else
		{
			this.currentRowIndex = ROW_LAST_INDEX;
			this.currentRow = null;
			return false;
		}
	}

	public void setFirstRow()
	{
		this.currentRowIndex = ROW_FIRST_INDEX;
		// Throws IndexOutOfBoundsException when there are no rows.
		this.currentRow = this.rows.get(this.currentRowIndex);
	}

	// get string with column index
	
	public String getString( Integer colIndex )
	{
		if (colIndex == null)
			return null;
		if (this.currentRow == null)
			return null;
		return this.currentRow.getString(colIndex);
	}

	@Override
	public boolean isEmpty()
	{
		return this.rows.isEmpty();
	}

	public TableConnectorRow getCurrentRow(){
		return this.currentRow;
	}
	
	// get string with column name
	
	public String getString( String colName )
	{
		if (colName == null)
			return null;
		if (this.currentRow == null)
			return null;
		// When a name occurs in several columns only its first index is used; getStrings returns
		// all of them in column order.
		if(getColumnIndexByName(colName).size() > 0)
			return this.currentRow.getString(getColumnIndexByName(colName).get(0));
		else
			return null;
	}

	public List<String> getStrings( String colName )
	{
		if (colName == null)
			return null;
		if (this.currentRow == null)
			return null;
		List<String> result = new ArrayList<String>();
		for (Integer e : getColumnIndexByName(colName))
			result.add(this.currentRow.getString(e));
		return result;
	}
	
	public Object getObject( Integer colIndex )
	{
    if (colIndex == null)
      return null;
    if (this.currentRow == null)
      return null;
    return this.currentRow.getObject(colIndex);
  }

  // get object with column name
  
  public Object getObject( String colName )
  {
    if (colName == null)
      return null;
    if (this.currentRow == null)
      return null;
    if(getColumnIndexByName(colName).size() > 0)
      return this.currentRow.getObject(getColumnIndexByName(colName).get(0));
    else
      return null;
  }

  public List<Object> getObjects( String colName )
  {
    if (colName == null)
      return null;
    if (this.currentRow == null)
      return null;
    List<Object> result = new ArrayList<Object>();
    for (Integer e : getColumnIndexByName(colName))
      result.add(this.currentRow.getObject(e));
    return result;
  }

	@Override
	public String toString()
	{
		return "TableConnectorResult [connectorReference=" + getConnectorReference() + ", assetType=" + getIntent() + "]";
	}

}
