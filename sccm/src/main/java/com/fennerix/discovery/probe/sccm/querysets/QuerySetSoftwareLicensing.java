/*
 * Supplies one query for the software licensing product view through getQueries, while process has
 * an empty body, so this set reads no table and adds nothing to the model.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * This QuerySet represents all Software Licensing Product queries
 */
public class QuerySetSoftwareLicensing extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetSoftwareLicensing.class);

	private final String databaseName;
	private final SccmProcessor sccmProcessor;
	/**
	 * Only the database name shapes the strings below; the processor and version are stored in
	 * fields.
	 */
	private final int sccmVersion;

	private final String SCCMv_GS_SOFTWARE_LICENSING_PRODUCT;
	private final String tablev_GS_SOFTWARE_LICENSING_PRODUCT;
	private final String queryv_GS_SOFTWARE_LICENSING_PRODUCT;
	
	public QuerySetSoftwareLicensing(SccmProcessor sccmProcessor, String databaseName, int sccmVersion) {
		this.databaseName = databaseName;
		this.sccmVersion = sccmVersion;
		this.sccmProcessor = sccmProcessor;
		// The cache key carries an SCCM prefix before the view name, e.g.
		// "CM.SCCMv_GS_SOFTWARE_LICENSING_PRODUCT" for database "CM".
		this.SCCMv_GS_SOFTWARE_LICENSING_PRODUCT = databaseName + ".SCCMv_GS_SOFTWARE_LICENSING_PRODUCT";
		this.tablev_GS_SOFTWARE_LICENSING_PRODUCT = "[" + databaseName + "][dbo].[v_GS_SOFTWARE_LICENSING_PRODUCT]";
		this.queryv_GS_SOFTWARE_LICENSING_PRODUCT = "SELECT * FROM [" + databaseName + "].[dbo].[v_GS_SOFTWARE_LICENSING_PRODUCT]";
	}

	/**
	 * Software Licensing Products are queried but not processed
	 */
	@Override
	public void process(final CachingModelInstanceImpl model, SccmCache cache, ProbeLogger logger) {
	}

	/**
	 * @return A List of all Software Licensing Product queries
	 */
	@Override
	public List<Query> getQueries() {
		// Returns a one-element list, built fresh on each call.
		List<Query> returnCollection = new ArrayList<Query>();
		returnCollection.add(new Query(this.SCCMv_GS_SOFTWARE_LICENSING_PRODUCT, this.tablev_GS_SOFTWARE_LICENSING_PRODUCT, this.queryv_GS_SOFTWARE_LICENSING_PRODUCT));
		return returnCollection;
	}
	
}
