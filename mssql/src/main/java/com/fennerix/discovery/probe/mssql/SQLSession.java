/*
 * Builds one record per SQL Server session by merging three sources: sys.dm_exec_sessions,
 * sys.dm_exec_connections, and sp_who2, or sp_who if sp_who2 fails. Each result becomes a map from
 * session id to lowercased column names and converted values. joinColumns then merges those maps
 * into SQLSession objects keyed by the same id string. Each session keeps its columns in a sorted
 * map, and its getters look names up case-insensitively.
 */
package com.fennerix.discovery.probe.mssql;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SQLSession {
	private String sessionId;
	private Map<String, Object> colMap = new TreeMap<String, Object>();
	
	// ---------
	// Static
	// ---------
	public static Map<String, SQLSession> createSessions(Helper helper, QueryService query) {
		Map<String, SQLSession> sessions = new HashMap<String, SQLSession>();
		// A failure in either of the first two queries lands in the outer catch before any
		// merging, so the caller gets an empty map.
		try {
			ResultTable tableData = null;

			// sys.dm_exec_sessions
			tableData = helper.makeQuery(query, SQLQueries.EXEC_SESSIONS);
			Map<String, Map<String, Object>> cols = getColumns(tableData, "session_id");
			tableData = null;
			
			// sys.dm_exec_connections
			tableData = helper.makeQuery(query, "SELECT * FROM sys.dm_exec_connections"); 
			Map<String, Map<String, Object>> cols2 = getColumns(tableData, "session_id");
			tableData = null;
			
			// sys.sp_who(2) 
			Map<String, Map<String, Object>> cols3 = new HashMap<String, Map<String, Object>>();
			try {
				// If both procedures fail, tableData stays null and getColumns returns an empty
				// map, so sessions come only from the two views.
				tableData = helper.makeQuery(query, "sp_who2"); // falls back to sp_who if sp_who2 fails
			} catch(Exception err) {
				try {
					tableData = helper.makeQuery(query, "sp_who");
				} catch(Exception err2) {
					tableData = null;
				}
			}
			cols3 = getColumns(tableData, "SPID");
			tableData = null;
			
			// Join data
			for(Map.Entry<String, Map<String, Object>> ent : cols.entrySet()) {
				String sessionId = ent.getKey();
				Map<String, Object> sessionCols = ent.getValue();
				joinColumns(sessions, sessionId, sessionCols);
			}

			for(Map.Entry<String, Map<String, Object>> ent : cols2.entrySet()) {
				String sessionId = ent.getKey();
				Map<String, Object> sessionCols = ent.getValue();
				joinColumns(sessions, sessionId, sessionCols);
			}
			
			for(Map.Entry<String, Map<String, Object>> ent : cols3.entrySet()) {
				String sessionId = ent.getKey();
				Map<String, Object> sessionCols = ent.getValue();
				joinColumns(sessions, sessionId, sessionCols);
			}
		}
		catch(Exception ex) {
			// ignore
		}
		
		return sessions;
	}
	private static Map<String, Map<String, Object>> getColumns(ResultTable data, String sessionColName) {
		Map<String, Map<String, Object>> retval = new HashMap<String, Map<String, Object>>();
		
		if(data == null || sessionColName == null) {
			return retval;
		}

		try {
			if(data != null) {
				for(int rowIndex = 0; rowIndex < data.getRowCount(); rowIndex++) {
					// The id is trimmed text, so a padded SPID such as "52  " keys the same
					// session as session_id 52.
					String sessionId = data.getObjectAsString(rowIndex, sessionColName);
					if(sessionId != null) {
						Map<String, Object> sessionCols = new HashMap<String, Object>();
						ResultTableRow row = data.getRow(rowIndex);
						for(int colIndex = 0; colIndex < data.getMetaData().getColumnCount(); colIndex++) {
							// Values are converted on the way in: timestamps become epoch millis
							// and non-Double numbers become longs. Null and Clob values are left
							// out entirely.
							Object colValue = row.getObjectAsPrefferedType(colIndex);
							if(colValue != null) {
								sessionCols.put(data.getColumnName(colIndex).toLowerCase(), colValue);
							}
						}
						// If the same id appears on several rows, the last row replaces the
						// earlier ones.
						retval.put(sessionId, sessionCols);
					}
				}
			}
		}
		catch(Exception ex) {
			// ignore
		}
		
		return retval;
	}
	private static Map<String, SQLSession> joinColumns(Map<String, SQLSession> data, String sessionId, Map<String, Object> sessionCols) {
		// A session is created the first time its id is seen, so an id that appears only in a
		// later source still gets a record.
		SQLSession session = data.get(sessionId);
		if(session == null) {
			session = new SQLSession(sessionId);
			data.put(sessionId, session);
		}
		session.addColumns(sessionCols);
		
		return data;
	}
	
	// ---------
	// Instance
	// ---------
	public SQLSession(String sessionId) {
		this.sessionId = sessionId;
	}
	
	private void addColumns(Map<String, Object> col) {
		this.colMap.putAll(col);
	}
	public Long getObjectAsLong(String name) {
		if(name == null) {
			return null;
		}
		
		// Keys were stored lowercased, so the lookup lowercases the name. Numbers and timestamps
		// were already converted when stored, so non-Double numbers arrive here as Long.
		Object o = colMap.get(name.toLowerCase());
		if(o instanceof Number)
			return ((Number)o).longValue();

		if(o instanceof String) {
			try {
				return Long.parseLong((String)o);
			}
			catch(Exception e) {
				return null;
			}
		}
		// Handle timestamp
		if(o instanceof Timestamp) {
			return ((Timestamp)o).getTime();
		}
		return null;
	}
	public String getObjectAsString(String name) {
		if(name == null) {
			return null;
		}
		Object data = colMap.get(name.toLowerCase());
        if (data != null) {
            return data.toString().trim();
        } else {
            return null;
        }
	}
	/**
	 * Returns the live sorted map, so changes made through it alter the session.
	 */
	public Map<String, Object> getObjectMap() {
		return colMap;
	}
	@Override
	public String toString() {
		String s = sessionId+"\n-----------\n";
		for(Map.Entry<String, Object> ent : colMap.entrySet()) {
			s += "  "+ent.getKey()+" = "+ent.getValue()+"\n";
		}
		return s;
	}

	/**
	 * The names are the lowercased keys, in sorted order.
	 */
	public Collection<String> getColumnNames()
	{
		return colMap.keySet();
	}
	
	public Object getObjectAsPrefferedType(String colName)
	{
		if(colName == null) {
			return null;
		}
		
		// Booleans come back unchanged, and strings and other unconverted types come back as
		// trimmed text.
		Object o = colMap.get(colName.toLowerCase());
		if (o instanceof Number)
		{
			if (o instanceof Double)
			{
				return ((Number) o).doubleValue();
			}
			else
			{
				return ((Number) o).longValue();
			}
		}
		else if(o instanceof Boolean){
			return (Boolean) o;
		}
		else if(o instanceof java.sql.Timestamp) {
			return ((Timestamp)o).getTime(); // timestamps as epoch millis
		}
	    else if (o instanceof byte[]) {
	    	return SQLUtil.byteArrayToString((byte[]) o);
	    }
		else {
			// regular object
			return (o == null ? o : o.toString().trim());
		}
		
		
	}
}
