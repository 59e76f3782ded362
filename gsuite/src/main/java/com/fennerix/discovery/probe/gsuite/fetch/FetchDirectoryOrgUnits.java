/*
 * Task that loads all organizational units and submits a parent-lookup task for each one, so
 * parent units are fetched and cached as separate tasks. Progress and summary logging and the
 * error conversion follow the other fetch tasks.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.OrgUnit;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;
import com.fennerix.logging.LogBuilder;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryOrgUnits  extends FetchTask{

	private final RequestDirectoryAPI request;
	
	public FetchDirectoryOrgUnits(LiveFetcher liveFetcher, RequestDirectoryAPI request) {
		super(liveFetcher);
		this.request = request;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			int counter=0;
			long start = System.currentTimeMillis();
			long lastLongLog = 0;
			// getOrgUnits returns null when there is no service or when the request failed.
			for(OrgUnit o : request.getOrgUnits() ) {
				counter++;
				
				if (isAborted()) {
	                log.warn("Aborted");
	                break;
	            }				
				
				// One parent task per unit. Units that share a parent reuse the cached entry once
				// the first lookup has stored it.
				liveFetcher.submitFetchTask(new FetchDirectoryParentOrgUnits(liveFetcher, request, o));
				
				// After the first minute, progress is logged at most once per 60 s.
				if(System.currentTimeMillis()-start>60000) {
					if(System.currentTimeMillis()-lastLongLog>60000) {
						LogBuilder builder = log.debugp("Requesting organizational units");
						builder.p("time", System.currentTimeMillis()-start);
						builder.p("count",counter);
						builder.log();
						lastLongLog = System.currentTimeMillis();
					}
				}
			}
			LogBuilder builder = log.debugp("Organizational units");
			builder.p("time", System.currentTimeMillis()-start);
			builder.p("count",counter);
			builder.log();
		}catch(DirectoryIteratorException e) {
			FetchTaskResult r = DirectoryExceptionToResult(e);
			if(r!=null)
				return r;
			throw e;
		}
		return new FetchTaskResult(this);
	}
}
