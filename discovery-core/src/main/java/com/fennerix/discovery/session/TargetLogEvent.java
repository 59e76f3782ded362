/*
 * Getter-only view of one log entry about a discovery target: its level, message lines, probe,
 * result status, timestamp, cause, node and counts.
 */
package com.fennerix.discovery.session;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.status.ParsedThrowable;

import java.util.List;

public interface TargetLogEvent {

	public ProbeLogger.Level getLevel();
	
	public List<String> getMessage();
	
	public String getProbeName();
	
	public String getResultStatus();
	
	public long getTimestamp();
	
	public ParsedThrowable getCause();
	
	public Target getTarget();
	
	/**
	 * Producing the raw text takes the discovery scope the event ran under.
	 */
	public String getRaw(DiscoveryScope discoveryScope);
	
	public String getNodeId();
	
	/**
	 * These counts are boxed Integers, so they can be null.
	 */
	public Integer getNumScannedTargets();
	public Integer getNumFoundTargets();
	
	public Integer getNumModelElements();
	
	public Long getElapsedTime();
}
