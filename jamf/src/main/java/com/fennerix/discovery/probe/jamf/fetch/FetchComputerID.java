/*
 * Lists every computer entry through RequestClassicAPI and hands each one to the LiveFetcher as a
 * separate FetchComputers task, so the per-computer requests run as tasks of their own rather than
 * inside this loop. While it submits, it logs progress at most once a minute after the first
 * minute, and it logs a time-and-count summary when the loop ends. A DirectoryIteratorException is
 * turned into a warning result by FetchTask, or rethrown if no result can be built.
 */
package com.fennerix.discovery.probe.jamf.fetch;

import com.fennerix.discovery.probe.jamf.RequestClassicAPI;
import com.fennerix.logging.LogBuilder;

import java.nio.file.DirectoryIteratorException;

import org.json.simple.JSONObject;

public class FetchComputerID extends FetchTask {

    private final RequestClassicAPI request;
    

    public FetchComputerID(LiveFetcher liveFetcher, RequestClassicAPI request) {
        super(liveFetcher);
        this.request = request;
    }

    @Override
    public FetchTaskResult call() throws Exception {
        try {
           int count = 0;

	       long start = System.currentTimeMillis();
           // Starting at zero lets the first progress log fire as soon as more than 60 s have
           // passed.
           long lastLoggingTime = 0;

            // The list may come from the cache, in which case this loop makes no request.
            for (JSONObject computerID : request.getComputerID()) {
                count++;
				// Abort is checked before each submission; tasks already submitted are not
				// recalled.
				if (isAborted()) {
					log.warn("Aborted");
					break;
				}
                
                //Submit new task to fetch computer given the last fetched computerID
                liveFetcher.submitFetchTask(new FetchComputers(liveFetcher, request, computerID));

                // Both conditions must hold. With lastLoggingTime at 0, a log at 61 s elapsed sets
                // lastLoggingTime, and the next log cannot come before 121 s.
                if (System.currentTimeMillis() - start > 60 * 1000
                        && System.currentTimeMillis() - lastLoggingTime > 60 * 1000) {
                    LogBuilder logp = log.debugp("Requesting jamf computers");
                    logp.p("time", System.currentTimeMillis() - start);
                    logp.p("count", count);
                    logp.log();
                    lastLoggingTime = System.currentTimeMillis();
                }
            }

            // The summary is logged once the loop ends, whether it finished or was aborted.
            LogBuilder logp = log.debugp("Jamf computers");
            logp.p("time", System.currentTimeMillis() - start);
            logp.p("count", count);
            logp.log();

        } catch (DirectoryIteratorException e) {
            FetchTaskResult r = DirectoryExceptionToResult(e);
            if (r != null) {
                return r;
            } else {
                throw e;
            }
        }

        // A plain result carries no log entry.
        return new FetchTaskResult(this);
    }
}
