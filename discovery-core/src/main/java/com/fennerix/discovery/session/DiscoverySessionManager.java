package com.fennerix.discovery.session;

import com.fennerix.discovery.DiscoverySessionRef;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.integration.datasource.DataSources;
import com.fennerix.discovery.integration.datasource.inventory.DataSourceInventory;
import com.fennerix.discovery.integration.datasource.inventory.RunningInventory;
import com.fennerix.discovery.schedule.DiscoverySchedule;
import com.fennerix.discovery.scope.DiscoveryScope;
import com.fennerix.discovery.scope.GenericScope;
import com.fennerix.discovery.status.RunningDiscoverySessionStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The {@link DiscoverySessionManager} is responsible for keeping track of scheduled discoveries and executing them if needed.
 */
public interface DiscoverySessionManager {
	
	/**
	 * Retrieve the factory for generating utility objects.
	 * @return
	 */
	public DiscoverySessionFactory getFactory();
	
	/**
	 * Retrieve the scope of discovery that this manager operates upon.
	 * @return
	 */
	public GenericScope getDiscoveryScope();
	
	/**
	 * Retrieve the custom properties used by this instance.
	 * @return
	 */
	public Map<String, Object> getProperties();
	
	
	/**
	 * Retrieve the data sources used in the manager.
	 *
	 * @return (the data sources used)
	 */
	public DataSources getDatasources();
	
	
	/**
	 * Retrieve the cache mode in use. 
	 * @return
	 */
	public CacheMode getCacheMode();
	
	/**
	 * Set the cache mode for this scope.
	 */
	public void setCacheMode(CacheMode state);
	
	/**
	 * Add a listener to be notified of appropriate events as they occur
	 */
	public void addListener(DiscoverySessionManagerListener listener);
	
	/**
	 * Remove the given listener from this scope. 
	 * If the listener was not added previously no action is taken
	 */
	public void removeListener(DiscoverySessionManagerListener listener);
	
	/**
	 * Retrieve a set of session references associated with sessions which are currently running
	 * @return the sessions which are running
	 */
	public Set<DiscoverySessionRef> getRunningSessions();
	
	/**
	 * Retrieves the status of a running session
	 * 
	 * @param sessionRef the reference to the session requested
	 * @return the session status or null if there is no session running with the referenced id
	 */
	public RunningDiscoverySessionStatus getSessionStatus(DiscoverySessionRef sessionRef);
	
	/**
	 * Retrieves the status of a running session by its session ID
	 * 
	 * @param sessionId the sessionId of the session requested
	 * @return the session status or null if there is no session running
	 */
	public RunningDiscoverySessionStatus getSessionStatus(String sessionId);
	
	
	/**
	 * Retrieves the statuses of the running sessions
	 * 
	 * @param format
	 * @return the statuses of the running sessions
	 */
	public List<RunningDiscoverySessionStatus> getRunningSessionStatuses(String format);
	
	/**
	 * @return The most recent session status, regardless of whether the scope has been stopped or is still running
	 * 
	 */
	public DiscoverySessionHistoryLight getLastSessionStatus();
	
	/**
	 * @return The status of the finished session with the given session ID
	 */
	public DiscoverySessionHistory getFinishedSessionStatus(String sessionId);
	
	
	/**
	 * Wrapper for List of {@link #getFinishedSessionStatus(String)}
	 * 
	 * @param format
	 * @param skip
	 * @param limit
	 * @return the statuses of the finished sessions
	 */
	public List<DiscoverySessionHistoryLight> getFinishedSessionStatuses(String format, Integer skip, Integer limit);
	
	
	/**
	 * Proactively starts the given discovery schedule 
	 * @param schedule
	 */
	public DiscoverySessionRef start(DiscoverySchedule schedule, boolean isConcurrent) throws DiscoverySessionManagerException;
	/**
	 * Proactively starts a partial discovery for the specified scope and targets
	 * @param scope
	 * @param targets
	 * @return The session reference
	 * @throws DiscoverySessionManagerException
	 */
	public DiscoverySessionRef startPartial(DiscoveryScope scope, Set<Target> targets) throws DiscoverySessionManagerException;
	
	/**
	 * Proactively starts a session of the given schedule ID
	 * 
	 * @param scheduleId
	 */
	public DiscoverySessionRef start(long scheduleId) throws DiscoverySessionManagerException;
	
	/**
	 * Proactively abort a running DiscoverySession
	 * @param sessionRef
	 */
	public void abortSession(DiscoverySessionRef sessionRef, String percentage);
	 
	
	/**
	 * pause all discovery sessions managed by this manager for the given duration in the given time unit. 
	 */
	public void pauseFor(long duration, TimeUnit unit, boolean stopRunningSessions);
	
	/**
	 * Retrieve the given inventory. For some data sources, it won't be possible to retrieve inventory: null will be returned instead. 
	 */
	public DataSourceInventory getInventory(String name);
	
	/**
	 * Retrieve all inventories available for the given data source.
	 */
	public List<DataSourceInventory> getInventories(long dataSourceId);

	/**
	 * Retrieve the last inventory. For some data sources, it won't be possible to retrieve inventory: null will be returned instead. 
	 */
	public DataSourceInventory getLastInventory(long dataSourceId);
	
	/**
	 * Retrieve inventory from running session. Null may be returned instead. 
	 */
	public RunningInventory getRunningInventory(long dataSourceId);

}
