package com.fennerix.discovery.probe.veeam;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResultTableJoined extends ResultTableAbstract
{

	protected static volatile Logger log = LoggerFactory.getLogger(ResultTableJoined.class);

	/**
	 * One output row per matching right row. Left rows with a null join value are kept without
	 * right data. Left rows with no match are dropped.
	 */
	public ResultTableJoined(ResultTable leftTable, String leftColumnName, ResultTable rightTable, String rightColumnName)
	{
		List<Integer> leftColumnMapping=new ArrayList<Integer>();
		List<Integer> rightColumnMapping=new ArrayList<Integer>();

		// Copy the left columns
		for(String columnName:leftTable.getColumnNames())
		{
			columnNames.add(columnName.toLowerCase());
			leftColumnMapping.add(Integer.valueOf(columnNames.size()-1));
		}
		// Copy the right columns, or use existing left column
		Set<String> overlappingColumnNames = new HashSet<String>();
		for(String columnName:rightTable.getColumnNames())
		{
			// A right column with the same name shares the left slot. Right data is inserted after
			// left data, so for a shared "id" the right value ends up in the row.
			int i=columnNames.indexOf(columnName);
			if(i<0)
			{
				columnNames.add(columnName.toLowerCase());
				i=columnNames.size()-1;
			}
			else
				overlappingColumnNames.add(columnName);			
			rightColumnMapping.add(Integer.valueOf(i));
		}
		overlappingColumnNames.remove("id"); // remove id column which is overlapping but which we really don't care about i.e. no need to display a message
		if(!overlappingColumnNames.isEmpty())
			log.debug(new StringBuilder("Overlapping column names: ").append(overlappingColumnNames).append(" of join between ").append(leftTable).append(" and ").append(rightTable).toString());

		// An unknown left column name gives -1, and getObjectRaw then throws
		// IllegalArgumentException.
		int leftColumnIndex = leftTable.getColumnIndex(leftColumnName);
		for(ResultTableRow leftRow:leftTable.getRows())
		{
			// The raw value keeps compressed entries compressed in the copied row.
			Object value = leftRow.getObjectRaw(leftColumnIndex);
			if(value==null)
			{
				// keep the left row without right data when the join value is null
				Object[] d = new Object[columnNames.size()];
				insertData(d, leftColumnMapping, leftRow);
				rows.add(new ResultTableRow(this, d));
			}
			else
			{
				// rightColumnName must exist in rightTable, because getRowsWhere returns null for
				// an unknown column.
				for(ResultTableRow rightRow:rightTable.getRowsWhere(rightColumnName, value))
				{
					Object[] d = new Object[columnNames.size()];
					insertData(d, leftColumnMapping, leftRow);
					insertData(d, rightColumnMapping, rightRow);
					rows.add(new ResultTableRow(this, d));
				}
			}
		}
		// Free up unused space in rows array list
		if(rows instanceof ArrayList) 
		{
			((ArrayList <ResultTableRow>) rows).trimToSize();
		}
	}

	/**
	 * index maps source column position to target position. The source row needs at least
	 * index.size() columns.
	 */
	private void insertData(Object[] data, List<Integer> index, ResultTableRow row)
	{
		for(int sourceIndex=0;sourceIndex<index.size();sourceIndex++)
		{
			data[index.get(sourceIndex).intValue()]=row.getObjectRaw(sourceIndex);
		}
	}

}
