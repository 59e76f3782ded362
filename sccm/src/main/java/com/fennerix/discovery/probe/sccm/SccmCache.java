/*
 * Caches SQL query results per query identifier as CompressedResults built with a shared XmlUtil.
 * getTable runs a missing query through SQLService and stores the result; after removeSQLService
 * only cached tables can be served, and a miss throws. Tables read with getTableFromCacheAndDrop
 * are removed and remembered, so later cached reads of them throw. Joins of two tables are kept in
 * memory, and the ignore flags read as true while unset.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.discovery.CompressedResults;
import com.fennerix.discovery.probe.sccm.querysets.Query;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.util.xml.XmlUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SccmCache {
	
	private static transient XmlUtil xmlUtil = new XmlUtil(SccmCache.class.getClassLoader());
	private static transient Logger log = LoggerFactory.getLogger(SccmCache.class);
	
	/**
	 * Transient fields are left out of serialized state. sql may be null after removeSQLService,
	 * and droppedTables and joinedCache are rebuilt lazily when found null.
	 */
	private transient SQLService sql;
	/**
	 * Keyed by Query identifier; getTableFromCache and getTableFromCacheAndDrop use their
	 * tablename argument as this same key.
	 */
	private Map<String, CompressedResults<ResultTable>> queryMap;
	/**
	 * Maps failed SQL text to the exception text; a query that fails twice keeps only the last
	 * message.
	 */
	private Map<String, String> failedQueries;
	private transient Map<String, ResultTableJoined> joinedCache = new HashMap<>();
	private Boolean ignoreClients;
	private Boolean ignoreServers;
	private Boolean ignoreInstalledApplications;
	private Boolean ignoreUsers;
	private Boolean ignoreDisks;
	private Boolean ignoreComputersWithoutOS;
	private Boolean ignoreComputersWithoutClient;
	private Boolean ignoreDecommissionedComputers;
	
	private transient Set<String> droppedTables = new HashSet<>();

	public SccmCache(SQLService sql) {
		this.sql = sql;
		this.queryMap = new HashMap<>();
		this.failedQueries = new HashMap<>();
	}
	
	public int failedQueriesCount() {
		return failedQueries.size();
	}
	
	public void removeSQLService() {
		sql = null;
	}

	/**
	 * Serves the cached table, or runs the query with a 2,500,000 row limit and caches the result.
	 * On SQLException the failure is recorded and null is returned with nothing cached, so a later
	 * call runs the query again. With no SQLService, a miss throws instead.
	 */
	public ResultTable getTable(Query query) throws MissingTableException {
		String sqlQuery = query.getQueryLine();
		Integer rowLimit = 2500000;
		CompressedResults<ResultTable> cachedResults = queryMap.get(query.getIdentifier());
		ResultTable resultTable = cachedResults != null ? cachedResults.getResults(xmlUtil) : null;

		if (resultTable == null) {
			if (sql == null) {
				throw new RuntimeException("Cache miss for query: " + sqlQuery);
			}
			try {
				resultTable = sql.executeQuery(query.getTableName(), sqlQuery, rowLimit);
				queryMap.put(query.getIdentifier(), new CompressedResults<>(xmlUtil, resultTable));
			} catch (SQLException e) {
				failedQueries.put(sqlQuery, e.toString());
				log.warn("Failed SQL query: " + sqlQuery, e);
			}
		}
		
		return resultTable;
	}
	
	/**
	 * Only a table that was found is removed and marked dropped. getTable with the same identifier
	 * runs the query again, since it does not check droppedTables.
	 */
	public ResultTable getTableFromCacheAndDrop(String tablename, String query) throws MissingTableException {
		ResultTable result = getTableFromCache(tablename, query);
		if (result != null) {
			if (droppedTables == null) {
				droppedTables = new HashSet<>();
			}
			queryMap.remove(tablename);
			droppedTables.add(tablename);
		}
		return result;
	}
	
	/**
	 * Abort is checked first, so an aborted scan gets null even for a dropped or missing table;
	 * otherwise a dropped name or a miss throws RuntimeException.
	 */
	public ResultTable getTableFromCache(String tablename, String query) throws MissingTableException {
		if (isAborted()) {
			return null;
		}
		
		if (droppedTables != null && droppedTables.contains(tablename)) {
			throw new RuntimeException("Table has been dropped: " + query);
		}
		CompressedResults<ResultTable> cachedResults = queryMap.get(tablename);
		ResultTable resultTable = cachedResults == null ? null : cachedResults.getResults(xmlUtil);		
		if (resultTable == null) {
			throw new RuntimeException("Cache miss for query: " + query);
		}
		
		return resultTable;		
	}
	
	public boolean isAborted() {
		if (sql != null) {
			return sql.isAborted();
		}
		return false;
	}

	/**
	 * Joins are cached under the two identifiers and keys concatenated, so repeated calls reuse
	 * one ResultTableJoined. getTable is called here without a throws clause, which compiles only
	 * because MissingTableException is unchecked.
	 */
	public ResultTable getJoinedTable(Query query, String tableKey, Query otherQuery, String otherTableKey) {
		if (joinedCache == null) {
			joinedCache = new HashMap<>();
		}
		
		String key = query.getIdentifier() + tableKey + otherQuery.getIdentifier() + otherTableKey;
		ResultTableJoined result = joinedCache.get(key);
		if (result == null) {
			result = new ResultTableJoined(getTable(query), tableKey, this.getTable(otherQuery), otherTableKey);
			joinedCache.put(key, result);
		}
		
		return result;
	}
	
	/**
	 * Each getter treats an unset flag as true; passing null to a setter brings that default back.
	 */
	public boolean getIgnoreClients() {
		return ignoreClients != null ? ignoreClients : true;
	}
	
	public boolean getIgnoreServers() {
		return ignoreServers != null ? ignoreServers : true;
	}
	
	public boolean getIgnoreInstalledApplications() {
		return ignoreInstalledApplications != null ? ignoreInstalledApplications : true;
	}
	
	public boolean getIgnoreUsers() {
		return ignoreUsers != null ? ignoreUsers : true;
	}
	
	public boolean getIgnoreDisks() {
		return ignoreDisks != null ? ignoreDisks : true;
	}
	
	public boolean getIgnoreComputersWithoutOS() {
		return ignoreComputersWithoutOS != null ? ignoreComputersWithoutOS : true;
	}
	
	public boolean getIgnoreComputersWithoutClient() {
		return ignoreComputersWithoutClient != null ? ignoreComputersWithoutClient : true;
	}
	
	public boolean getIgnoreDecommissionedComputers() {
		return ignoreDecommissionedComputers != null ? ignoreDecommissionedComputers : true;
	}

	public void setIgnoreClients(Boolean ignoreClients) {
		this.ignoreClients = ignoreClients;
	}

	public void setIgnoreServers(Boolean ignoreServers) {
		this.ignoreServers = ignoreServers;
	}

	public void setIgnoreInstalledApplications(Boolean ignoreInstalledApplications) {
		this.ignoreInstalledApplications = ignoreInstalledApplications;
	}

	public void setIgnoreUsers(Boolean ignoreUsers) {
		this.ignoreUsers = ignoreUsers;
	}

	public void setIgnoreDisks(Boolean ignoreDisks) {
		this.ignoreDisks = ignoreDisks;
	}

	public void setIgnoreComputersWithoutOS(Boolean ignoreComputersWithoutOS) {
		this.ignoreComputersWithoutOS = ignoreComputersWithoutOS;
	}

	public void setIgnoreComputersWithoutClient(Boolean ignoreComputersWithoutClient) {
		this.ignoreComputersWithoutClient = ignoreComputersWithoutClient;
	}

	public void setIgnoreDecommissionedComputers(Boolean ignoreDecommissionedComputers) {
		this.ignoreDecommissionedComputers = ignoreDecommissionedComputers;
	}
}
