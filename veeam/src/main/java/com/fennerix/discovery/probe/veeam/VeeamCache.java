/*
 * Serves Veeam database tables to the probe, fetching each one through the SQL service on first
 * request and keeping it by spec name; joins of two fetched tables are built once and kept in a
 * second map. Once removeSQLService has run, only stored tables and joins can be returned, any
 * other request throws, and isAborted reports false.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fetched tables keyed by spec name. Transient fields are not kept on serialization, so
 * joinedCache is re-created when null.
 */
public class VeeamCache implements VeeamSource {

	private static transient Logger log = LoggerFactory.getLogger(VeeamCache.class);

	private transient SQLService sql;
	private Map<String, ResultTable> tables;
	/**
	 * Failure text per query string, so a query that fails twice counts once in
	 * failedQueriesCount.
	 */
	private Map<String, String> failedQueries;
	private transient Map<String, ResultTable> joinedCache = new HashMap<>();

	public VeeamCache(SQLService sql) {
		this.sql = sql;
		this.tables = new HashMap<>();
		this.failedQueries = new HashMap<>();
	}

	public int failedQueriesCount() {
		return failedQueries.size();
	}

	/**
	 * Without the service, only stored results can be served, and a miss throws.
	 */
	public void removeSQLService() {
		sql = null;
	}

	/**
	 * A fetched table is stored even when the service gave null, so it is fetched once. A failed
	 * query is recorded under its SQL text, logged and returned as null without storing.
	 */
	@Override
	public ResultTable getTable(TableSpec spec) {
		String key = spec.name();
		// containsKey rather than a null check, so a stored null answer is returned without
		// querying again, even after the service is removed.
		if (tables.containsKey(key)) {
			return tables.get(key);
		}
		String query = spec.getSqlQuery() != null ? spec.getSqlQuery() : "SELECT * FROM " + spec.getTableName();
		if (sql == null) {
			throw new RuntimeException("Cache miss for query: " + query);
		}
		ResultTable resultTable = null;
		try {
			resultTable = sql.executeQuery(key, query, null);
			tables.put(key, resultTable);
		} catch (SQLException e) {
			// Nothing is stored for the spec here, so the next request for it queries again.
			failedQueries.put(query, e.toString());
			log.warn("Failed SQL query: " + query, e);
		}
		return resultTable;
	}

	/**
	 * A joined table is cached by both spec names and both key columns, so a repeated join reuses
	 * one instance.
	 */
	@Override
	public ResultTable getJoinedTable(TableSpec left, String leftColumn, TableSpec right, String rightColumn) {
		if (joinedCache == null) {
			joinedCache = new HashMap<>();
		}
		// Names and columns are concatenated as they are, e.g. specs A and B joined on id and a_id
		// give the key "AidBa_id".
		String key = left.name() + leftColumn + right.name() + rightColumn;
		ResultTable result = joinedCache.get(key);
		if (result == null) {
			result = new ResultTableJoined(getTable(left), leftColumn, getTable(right), rightColumn);
			joinedCache.put(key, result);
		}
		return result;
	}

	@Override
	public boolean isAborted() {
		if (sql != null) {
			return sql.isAborted();
		}
		return false;
	}
}
