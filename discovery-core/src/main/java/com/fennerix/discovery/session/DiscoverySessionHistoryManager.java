package com.fennerix.discovery.session;

import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.status.DiscoverySessionStatus;

import java.util.Date;
import java.util.List;

/**
 * The manager that stores results of {@link DiscoverySession discovery sessions} and allows to retrieve them later.
 * 
 * Results come either from a {@link DiscoveryUITracker discovery UI session} created by an end-user or from a non-interactive session 
 * such as from a {@link DiscoverySchedule scheduled discovery}. 
 */
public interface DiscoverySessionHistoryManager {
	
	/**
	 * @return The date where the last result was added
	 */
	public abstract Date getDateOfLatestResult();
	
	/**
	 * Adds a result of a {@link DiscoverySession discovery session} to the history.
	 * If the result is successfully added to the history it can be retrieved later.
	 * @return boolean if the result was added successfully
	 */
	public abstract boolean addResult(DiscoveryScope discoveryScope, DiscoverySessionStatus result);
	
	/**
	 * Retrieves the finished session status for the discovery session denoted by the given session ID.
	 * 
	 * @param sessionID
	 * @return The discovery session status or null when no such status exists. 
	 */
	public abstract DiscoverySessionHistory getFinishedSessionStatus(String sessionID);
	
	/**
	 * Retrieves the {@link DiscoverySessionStatus} for the last session result in the history.
	 * 
	 * @return The discovery session status or null when no such status exists. 
	 */
	public abstract DiscoverySessionHistoryLight getLastResult();
	
	/**
	 * Retrieves a collection of results for completed discoveries from the history. 
	 * @param cron 
	 * 			only results matching the given 'cron' string are taken into account. 
	 * 			If specified as null all results are considered.
	 * @param startTime
	 * 			No results starting after this date matter
	 * @param endTime
	 * 			No results ending before this date matter
	 * @param skippedResults Defines the starting index on which the results to be returned.
	 * 			If specified as null all results are considered as if no results were skipped.
	 * @param maxResults Defines the maximum number of results to be returned.
	 * 			If specified as null all results are considered as if no limit applied.
	 * 
	 * @return a list of completed discoveries.
	 */
	public abstract List<DiscoverySessionHistoryLight> getLastResults(String cron, Long startTime, Long endTime, Integer skippedResults, Integer maxResults);

}
