/*
 * Holds SQL text and an optional row limit, and fills %name% placeholders by plain text
 * replacement, each time returning a new query so the template can be reused.
 */
package com.fennerix.discovery.probe.mssql;

public class SqlQuery{
	private Integer maxRows;
	private String queryString;
	
	public SqlQuery(String query, Integer maxRows) {
		this.queryString = query;
		this.maxRows = maxRows;
	}
	
	public SqlQuery(String query) {
		this(query, null);
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public Integer getMaxRows() {
		return maxRows;
	}
	
	/**
	 * var may be passed with or without the percent signs, and every occurrence is replaced. If
	 * the query, var or value is null, this is returned unchanged.
	 */
	public SqlQuery prepare(String var, Object value) {
		if (queryString != null && var != null && value != null) {
			if(!var.startsWith("%")) {
				var = "%" + var;
			}
			if(!var.endsWith("%")) {
				var = var + "%";
			}
			return new SqlQuery(queryString.replace(var, value.toString()), maxRows);
		}
		
		return this;
	}
	
	public String toString() {
		return queryString 
				+ (maxRows != null ? (" (Max Rows: " + maxRows + ")") : "");
	}
}
