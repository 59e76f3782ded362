/*
 * Task that loads the mobile device list through RequestDirectoryAPI, filling the shared cache,
 * and counts the entries. It logs progress during long runs and a summary at the end. The items
 * are not used beyond counting.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.google.api.services.admin.directory.model.MobileDevice;
import com.fennerix.discovery.probe.gsuite.RequestDirectoryAPI;
import com.fennerix.logging.LogBuilder;

import java.nio.file.DirectoryIteratorException;

public class FetchDirectoryMobileDevices extends FetchTask{
	
	private final RequestDirectoryAPI request;
	
	public FetchDirectoryMobileDevices(LiveFetcher liveFetcher, RequestDirectoryAPI request) {
		super(liveFetcher);
		this.request = request;
	}

	@Override
	public FetchTaskResult call() throws Exception {
		try {
			int counter=0;
			long start = System.currentTimeMillis();
			long lastLongLog = 0;
			for(MobileDevice md:request.getMobileDevices()) {
                counter++;
                
                // Stops the walk on abort. The device that met the abort is already counted.
                if (isAborted()) {
                    log.warn("Aborted");
                    break;
                }               
                
                // Nothing is logged during the first 60 s. Because lastLongLog starts at 0, the
                // first line after that appears immediately, and then at most one line per minute.
                // For example, lines may appear at 61 s and then at 122 s.
                if(System.currentTimeMillis()-start>60000) {
                    if(System.currentTimeMillis()-lastLongLog>60000) {
                        LogBuilder builder = log.debugp("Requesting mobile devices");
                        builder.p("time", System.currentTimeMillis()-start);
                        builder.p("count",counter);
                        builder.log();
                        lastLongLog = System.currentTimeMillis();
                    }
                }
            }
            // Summary of total elapsed milliseconds and items counted, also written after an
            // abort.
            LogBuilder builder = log.debugp("Mobile devices");
            builder.p("time", System.currentTimeMillis()-start);
            builder.p("count",counter);
            builder.log();
        }catch(DirectoryIteratorException e) {
            // A null result means the exception could not be turned into a warning, so it is
            // rethrown.
            FetchTaskResult r = DirectoryExceptionToResult(e);
            if(r!=null)
                return r;
            throw e;
        }
        return new FetchTaskResult(this);
	}
}
