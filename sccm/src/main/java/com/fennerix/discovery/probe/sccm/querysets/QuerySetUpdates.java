/*
 * Builds the SQL queries that read update data from an SCCM database's views: update info, update
 * scan status and, for SCCM version 12 or later, update compliance status. For each view the
 * constructor derives three strings from the database name: a cache key, a bracketed table label
 * and a SELECT * query. getQueries packs each triple into a Query. processUpdateStatus walks a
 * result table and tags each row whose title holds a KB number with that number as its hotfix ID.
 */
package com.fennerix.discovery.probe.sccm.querysets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.ResultTable;
import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.discovery.probe.sccm.SccmCache;
import com.fennerix.discovery.probe.sccm.SccmProcessor;
import com.fennerix.discovery.probe.sccm.sqlresponse.SCCMSqlRowUpdateStatus;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuerySetUpdates extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetUpdates.class);
	/**
	 * Compared against 12 in getQueries to decide whether the compliance status query is
	 * requested.
	 */
	private final int sccmVersion;
	private final SccmProcessor sccmProcessor;

	private HashMap<String,SCCMSqlRowUpdateStatus> hotfixes;

	//Query for updates
	private final String SCCMv_UpdateInfo;
	private final String tablev_UpdateInfo;
	private final String queryv_UpdateInfo;

	private final String SCCMv_Update_ComplianceStatus;
	private final String tablev_Update_ComplianceStatus;
	private final String queryv_Update_ComplianceStatus;
	private final String SCCMv_UpdateScanStatus;
	private final String tablev_UpdateScanStatus;
	private final String queryv_UpdateScanStatus;

	public QuerySetUpdates(SccmProcessor sccmProcessor, String databaseName, int sccmVersion) {
		this.sccmVersion=sccmVersion;
		this.sccmProcessor = sccmProcessor;
		hotfixes = new HashMap<>();

		//Query for updates

		SCCMv_UpdateInfo = databaseName+".SCCMv_UpdateInfo";
		tablev_UpdateInfo = "["+databaseName+"][dbo].[v_UpdateInfo]";
		// Example: database name CM_ABC gives the key CM_ABC.SCCMv_UpdateInfo and the query SELECT
		// * FROM [CM_ABC].[dbo].[v_UpdateInfo].
		queryv_UpdateInfo = "SELECT * FROM ["+databaseName+"].[dbo].[v_UpdateInfo]";

		SCCMv_Update_ComplianceStatus = databaseName+".SCCMv_Update_ComplianceStatus";
		tablev_Update_ComplianceStatus = "["+databaseName+"][dbo].[v_Update_ComplianceStatus]";
		queryv_Update_ComplianceStatus = "SELECT * FROM ["+databaseName+"].[dbo].[v_Update_ComplianceStatus]";

		SCCMv_UpdateScanStatus = databaseName+".SCCMv_UpdateScanStatus";
		tablev_UpdateScanStatus = "["+databaseName+"][dbo].[v_UpdateScanStatus]";
		queryv_UpdateScanStatus = "SELECT * FROM ["+databaseName+"].[dbo].[v_UpdateScanStatus]";
	}

	private void processUpdateStatus(ResultTable table,CachingModelInstanceImpl mi) {
		if (table==null) return;

		// The greedy leading .* makes the last KB number in a title win, e.g. "Fix KB123 and
		// KB456" captures KB456. The match is case-sensitive, so "kb123" is not found, and a title
		// with a line break cannot match the whole pattern because . does not cross line ends.
		Pattern pattern = Pattern.compile(".*(KB[0-9]+).*");
		final Pattern updatePattern = Pattern.compile(".*(Update).*");
		final Pattern securityUpdatePattern = Pattern.compile(".*(Security Update).*");
		for (ResultTableRow r:table.getRows()) {
			// Each row gets its own wrapper, and the hotfix ID is set on that wrapper.
			SCCMSqlRowUpdateStatus us = new SCCMSqlRowUpdateStatus(r);

			final String title = us.getTitle();
			final Matcher match = title!=null ? pattern.matcher(title) : null;
			// group(1) is read only after matches() succeeds, since reading a group without a
			// successful match throws. A null title leaves the hotfix ID unset.
			final String hotfixId = match!=null && match.matches() ? match.group(1) : null;
			if (hotfixId!=null) {
				us.setHotfixId(hotfixId);

				final Matcher securityUpdateMatch = title!=null ?  securityUpdatePattern.matcher(title) : null;
				final Matcher updateMatch = title!=null ?  updatePattern.matcher(title) : null;

				final String updateType = securityUpdateMatch!=null && securityUpdateMatch.matches() ? securityUpdateMatch.group(1) :
					updateMatch!=null && updateMatch.matches() ? updateMatch.group(1) : null;
			}
		}
	}

	@Override
	public void process(CachingModelInstanceImpl mi, SccmCache sccmCache, ProbeLogger lw) {
	}

	@Override
	public List<Query> getQueries() {
		List<Query> l = new ArrayList<>();
		l.add(new Query(SCCMv_UpdateInfo,tablev_UpdateInfo,queryv_UpdateInfo));
		l.add(new Query(SCCMv_UpdateScanStatus,tablev_UpdateScanStatus,queryv_UpdateScanStatus));
		// Below version 12 the list holds only the update info and scan status queries; from 12 on
		// it also holds the compliance status query.
		if (sccmVersion>=12) {
			l.add(new Query(SCCMv_Update_ComplianceStatus,tablev_Update_ComplianceStatus,queryv_Update_ComplianceStatus));
		}
		return l;
	}
}
