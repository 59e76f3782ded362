/*
 * Lets the entity classes read tables and joins the same way whether the rows come from a live
 * query or from results stored earlier.
 */
package com.fennerix.discovery.probe.veeam;

/**
 * Where the probe's classes read the Veeam database tables from: a live connection or a loaded
 * cache.
 */
public interface VeeamSource {

	/**
	 * The spec's rows; null when they could not be fetched.
	 */
	ResultTable getTable(TableSpec spec);

	/**
	 * The rows of left joined with the rows of right on left.leftColumn = right.rightColumn.
	 */
	ResultTable getJoinedTable(TableSpec left, String leftColumn, TableSpec right, String rightColumn);

	boolean isAborted();
}
