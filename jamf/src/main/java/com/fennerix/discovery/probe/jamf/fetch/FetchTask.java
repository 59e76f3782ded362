/*
 * Base class for the Jamf fetch tasks, which run as Callables and yield a FetchTaskResult. It
 * gives subclasses the LiveFetcher they submit follow-up tasks to, an abort flag that they poll
 * themselves, and a helper that turns a DirectoryIteratorException into a warning result.
 */
package com.fennerix.discovery.probe.jamf.fetch;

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
	 * Only sets the flag; a running task stops only if its own loop checks isAborted().
	 */
	public void abort() {
		isAborted = true;
	}

	/**
	 * Returns a WARN result only when the exception has a cause and a non-null message. Otherwise
	 * it returns null, and the callers rethrow.
	 */
	protected FetchTaskResult DirectoryExceptionToResult(DirectoryIteratorException e) {
		// The simple class name, such as "FetchUsers", labels both the log line and the result
		// message.
		String entityName = this.getClass().getSimpleName();
		// The error is logged in every case, even when a result is returned.
		log.error(entityName + " fetch task failed", e);
		if (e.getCause() != null) {
			String msg = e.getMessage();
			String causeMsg = e.getMessage();
			if (msg != null && causeMsg != null) {
				return new FetchTaskResult(this, ProbeLogger.Level.WARN,
						"Failed to retrieve " + entityName + ". The error from Directory API: (Message " + causeMsg
								+ ") ",
						e);
			}
		}
		return null;
	}

	public boolean isAborted() {
		return isAborted;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
