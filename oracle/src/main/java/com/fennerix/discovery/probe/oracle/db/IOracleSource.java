/*
 * Query and hostname-lookup operations that OracleConnection implements: run SQL into a
 * CachableResult, optionally turning failures into null, and resolve a hostname.
 */
package com.fennerix.discovery.probe.oracle.db;

import com.fennerix.discovery.probe.oracle.cache.CachableResult;

import java.sql.SQLException;

public interface IOracleSource {
	public CachableResult query(String sql) throws SQLException;
	public CachableResult queryIgnoreException(String sql);
	public String lookUp(String hostname);
}
