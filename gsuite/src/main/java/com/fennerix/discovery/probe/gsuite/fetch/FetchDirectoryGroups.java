/*
 * Task that loads the group list, then submits one member-fetch task per group to the LiveFetcher,
 * so member lookups run as separate tasks. It logs progress as it goes and converts directory
 * iteration errors like the other fetch tasks.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.Group;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;
import com.fennerix.logging.LogBuilder;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryGroups extends FetchTask{

	private final RequestDirectoryAPI request;
	
	public FetchDirectoryGroups(LiveFetcher liveFetcher, RequestDirectoryAPI request) {
		super(liveFetcher);
		this.request = request;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			int counter=0;
			long start = System.currentTimeMillis();
			long lastLongLog = 0;
			for(Group g:request.getGroups()) {
				counter++;
				
				// The abort check comes before submitting, so after an abort no further member
				// tasks are queued. The counter still includes the group that met the abort.
				if (isAborted()) {
	                log.warn("Aborted");
	                break;
	            }				
				
				// Each submitted task reuses the same RequestDirectoryAPI, so its cache and
				// partial flag are shared with this task.
				liveFetcher.submitFetchTask(new FetchDirectoryGroupMembers(liveFetcher, request, g));
				
				
				// After the first minute, a progress line appears at most once per 60 s, as in the
				// other fetch tasks.
				if(System.currentTimeMillis()-start>60000) {
					if(System.currentTimeMillis()-lastLongLog>60000) {
						LogBuilder builder = log.debugp("Requesting groups");
						builder.p("time", System.currentTimeMillis()-start);
						builder.p("count",counter);
						builder.log();
						lastLongLog = System.currentTimeMillis();
					}
				}
			}
			LogBuilder builder = log.debugp("Groups");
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
