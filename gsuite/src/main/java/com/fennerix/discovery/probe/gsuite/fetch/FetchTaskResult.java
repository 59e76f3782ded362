/*
 * Outcome of one fetch task, linked to that task and optionally carrying a log level, a message
 * and a throwable. log replays that entry on a ProbeLogger at the stored level, so a task's
 * failure can be reported without being thrown.
 */
package com.fennerix.discovery.probe.gsuite.fetch;

import com.fennerix.discovery.ProbeLogger;

public class FetchTaskResult {

	private final FetchTask task;
	private ProbeLogger.Level logLevel;
    private String logEntry;
    private Throwable throwable;
	
    /**
     * Plain success result with no log entry, so hasLogEntry is false and log writes nothing.
     */
    public FetchTaskResult(FetchTask task) {
        this.task = task;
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
    
    /**
     * True only when both the level and the message are set. The throwable is optional.
     */
    public boolean hasLogEntry() {
        return this.logLevel != null && this.logEntry != null;
    }

    /**
     * Writes nothing unless the level and message are both set. At DEBUG, INFO, WARN or ERROR it
     * picks the overload that includes the throwable when one is present. Any other level is
     * ignored.
     */
    public void log(ProbeLogger logger) {

        if(logLevel != null && logEntry != null){
            switch (logLevel){
                case DEBUG:
                	if(throwable==null)
                		 logger.debug(logEntry);
                	else
                		logger.debug(logEntry, throwable);
                    break;
                case INFO:
                	if(throwable==null)
                		 logger.info(logEntry);
                	else
                		 logger.info(logEntry, throwable);
                    break;
                case WARN:
                	if(throwable==null)
                		 logger.warn(logEntry);
                	else
                		 logger.warn(logEntry, throwable);
                    break;
                case ERROR:
                	if(throwable==null)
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
