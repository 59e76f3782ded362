/*
 * Wraps an OracleConnection and memoises query results, query failures and host lookups, keyed by
 * the exact SQL or host string. With a null connection it can only answer from what the maps
 * already hold. A cached CachableResult is handed out as the same object each time, cursor
 * position included, so a second caller of a query continues from where the first left off.
 */
package com.fennerix.discovery.probe.oracle.cache;

import com.fennerix.discovery.probe.oracle.db.IOracleSource;
import com.fennerix.discovery.probe.oracle.db.OracleConnection;
import com.fennerix.logging.LoggerFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class OracleCache implements IOracleSource
{
	private transient OracleConnection connection;
	private Map<String, CachableResult> queryMap = new HashMap<>();
	private Map<String, SQLException> exceptionMap = new HashMap<>();
	private Map<String, String> lookupMap = new HashMap<>();

	public OracleCache(OracleConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public String lookUp(String host)
	{
		// containsKey rather than a null check on get, so a null lookup result is cached and
		// reused too.
		if (lookupMap.containsKey(host))
		{
			return lookupMap.get(host);
		}

		if(connection != null)
		{
			String results = connection.lookUp(host);
			lookupMap.put(host, results);
			return results;
		}
		else
		{
			LoggerFactory.getLogger(getClass()).error("No live connection and lookup cache does not contain results for host '" + host + "'");
		}

		return null;
	}

	@Override
	public CachableResult query(String sql) throws SQLException
	{
		if (queryMap.containsKey(sql))
		{
			return queryMap.get(sql);
		}
		else if (exceptionMap.containsKey(sql))
		{
			// Every repeat of a failed query throws the same stored exception object.
			throw exceptionMap.get(sql);
		}

		if (connection != null)
		{
			try
			{
				CachableResult results = connection.query(sql);
				queryMap.put(sql, results);
				return results;
			}
			catch(SQLException e)
			{
				// The first caller gets the original exception. Later callers get this copy, whose
				// message embeds the stack trace and which keeps the SQL state but not the vendor
				// code or the cause.
				String stack = ExceptionUtils.getStackTrace(e);
				SQLException ne = new SQLException(e.getMessage() + ": " + stack, e.getSQLState());
				exceptionMap.put(sql, ne);

				throw e;
			}
		}
		else
		{
			throw new SQLException("No live connection and cache does not contain results for query '" + sql + "'");
		}
	}

	@Override
	public CachableResult queryIgnoreException(String sql)
	{
		try
		{
			// Returns null for any SQLException, including a replayed cached failure or a missing
			// connection.
			return query(sql);
		}
		catch (SQLException e)
		{
			return null;
		}
	}
}
