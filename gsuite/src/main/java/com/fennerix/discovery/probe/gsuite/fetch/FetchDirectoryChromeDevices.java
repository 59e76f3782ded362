/*
 * Task that loads the Chrome OS device list through RequestDirectoryAPI, which fills the shared
 * cache, then walks the list to count it. It stops early when aborted. A
 * DirectoryIteratorException becomes a warning result when the base class can build one, and is
 * rethrown otherwise.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.ChromeOsDevice;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;
import com.fennerix.logging.LogBuilder;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryChromeDevices extends FetchTask{

	private final RequestDirectoryAPI request;
	
	public FetchDirectoryChromeDevices(LiveFetcher liveFetcher, RequestDirectoryAPI request) {
		super(liveFetcher);
		this.request = request;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			int counter=0;
			long start = System.currentTimeMillis();
			long lastLongLog = 0;
			for(ChromeOsDevice cd : request.getChromeDevices()) {
				counter++;
				
				if (isAborted()) {
	                log.warn("Aborted");
	                break;
	            }				
				
				// Progress starts only after a minute. Because lastLongLog starts at 0, the first
				// check past 60 s logs at once, for example at 61 s, and later logs come at least
				// 60 s apart.
				if(System.currentTimeMillis()-start>60000) {
					if(System.currentTimeMillis()-lastLongLog>60000) {
						LogBuilder builder = log.debugp("Requesting chrome devices");
						builder.p("time", System.currentTimeMillis()-start);
						builder.p("count",counter);
						builder.log();
						lastLongLog = System.currentTimeMillis();
					}
				}
			}
			// Final timing and count, written after the loop ends normally or is aborted.
			LogBuilder builder = log.debugp("Chrome devices");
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
