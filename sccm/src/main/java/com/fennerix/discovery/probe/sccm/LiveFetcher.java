/*
 * Runs the queries of one or more query sets through the shared SccmCache and logs whether each
 * produced a result table, with its row count when it did. The cache's abort flag is checked
 * before every query, so an abort takes effect at the next query.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.sccm.querysets.Query;
import com.fennerix.discovery.probe.sccm.querysets.QuerySet;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.List;

public class LiveFetcher {
	private SccmCache cache;
	protected static transient Logger log = LoggerFactory.getLogger(LiveFetcher.class);


	public LiveFetcher(SccmCache cache){
		this.cache = cache;
	}

	public void fillCache(QuerySet querySet) {

		for (Query query : querySet.getQueries()) {
			if(cache.isAborted()) break;


			ResultTable result = cache.getTable(query);

			if (result == null){
				log.warn("The query " +query.getQueryLine()+" could not be resolved");
			}else{
				log.debug("The query " +query.getQueryLine()+" succeded and contains "+result.getRows().size()+" rows");
			}
		}

	}



	/**
	 * Unlike the single-set overload, an abort returns out of every remaining query set, and each
	 * outcome is also written at info level to the supplied resultLog.
	 */
	public void fillCache(List<QuerySet> queryList, ProbeLogger resultLog) {
		for (QuerySet querySet : queryList) {
			for(Query query : querySet.getQueries()){

				if(cache.isAborted()) return;
				ResultTable result = cache.getTable(query);

				if (result == null){
					resultLog.info("The query " +query.getQueryLine()+" could not be resolved");
					log.warn("The query " +query.getQueryLine()+" could not be resolved");
				}else{
					resultLog.info("The query " +query.getQueryLine()+" succeded and contains "+result.getRows().size()+" rows");
					log.debug("The query " +query.getQueryLine()+" succeded and contains "+result.getRows().size()+" rows");
				}
			}
		}
	
	}

}
