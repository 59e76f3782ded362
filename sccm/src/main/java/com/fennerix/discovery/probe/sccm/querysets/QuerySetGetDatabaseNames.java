/*
 * Collects the names of SQL Server databases that are online and contain a dbo.Sites user table,
 * by reading the cached result of one query and adding each non-null name to a set. getQueries
 * supplies that query so it can be run and cached, and process then reads the cached table and
 * fills the set that getDatabaseNames returns.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuerySetGetDatabaseNames extends QuerySet
{
	private static volatile Logger log = LoggerFactory.getLogger(QuerySetGetDatabaseNames.class);	

	public Set<String> getDatabaseNames() {
		return databaseNames;
	}

	private Set<String> databaseNames;
	
	private final String SCCMGetSCCMDatabaseNames = "GetSCCMDatabaseNames";
	private final String tableName = "sys.databases";
	
	/**
	 * The CASE yields NULL for any database that is not ONLINE, so OBJECT_ID is only checked on
	 * online databases, and only those with a [dbo].[Sites] user table pass the filter.
	 */
	private final String query = "SELECT name FROM sys.databases WHERE CASE WHEN state_desc = 'ONLINE' THEN OBJECT_ID(QUOTENAME(name) + '.[dbo].[Sites]', 'U') END IS NOT NULL";
	
	public QuerySetGetDatabaseNames() {
		databaseNames = new HashSet<String>();
	}
	
	@Override
	public void process(CachingModelInstanceImpl aCimInstanceWrapper, SccmCache aCache, ProbeLogger aLogger) 
	{
		try{
			ResultTable resultTable = aCache.getTableFromCache(SCCMGetSCCMDatabaseNames, query);
	
			if(resultTable!=null)
			{
				for(ResultTableRow row : resultTable.getRows())
				{
					String name = (String)row.getObject("name");
					if (name!=null)
					{
						// The set drops duplicate names and keeps growing if process runs more
						// than once.
						databaseNames.add(name);
					}
				}
			}
		}
		catch(Exception e) 
		{
			// Any failure is only logged, so the set keeps whatever names were added before the
			// error.
			log.warn("Could not retrieve database names: ", e);
		}
 	}
	
	@Override
	public List<Query> getQueries()
	{
		List<Query> queries = new ArrayList<Query>();
		
		queries.add(new Query(SCCMGetSCCMDatabaseNames, tableName, query));

		return queries;
	}
}
