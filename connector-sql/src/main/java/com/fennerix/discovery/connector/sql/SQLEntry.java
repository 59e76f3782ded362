package com.fennerix.discovery.connector.sql;

import com.fennerix.discovery.connector.comm.ConnectorEntry;

/**
 * This class contains a query for fetching data from SQL tables as well as which database
 * it should fetch data from.
 */
public class SQLEntry extends ConnectorEntry
{
	private final String query;
	private final String database;

	/**
	 * The arguments come as intent, database, query; swapping the last two would run the database
	 * name as SQL.
	 */
	public SQLEntry(String intent, String database, String query)
	{
		super(intent);
		this.query = query;
		this.database = database;
	}
	
	public String getQuery()
	{
		return query;
	}
	
	public String getDatabase()
	{
		return database;
	}
	
	@Override
	public String toString() {
		return "SQLEntry [query=" + query + ", database=" + database + ", getAssetType()=" + getIntent() + "]";
	}
}
