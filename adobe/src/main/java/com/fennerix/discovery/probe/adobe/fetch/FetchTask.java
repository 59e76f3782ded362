/*
 * Base for tasks that run on an executor, query the user management API for one org and write what
 * they get into a shared cache. Each returns a FetchTaskResult that carries any message to log.
 * Subclasses implement call() and use the two helpers here to turn a failure or an abort into a
 * result. abort() only sets a flag, which each subclass must check itself.
 */
package com.fennerix.discovery.probe.adobe.fetch;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.adobe.AdobeCache;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.UserManagementAPI;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Base class for classes that implement a task to fetch data from Adobe UMAPI
 * and saves the result to the cache.
 */
public abstract class FetchTask implements Callable<FetchTaskResult> {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected final String orgId;
    protected final AdobeCache cache;
    protected final UserManagementAPI umapi;

    /**
     * Set by abort() from another thread and read by subclasses between steps; nothing here
     * interrupts a request that is already running.
     */
    private boolean isAborted = false;

    /**
     * Cache and API are required, but orgId is stored as given, even when null.
     */
    public FetchTask(AdobeCache cache, UserManagementAPI umapi, String orgId) {
        if(cache == null)
            throw new IllegalArgumentException("Cache can not be null");
        if(umapi == null)
            throw new IllegalArgumentException("UMAPI can not be null");

        this.cache = cache;
        this.umapi = umapi;
        this.orgId = orgId;
    }

    /** Abort the fetch task */
    public void abort() {
        isAborted = true;
    }

    public boolean isAborted() {
        return isAborted;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Returns a WARN result only when the exception has both a cause and a message. Otherwise it
     * returns null, and callers rethrow e so that the fetcher sees the failure as an
     * ExecutionException.
     */
    protected FetchTaskResult ioExceptionToExceptionResult(IOException e) {
        String taskClassName = this.getClass().getSimpleName();

        log.error(taskClassName + " fetch task failed", e);

        if(e.getCause() != null) {
            String message = e.getMessage();
            if(message != null)
                return new FetchTaskResult(this, ProbeLogger.Level.WARN, "Failed to retrieve " + taskClassName + ". The error from UMAPI: (Message " + message + ") ", e);
        }

        return null;
    }

    protected FetchTaskResult abortResult() {
        String taskClassName = this.getClass().getSimpleName();

        log.error(taskClassName + " fetch task failed");
        return new FetchTaskResult(this, ProbeLogger.Level.DEBUG, "Failed to retrieve " + taskClassName + " - FetchTask aborted!");
    }
}
