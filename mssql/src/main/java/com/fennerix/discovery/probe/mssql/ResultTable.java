/*
 * Reads a JDBC result set once, copying each row into a ResultTableRow, and then serves values by
 * zero-based row and column index or by case-insensitive column name. The constructor drains the
 * result set up to an optional row limit and logs progress while population runs long. After that
 * the kept metadata still supplies column names. Name lookups go through a lowercase name-to-index
 * map built lazily on first use. The typed getters all route through getObject, so an unknown row
 * or column yields null, and toString renders the copied rows as a tab-separated text grid.
 */
package com.fennerix.discovery.probe.mssql;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultTable {
    private ResultSetMetaData metaData;
    private List<ResultTableRow> rows;
    /**
     * Built on the first name lookup by initColNameToIndexMap; maps lowercased column names to
     * zero-based indexes.
     */
    private transient Map<String, Integer> columnNameToIndexMap;
    /**
     * firstLog and lastLog throttle the slow-population warnings: the query text is logged once,
     * and progress at most every LOG_INTERVAL.
     */
    private transient boolean firstLog = true;
    private transient long lastLog = 0;

    private static final transient long LOG_INTERVAL = 15000;  // 15 seconds
    private static final transient long MAX_TIME = 30000;     // 30 seconds
    private static final transient Logger log = LoggerFactory.getLogger(ResultTable.class);

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     *
     * @param rs  Populate this results table from this resultsset
     * @throws java.sql.SQLException
     */
    public ResultTable(ResultSet rs, String queryString, Integer maxRows) throws SQLException {
        // Start time for the elapsed-time check below; warnings begin only once population has run
        // longer than MAX_TIME.
        long start = System.currentTimeMillis();

        metaData = rs.getMetaData();
        int colCnt;

        // A null or non-positive maxRows means no limit; otherwise the list is presized to the
        // limit.
        if (maxRows != null && maxRows > 0) {
            rows = new ArrayList<>(maxRows.intValue());
        }
        else {
            rows = new ArrayList<>();
        }

        for (int rowCnt = 0; rs.next(); ) {
            colCnt = metaData.getColumnCount();
            // Copies every column value of the current row now, because the next call to next()
            // moves the cursor on.
            ResultTableRow row = new ResultTableRow(rs, colCnt);
            rows.add(row);



            long now = System.currentTimeMillis();
            // Both conditions must hold: more than 30 seconds in total and more than 15 seconds
            // since the last warning. Because lastLog starts at 0, the first slow row always logs,
            // e.g. at 31000 ms elapsed, and the next log comes no earlier than 46001 ms.
            if (now-start > MAX_TIME && now-lastLog > LOG_INTERVAL) {
                lastLog = now;
                if (firstLog) {
                    firstLog = false;
                    // The full query text appears only in the first warning; later warnings carry
                    // just its hash to tie them back to it.
                    log.warn("Population warning: " + queryString+" (hash: " + queryString.hashCode() + ")");
                }

                // rowCnt here counts the rows stored before the current one.
                log.warn("Population has taken " + (now-start) + " ms (rows: "+rowCnt+") (max: "+maxRows+") (hash: " + queryString.hashCode() + ")");
            }

            rowCnt++;
            // Example: with maxRows 100 the constructor returns right after storing the 100th row,
            // without calling next() again, so any remaining rows stay unread.
            if (maxRows != null && maxRows > 0 && rowCnt >= maxRows)
                return;
        }
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * @param colName Name of column to look for
     * @return Integer of column index
     */
    private int getColumnIndex(String colName) {
        // Lookup is case-insensitive, so "Session_ID" and "session_id" hit the same lowercased
        // key. The method returns -1 for a null or unknown name, and ResultTableRow.getObject
        // turns that -1 into null.
        initColNameToIndexMap();
        if(colName != null) {
            Integer i = columnNameToIndexMap.get(colName.toLowerCase());
            if(i == null) {
                return -1;
            }
            else {
                return i.intValue();
            }
        }
        else {
            return -1;
        }
    }

    /**
     * @return String Column name of colIndex (zero based)
     */
    public String getColumnName(int colIndex)  {
        if(metaData == null) {
            return null;
        }
        String retval = null;
        try {
            // JDBC column numbers start at 1, so zero-based index 0 reads column 1; a metadata
            // failure is reported as null.
            retval = metaData.getColumnName(colIndex+1);
        } catch (SQLException e) {
            retval = null;
        }
        return retval;
    }

    public List<String> getColumnNames() {
        // Names come from the map's key set, so they are lowercased, in hash order rather than
        // column order, and columns that share a name appear once.
        initColNameToIndexMap();
        if(columnNameToIndexMap != null) {
            return new ArrayList<String>(columnNameToIndexMap.keySet());
        }
        else {
            return new ArrayList<String>();
        }
    }


    /**
     * @return ResultSetMetaData of original query
     */
    public ResultSetMetaData getMetaData() {
        return metaData;
    }

    public Object getObject(int row, int col)
    {
        ResultTableRow r = getRow(row);
        if (r != null)
        {
            return r.getObject(col);
        }
        return null;
    }

    public Object getObject(int row, String colName)
    {
        ResultTableRow r = getRow(row);
        if (r != null)
        {
            int col = getColumnIndex(colName);
            return r.getObject(col);
        }
        return null;
    }

    public Boolean getObjectAsBoolean(int row, String colName)
    {
        Object o = getObject(row, colName);
        // The string "1" and any casing of "true" give true; every other string, such as "0" or
        // "yes", gives false through Boolean.parseBoolean. Values that are neither strings nor
        // booleans give null.
        if(o instanceof Boolean) {
            return (Boolean)o;
        }
        else if(o instanceof String) {
            Boolean retval = null;
            try {
                retval = "1".equals(o) || Boolean.parseBoolean((String) o);
            }
            catch (Exception err) {
                if(((String) o).equals("1")) {
                    retval = true;
                }
                else if(((String) o).equals("0")) {
                    retval = false;
                }
            }
            return retval;
        }
        return null;
    }
    public Long getObjectAsLong(int row, String colName)
    {
        Object o = getObject(row, colName);
        // Numbers of any width are narrowed with longValue. Strings are parsed as decimal
        // integers, giving null for text like "12.5", and Timestamps become epoch milliseconds.
        if(o instanceof Number)
            return ((Number)o).longValue();

        if(o instanceof String)
        {
            try
            {
                return Long.parseLong((String)o);
            }
            catch(Exception e)
            {
                return null;
            }
        }
        // Handle timestamp
        if(o instanceof Timestamp)
            return ((Timestamp)o).getTime();

        return null;
    }

    public String getObjectAsString(int row, int col) {
        Object data = getObject(row, col);
        if (data != null) {
            // Values are rendered with toString and trimmed, so a padded char value such as "abc
            // " comes back as "abc".
            return data.toString().trim();
        } else {
            return null;
        }
    }

    public String getObjectAsString(int row, String colName) {
        Object data = getObject(row, colName);
        if (data != null) {
            return data.toString().trim();
        } else {
            return null;
        }
    }

    public Long getObjectAsTimeStamp(int row, String colName) {
        Object obj = getObject(row, colName);
        if(obj instanceof Timestamp)
            return ((Timestamp)obj).getTime();
        else
            return null;
    }

    /**
     * @param r Row to return (zero based)
     * @return Row at the given index, or null if beyond the last row
     */
    public ResultTableRow getRow(int r) {
        // Rows past the end give null, which getObject and the typed getters pass on as null.
        if (r >= rows.size()) {
            return null;
        }
        return rows.get(r);
    }

    /**
     * @return Returns number of rows in this result set
     */
    public int getRowCount() {
        return (rows != null ? rows.size() : 0);
    }


    /**
     * @return List of rows in this result set
     */
    public List<ResultTableRow> getRows() {
        // Returns the table's own list, so changes made through it alter what the other getters
        // see.
        return rows;
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    /**
     * Create hash map from column name to index, from MetaData
     */
    private void initColNameToIndexMap()
    {
        // The map is built only once: if metadata access throws partway, it keeps the columns read
        // so far and is not rebuilt. Duplicate names resolve to the last column, e.g. two "id"
        // columns at indexes 0 and 3 map to 3.
        if (columnNameToIndexMap == null)
        {
            columnNameToIndexMap = new HashMap<String, Integer>();
            try
            {
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                    columnNameToIndexMap.put(metaData.getColumnName(i).toLowerCase(), i - 1);
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
    }

    @Override
    public String toString() {
        // Both cell text and column widths are capped at 50 characters.
        int largestWidth = 50;
        String retval = "";
        List<Integer> widths = new ArrayList<Integer>(getColumnNames().size());
        // The first pass sets each width to the longer of the header and the widest cell, both
        // capped, e.g. header "name" (4) and a 12-character value give width 12.
        for( int i = 0; i < getColumnNames().size(); i++ ) {
            widths.add(i, Math.min(largestWidth, getColumnName(i).length()));
        }
        Iterator<ResultTableRow> iter = rows.iterator();
        while(iter.hasNext()) {
            ResultTableRow row = iter.next();
            for( int i = 0; i < getColumnNames().size(); i++ ) {
                Object data =  row.getObject(i);
                if (data != null) {
                    int astLength = Math.min(largestWidth, data.toString().length());
                    Integer o = widths.get(i);
                    if (o == null || astLength > o.intValue()) {
                        widths.set(i, astLength);
                    }
                }
            }
        }

        // Print headers
        for( int i = 0; i < getColumnNames().size(); i++ ) {
            int w = widths.get(i);
            // "%-Ns" left-aligns and pads to N characters, and a tab follows each cell.
            retval+=String.format("%-"+w+"s\t", getColumnName(i));
        }
        retval+="\n";

        // Print data
        iter = rows.iterator();
        while(iter.hasNext()) {
            ResultTableRow row = iter.next();
            for( int i = 0; i < getColumnNames().size(); i++ ) {
                int w = widths.get(i);
                Object data = row.getObject(i);
                String s = (data != null ? data.toString() : "null");
                // Longer cell text is cut to 47 characters plus "...", which exactly fills the
                // 50-character cap.
                if (s.length() > largestWidth) {
                    s = s.substring(0, largestWidth-3)+"...";
                }
                retval+=String.format("%-"+w+"s\t", s);
            }
            retval+="\n";
        }
        return retval;
    }
	
}
