/*
 * Reads the SCCM Sites table to derive three values exposed through the getters: the highest
 * version code across sites, a time offset, and the code of the site that reports to no other
 * site. process only fills these fields and adds nothing to the model.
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
import java.util.List;

public class QuerySetSites extends QuerySet {
	private static volatile Logger log=LoggerFactory.getLogger(QuerySetSites.class);

	private final String SCCMGetSites;
	private final String tableSites;
	private final String querySites;
	
	/**
	 * These defaults remain when the table is missing or the first row fails: -1, 0 and an empty
	 * string.
	 */
	private int sccmVersion=-1;
	private long sccmTimeOffset=0;
	private String primarySiteCode="";
	
	public QuerySetSites(final String databaseName) {
		this.SCCMGetSites = databaseName + ".SCCMGetSites";
		this.tableSites = "[" + databaseName + "][dbo].[Sites]";
		this.querySites = "SELECT * FROM [" + databaseName + "].[dbo].[Sites]";
	}

	public int getSccmVersion() {
		return sccmVersion;
	}
	public long getSccmTimeOffset() {
		return sccmTimeOffset;
	}

	public String getPrimarySiteCode() {
		return primarySiteCode;
	}
	
	/**
	 * process all Sites queries	 
	 */
	@Override
	public void process(final CachingModelInstanceImpl model, SccmCache cache, ProbeLogger logger) {
		try {
			ResultTable table = cache.getTableFromCache(this.SCCMGetSites, this.querySites);
			if (table!=null) {
				for (ResultTableRow row : table.getRows()) {
					// A null BuildNumber or TimeZoneInfo throws, and the catch logs it, leaving
					// any values set by earlier rows. Each row overwrites the time offset, and a
					// row without a parent site overwrites the primary code, so the last such row
					// wins; the version keeps the maximum.
					int build  = (Integer) row.getObject("BuildNumber");
					String timezone  = ((String) row.getObject("TimeZoneInfo")).split(" ")[0];
					String siteCode =  (String) row.getObject("SiteCode");
					String reportToSite = (String) row.getObject("reporttosite");
					if (reportToSite==null|| reportToSite.isEmpty()) {
						primarySiteCode=siteCode;
					}
					sccmTimeOffset = getSCCMTimeOffset(timezone);
					if (sccmVersion < getSCCMversion(build)) {
						sccmVersion=getSCCMversion(build);
					}
				}
			}
		} catch (Exception e) {
			QuerySetSites.log.warn("Could not parse data for sites: ",e);
		}
	}

	/**
	 * Parses the text as hex. Values above 720 are read as a negative two's-complement number
	 * sized to their bit length, by flipping the bits and adding one. Example: "FFFFFFC4" flips to
	 * 111011 (59), giving -60.
	 */
	private long getSCCMTimeOffset(String timezone) {
		Long sccmtimeOffest = Long.parseLong(timezone, 16);
		if (sccmtimeOffest > 720) {
			String flipped = Long.toString(Long.parseLong(timezone, 16), 2).replace('0', 'X').replace('1', '0').replace('X', '1');
			sccmtimeOffest = (Long.parseLong(flipped, 2) + 1) * -1;
		}
		return sccmtimeOffest;
	}

	/**
	 * Maps a build number to a version code through ascending thresholds, where the first match
	 * wins. Example: 8600 is not below 8577 but is below 8634, giving 1710; 8740 and above give
	 * 1810.
	 */
	private int getSCCMversion(int version) {
		if (version < 5000) {return 3;}
		if (version < 7000) {return 7;}
		if (version < 8325) {return 12;}
		if (version < 8355) {return 1511;}
		if (version < 8412) {return 1602;}
		if (version < 8458) {return 1606;}
		if (version < 8498) {return 1610;}
		if (version < 8540) {return 1702;}
		if (version < 8577) {return 1706;}
		if (version < 8634) {return 1710;}
		if (version < 8692) {return 1802;}
		if (version < 8740) {return 1806;}
		if (version >= 8740) {return 1810;}
		return 0;
	}	

	/**
	 * @return A List of all Sites queries
	 */
	@Override
	public List<Query> getQueries() {
		// Returns a single-query list, built fresh on each call.
		List<Query> returnCollection = new ArrayList<Query>();
		returnCollection.add(new Query(this.SCCMGetSites, this.tableSites, this.querySites));
		return returnCollection;
	}

}
