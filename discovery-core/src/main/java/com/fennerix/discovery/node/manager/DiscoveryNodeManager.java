package com.fennerix.discovery.node.manager;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetSet;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.cred.PlatformDescriptorMetadata;
import com.fennerix.discovery.cred.datasource.DataSourceCredentialType;
import com.fennerix.discovery.node.DiscoveryNodeConstraints;
import com.fennerix.discovery.node.DiscoveryNodeException;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeTestCredentialJob;
import com.fennerix.discovery.pat.AvailableProbeAttributesListener;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.scope.PlatformEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Interface for interacting with Discovery nodes
 *
 */
public interface DiscoveryNodeManager {

	/**
	 * Sets the platform attributes - pat - that can be queried from the discovery cache
	 * @param attributes
	 */
	void setActiveProbeAttributes(Set<ProbeAttribute> attributes);

	/**
	 * Submit a new discovery job to the nodes.
	 * @param job the job
	 * @throws DiscoveryNodeException if something is wrong with the job
	 */
	void submitJob(NodeJob job) throws DiscoveryNodeException;

	/**
	 * Test a credential on the node.
	 * 
	 * @param job the node test credential job
	 * @return future to track progress
	 * @throws DiscoveryNodeException if something is wrong with the job
	 */
	Future<CredentialTestResult> testCredential(NodeTestCredentialJob job) throws DiscoveryNodeException;

	/**
	 * Test a credential on a specific node
	 *
	 * @param nodeId
	 * @param platform
	 * @param credential
	 * @param target
	 * @param timeout
	 * @return CredentialTestResult
	 */
	CredentialTestResult testCredential(final String nodeId, final PlatformEntry platform, final Credential credential, final Target target, final int timeout);

	/**
	 * Works from the given constraints and answers for target capacity; the next method asks the
	 * same about target-set capacity.
	 */
	List<DiscoveryNodeConstraints> getConstraintsWithTargetCapacity(DiscoveryNodeConstraints constraints);

	List<DiscoveryNodeConstraints> getConstraintsWithTargetSetCapacity(DiscoveryNodeConstraints constraints);

	/**
	 * Get the complete list of supported platforms of all registered nodes.
	 * 
	 * @return all supported platforms by the nodes
	 */
	List<PlatformDescriptor> getSupportedPlatforms();
	
	/**
	 * Get the data source credential types from all registered nodes.
	 *
	 * @return data source credential types
	 */
	Map<String,DataSourceCredentialType> getDataSourceCredentialTypes();

	/**
	 * Get the complete list of supported platforms metadata of all registered nodes.
	 * 
	 * @return all supported platforms metadata by the nodes
	 */
	Map<String, PlatformDescriptorMetadata> getSupportedPlatformsMetadata();

	/**
	 * Get a list of probe descriptors from the nodes, each probe has a set of options associated
	 * with it, these options describe inputs the probe uses. User is given these descriptors
	 * and displays a UI to capture the options with a ProbeConfig and then can send that
	 * back in the job with the same set of probes.
	 * 
	 * @return list of probe descriptors all nodes can do
	 */
	Set<ProbeDescriptor> getProbeDescriptors();

	/**
	 * Returns a Set, unlike the Lists returned by the capacity queries above.
	 */
	Set<DiscoveryNodeConstraints> getNodeConstraints();

	Set<ScanProbeDescriptor> getScanProbeDescriptors();

	/**
	 * ping the hosts on the given port with small messages and get back
	 * a bunch of results.
	 * 
	 * @param targets  a target set with the port set on it.
	 * @return the results of the ping set
	 */
	ScanProbeResult pingTargets(TargetSet targets);

	/**
	 * Cancel jobs with given jobId.
	 * 
	 * @param jobId the id of the job to cancel
	 */
	void cancelJobs(String jobId);

	/**
	 * Pause job processing on nodes for time period.
	 * 
	 * @param period time period for pause
	 * @param timeUnit unit of time for period
	 * @param includeNodeJobs also pause the node jobs (targets, credential etc.)
	 * the scan jobs and jobs for post processing will continue
	 */
	void pauseFor(long period, TimeUnit timeUnit, boolean includeNodeJobs);

	/**
	 * This node has finished its discovery session
	 * 
	 * @param discoverySessionInfo discovery session info
	 */
	void discoverySessionFinished(DiscoverySessionInfo discoverySessionInfo);

	/**
	 * Returns nothing: the known job ids arrive later through
	 * DiscoveryNodeManagerListener.knownJobs, tagged with this session id.
	 */
	void getKnownJobs(String sessionId);

	/**
	 * Listeners added here receive the job events declared in DiscoveryNodeManagerListener;
	 * removeListener below undoes this.
	 */
	void addListener(DiscoveryNodeManagerListener listener);

	void removeListener(DiscoveryNodeManagerListener listener);

	void reloadAllProbes();

	/**
	 * Takes a boxed Long, so null is accepted at compile time; this interface does not define what
	 * null means.
	 */
	void setCacheRetentionDays(Long cacheRetentionDays);

	/**
	 * These overload the DiscoveryNodeManagerListener variants, so a bare addListener(null) or
	 * removeListener(null) is ambiguous and does not compile; cast the null to pick one.
	 */
	void addListener(AvailableProbeAttributesListener listener);
	void removeListener(AvailableProbeAttributesListener listener);

}
