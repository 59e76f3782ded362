/*
 * Base for the Callable fetch jobs that LiveFetcher runs on its pool. It holds the API client and
 * the fetcher, a cooperative abort flag that subclasses poll between steps, and a partial-result
 * flag. LiveFetcher reads that flag from each finished result's task and marks the whole probe
 * partial when it is set. The two helpers build WARN results for a failed or aborted task, and
 * only the IOException helper sets the partial flag.
 */
package com.fennerix.discovery.probe.desktop.central.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.DesktopCentralClient;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

public abstract class FetchTask implements Callable<FetchTaskResult> {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Set by abort(), for example from LiveFetcher.abort; nothing in this class resets it, so an
	 * aborted task stays aborted.
	 */
	private boolean isAborted = false;
	private boolean partialResult = false;
	protected final DesktopCentralClient client;
	protected final LiveFetcher liveFetcher;

	public FetchTask(DesktopCentralClient client, LiveFetcher liveFetcher) {
		this.client = client;
		this.liveFetcher = liveFetcher;
	}

	public void abort() {
		isAborted = true;
	}

	public boolean isAborted() {
		return isAborted;
	}

	/*
	  Converts an | IOException | to a failed Task Result.
	 */
	protected FetchTaskResult ioExceptionToExceptionResult(IOException e) {

		String fetchTaskName = this.getClass().getSimpleName();
		// Setting this is what makes LiveFetcher.waitForAllFetchTasks flag the probe as partial.
		partialResult = true;

		log.error(fetchTaskName + " fetch task failed. Probe result will now become a partial result.", e);

		// The API message is added only when the exception has both a cause and a non-null
		// message; otherwise the entry is just, e.g., "Failed to retrieve CustomersFetchTask".
		if(e.getCause() != null){
			String message = e.getMessage();
			if(message != null) {
				return new FetchTaskResult(this, ProbeLogger.Level.WARN, "Failed to retrieve "
						+ fetchTaskName + ". The error from the Desktop Central API: (Message " + message + ")"+ " ", e);
			}
		}

		
		return new FetchTaskResult(this, ProbeLogger.Level.WARN, "Failed to retrieve " + fetchTaskName, e);
	}

	protected FetchTaskResult abortResult() {

		String fetchTaskName = this.getClass().getSimpleName();
		log.warn(fetchTaskName + " fetch task aborted");

		// No throwable is attached, so the entry is logged without a stack trace.
		return new FetchTaskResult(this, ProbeLogger.Level.WARN, "Aborted fetchtask " + fetchTaskName);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	public boolean getPartialResult() {
		return this.partialResult;
	}

	public void setPartialResult(boolean partialResult) {
		this.partialResult = partialResult;
	}

}
