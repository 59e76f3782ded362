/*
 * Carries the outcome of one fetch task: the task itself, plus an optional log level, message and
 * throwable that log() forwards to a ProbeLogger at the matching level. A result built with only
 * the task has nothing to log, which is how tasks report plain success.
 */
package com.fennerix.discovery.probe.adobe.fetch;

import com.fennerix.discovery.ProbeLogger;

/**
 * Representation of the result from a fetch task. This class is responsible for
 * logging a message.
 */
public class FetchTaskResult {
    private final FetchTask task;
    /**
     * Level, entry and throwable are all optional, and a result counts as having something to log
     * only when both level and entry are set.
     */
    private ProbeLogger.Level logLevel;
    private String logEntry;
    private Throwable throwable;

    public FetchTaskResult(FetchTask task) {
        this(task, null, null, null);
    }

    public FetchTaskResult(FetchTask task, ProbeLogger.Level logLevel, String logEntry) {
        this(task, logLevel, logEntry, null);
    }

    public FetchTaskResult(FetchTask task, ProbeLogger.Level logLevel, String logEntry, Throwable throwable) {
        this.task = task;
        this.logLevel = logLevel;
        this.logEntry = logEntry;
        this.throwable = throwable;
    }

    public FetchTask getTask() {
        return task;
    }

    /** Test if this result has a logging message */
    public boolean hasLogEntry() {
        return logLevel != null && logEntry != null;
    }

    /**
     * Does nothing when the level or the entry is null, so it is harmless to call on a success
     * result. The throwable is passed along only when one is present.
     */
    public void log(ProbeLogger logger) {
        if(logLevel != null && logEntry != null) {
            switch(logLevel) {
            case DEBUG:
                if(throwable == null)
                    logger.debug(logEntry);
                else
                    logger.debug(logEntry, throwable);
                break;
            case INFO:
                if(throwable == null)
                    logger.info(logEntry);
                else
                    logger.info(logEntry, throwable);
                break;
            case WARN:
                if(throwable == null)
                    logger.warn(logEntry);
                else
                    logger.warn(logEntry, throwable);
                break;
            case ERROR:
                if(throwable == null)
                    logger.error(logEntry);
                else
                    logger.error(logEntry, throwable);
                break;
            default:
                break;
            }
        }
    }
}
