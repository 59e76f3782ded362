/*
 * Carries a finished task back to LiveFetcher together with an optional log level, message and
 * throwable. LiveFetcher checks the task's partial flag and, when hasLogEntry is true, replays the
 * message into the ProbeLogger at the stored level.
 */
package com.fennerix.discovery.probe.desktop.central.fetch;

import com.fennerix.discovery.ProbeLogger;

public class FetchTaskResult {

	private final FetchTask fetchTask;
	private ProbeLogger.Level logLevel;
	private String logEntry;
	private Throwable throwable;
	
	/**
	 * A plain success result with no level or entry, so hasLogEntry is false and log does nothing.
	 */
	public FetchTaskResult(FetchTask fetchTask){
		this(fetchTask, null, null, null);
	}
	
	public FetchTaskResult(FetchTask fetchTask, ProbeLogger.Level logLevel, String logEntry){
		this(fetchTask, logLevel, logEntry, null);
	}
	
	public FetchTaskResult(FetchTask fetchTask, ProbeLogger.Level logLevel, String logEntry, Throwable throwable){
		this.fetchTask = fetchTask;
		this.logLevel = logLevel;
		this.logEntry = logEntry;
		this.throwable = throwable;
	}
	
	public FetchTask getTask(){
		return this.fetchTask;
	}
	
	public boolean hasLogEntry(){
		if(this.logLevel != null && this.logEntry != null){
			return true;
		}
		return false;
	}
	
	public  void log(ProbeLogger log){
		
		if(this.logLevel == null || this.logEntry == null){
			return;
		}
		
		// Each level picks the ProbeLogger call with or without the throwable; any level other
		// than these four is skipped without logging.
		switch(logLevel){
			case DEBUG:
				if(this.throwable == null){
					log.debug(this.logEntry);
				} else {
					log.debug(this.logEntry, this.throwable);
				}
				break;
			case INFO:
				if(this.throwable == null){
					log.info(this.logEntry);
				} else {
					log.info(this.logEntry, this.throwable);
				}
				break;
			case WARN:
				if(this.throwable == null){
					log.warn(this.logEntry);
				} else {
					log.warn(this.logEntry, this.throwable);
				}
				break;
			case ERROR:
				if(this.throwable == null){
					log.error(this.logEntry);
				} else {
					log.error(this.logEntry, this.throwable);
				}
				break;	
			default:
				//has a log level that can't be logged
		}
		     
	}
	
}
