/*
 * A contract for running a set of queries through a QueryService with a given Helper.
 */
package com.fennerix.discovery.probe.mssql;

public interface IQueryFactory {

	void performQueries(QueryService service, Helper helper);

}
