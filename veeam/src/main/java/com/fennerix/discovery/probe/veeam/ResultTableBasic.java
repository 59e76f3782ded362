package com.fennerix.discovery.probe.veeam;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A result table represent a table which is the result from
 * an SQL query on a specific table.
 */
public class ResultTableBasic extends ResultTableAbstract
{
	protected static volatile Logger log = LoggerFactory.getLogger(ResultTableBasic.class);

	private final ResultSetMetaData metaData;

	private final String tableName;

	/**
	 * Populate column names
	 */
	private void populateColumnNames(ResultSetMetaData metaData)
	{
		if(metaData==null)
		{
			log.error("Failed to populate column names from null metadata");
			return;
		}

		try
		{
			// JDBC columns are numbered from 1. Names are lowercased so getColumnIndex can find
			// them. On failure, the names read so far are kept.
			for(int i = 0; i < metaData.getColumnCount(); i++)
			{
				String name = metaData.getColumnName(i+1).toLowerCase();
				columnNames.add(name);
			}
		}
		catch(Exception e)
		{
			log.error(new StringBuilder("Failed to populate column names from ").append(metaData).toString(), e);
		}
	}

	/**
	 * Reads until the result set is exhausted or maxRows rows are read. A null or non-positive
	 * maxRows means no limit; maxRows 5 keeps 5 rows.
	 */
	ResultTableBasic(String tableName, ResultSet resultSet, Integer maxRows) throws SQLException 
	{
		this.metaData = resultSet.getMetaData();
		this.tableName = tableName;

		// populate columnName->index
		populateColumnNames(metaData);

		// populate rows
		int rowIndex=0;
		while(resultSet.next()) 
		{
			// Column names must already be filled in, because each row looks them up to blank out
			// ignored columns.
			rows.add(new ResultTableRow(this, resultSet, metaData.getColumnCount()));
			rowIndex++;
			if(maxRows!=null && maxRows>0 && rowIndex>=maxRows)
				break;
		}
		// Free up unused space in rows array list
		if(rows instanceof ArrayList) 
		{
			((ArrayList<ResultTableRow>) rows).trimToSize();
		}
	}

	/**
	 * @return deserialized instance 
	 */
	private Object readResolve()
	{
		// fix deserialized columnNames
		if(columnNames==null)
		{
			columnNames = new ArrayList<String>();
			populateColumnNames(metaData);
		}
		if(rows!=null)
		{
			// loop over rows & set reference objects 
			for (ResultTableRow row:rows)
			{
				// Restores each row's transient table reference. setTable also clears ignored
				// columns again.
				row.setTable(this);
			}
			return this;
		}
		return this;
	}

	/** {@inheritDoc} **/
	@Override
	public String toString()
	{
		return new StringBuilder(String.valueOf(tableName)).append("(rows:").append(rows!=null?rows.size():null).append(", cols:").append(columnNames).append(")").toString();
	}

}
