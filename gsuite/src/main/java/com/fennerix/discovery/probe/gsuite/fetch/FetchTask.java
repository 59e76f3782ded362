/*
 * Base for the directory fetch tasks, run as Callables that return a FetchTaskResult. It holds the
 * LiveFetcher that subclasses use to submit follow-up tasks, an abort flag that their loops check,
 * and a helper that turns a DirectoryIteratorException into a warning result.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.nio.file.DirectoryIteratorException;
import java.util.concurrent.Callable;

public abstract class FetchTask implements Callable<FetchTaskResult> {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	protected final LiveFetcher liveFetcher;
	private boolean isAborted = false;
	
	
	public FetchTask(LiveFetcher liveFetcher) {
        this.liveFetcher = liveFetcher;
    }
	
	/**
	 * Only sets the flag. Running tasks notice it at their next isAborted check.
	 */
	public void abort() {
        this.isAborted = true;
    }

	/**
	 * Always logs the failure. It returns a WARN result only when the exception has a cause and a
	 * message. Otherwise it returns null, and the caller rethrows.
	 */
	protected FetchTaskResult DirectoryExceptionToResult(DirectoryIteratorException e) {
		String fetchTaskName = this.getClass().getSimpleName();
        String msg = fetchTaskName + " fetch task failed";
        
        log.error(msg, e);
        
        // Turn the exception into a warning result when it carries a cause and a message
        DirectoryIteratorException ex = e;
        if (ex.getCause() != null) {

            String message = ex.getMessage();
            String reason = ex.getMessage();
            
            if (message != null && reason != null) {

                // For example, in FetchDirectoryUsers with message X the text reads: Failed to
                // retrieve FetchDirectoryUsers. The error from Directory API: (Message X).
                msg = "Failed to retrieve " + fetchTaskName + ". The error from Directory API: (Message "+reason+") ";

                return new FetchTaskResult(this, ProbeLogger.Level.WARN, msg, e);
            }
        }
        return null;
	}
	
	public boolean isAborted() {
        return this.isAborted;
    }
	
	@Override
	public String toString() {
		// Gives the concrete class name, for example FetchDirectoryGroups.
		return this.getClass().getSimpleName();
	}
	
}
