/*
 * Defines what query factories send through: single-table and multi-table query calls, plus
 * setter/getter pairs that hold the MAC addresses, instance id and IP learnt about an instance so
 * they can be read later.
 */
package com.fennerix.discovery.probe.mssql;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Answers query texts with result tables and carries what was learnt about the instance: its
 * MAC addresses, instance id and IP address.
 */
public interface QueryService {

	boolean isConnectionClosedUnexpectedly();

	/**
	 * Every result table of the statement, in order.
	 */
	List<ResultTable> queryMultiple(String query) throws SQLException;

	ResultTable query(SqlQuery query) throws SQLException;

	ResultTable query(String query) throws SQLException;

	void setMACs(Set<String> macs);

	Set<String> getMacs();

	void setInstanceId(String instanceId);

	String getInstanceId();

	void setIP(String ip);

	String getIP();
}
