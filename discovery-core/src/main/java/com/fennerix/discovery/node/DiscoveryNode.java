package com.fennerix.discovery.node;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Receives events from the concrete node and passes them to all registered DiscoveryNodeListeners
 * through the listener manager. Each event carries the node status read just before dispatch.
 */
public abstract class DiscoveryNode implements NodeJobListener, CredentialTestListener, AddressResolveListener{
	
	/**
	 * The manager is created with this node, which it reports as the source of each event.
	 */
	private final DiscoveryNodeListenerManager blma = new DiscoveryNodeListenerManager(this);
	
	/**
	 * Add a Listener to the node. Multiple listeners are supported.
	 * @param listener the listener to add
	 * @return 	the same {@link DiscoveryNodeStatus} report as when getNodeStatus() is invoked.
	 */
	public DiscoveryNodeStatus addListener(final DiscoveryNodeListener listener){
		blma.addListener(listener);
		// Returning the current status lets a new listener start with the node's state without
		// waiting for an event.
		return getNodeStatus();
	}
	
	@Override
	public void availableProbeAttributes(final Map<ProbeAttribute,ProbeAttributeInfo> probeAtributeInfos) {
		// The status is stored before dispatch so listeners get the status at the time of this
		// event. Every forwarding method keeps this order.
		blma.setNodeStatus(getNodeStatus());
		blma.availableProbeAttributes(probeAtributeInfos);
	}
	
	public abstract void cancelAllJobs();
	
	public abstract void cancelDiscoverySession(String sessionId, boolean notify);
	
	public abstract void cancelJobs(Collection<NodeJob> jobs, boolean notify);
	
	/**
	 * Check if a node can run a job with the given constraints.
	 * If the node's constraints or the given constraints are null, true is returned.
	 * @param constraints the constraints of the job
	 * @return true if the node can execute the request
	 */
	public boolean canRun(DiscoveryNodeConstraints constraints) {
		// Null on either side means no constraint. Otherwise the job's constraints must pass
		// isSubSet against this node's constraints.
		return (getNodeConstraints() == null || constraints == null) ? true :
			getNodeConstraints().isSubSet(constraints);
	}
	
	@Override
	public void credentialTested(final NodeTestCredentialJob request, final CredentialTestResult result) {
		blma.setNodeStatus(getNodeStatus());
		blma.credentialTested(request, result);
	}
	
	public abstract void discoverySessionFinished(DiscoverySessionInfo discoverySessionInfo);
	
	/**
	 * Dispose all internal listeners.
	 */
	protected void dispose(){
		// Subclasses call this when shutting down to release the listeners held by the manager.
		blma.dispose();
	}
	
	public abstract String getId();
	
	public abstract void getKnownJobs(String sessionId);
	
	public abstract DiscoveryNodeConstraints getNodeConstraints();
	
	public abstract DiscoveryNodeStatus getNodeStatus();
	
	/**
	 * The {@link ProbeDescriptor}s the DiscoveryNode currently has loaded.
	 * @return a {@link Set} of the {@link ProbeDescriptor}s
	 */
	public abstract Set<ProbeDescriptor> getProbeDescriptors();
	
	/**
	 * The {@link ScanProbeDescriptor}s the DiscoveryNode currently has loaded.
	 * @return a {@link Set} of the {@link ScanProbeDescriptor}s
	 */
	public abstract Set<ScanProbeDescriptor> getScanProbeDescriptors();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void jobCancelled(final NodeJob request, final String message){
		blma.setNodeStatus(getNodeStatus());
		blma.jobCancelled(request, message);
	}
	
	/**
	 * {@inheritDoc}
	 * Sets this DiscoveryNode as the origin of the result.
	 */
	@Override
	public void jobDone(final NodeTargetJob request, final ProbeResult result, final long timetaken){
		// Stamping the node id before dispatch lets listeners see where the result came from. The
		// passed result object is changed.
		result.setNodeId(getId());
		blma.setNodeStatus(getNodeStatus());
		blma.jobDone(request, result, timetaken);
	}
	
	/**
	 * {@inheritDoc}
	 * Sets this DiscoveryNode as the origin of the result.
	 */
	@Override
	public void jobDone(final NodeTargetSetJob request, final ScanProbeResult result, final long timetaken){
		result.setNodeId(getId());
		blma.setNodeStatus(getNodeStatus());
		blma.jobDone(request, result, timetaken);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void jobProgress(final NodeJob request, final int progress) {
		blma.setNodeStatus(getNodeStatus());
		blma.jobProgress(request, progress);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void jobRejected(final NodeJob request, final DiscoveryNodeException cause){
		blma.setNodeStatus(getNodeStatus());
		blma.jobRejected(request, cause);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void jobStarted(final NodeJob request){
		blma.setNodeStatus(getNodeStatus());
		blma.jobStarted(request);
	}
	
	@Override
	public void knownJobs(final String sessionId, final Set<String> jobIds) {
		blma.setNodeStatus(getNodeStatus());
		blma.knownJobs(sessionId, jobIds);
	}
	
	/**
	 * {@inheritDoc}
	 * Sets this DiscoveryNode as the origin of the target.
	 */
	@Override
	public void newTarget(final NodeJob request, final FoundTarget target){
		// The target returned by discoveryNode(this) is the one forwarded, not the argument.
		final FoundTarget t = target.discoveryNode(this);
		blma.setNodeStatus(getNodeStatus());
		blma.newTarget(request, t);
	}
	
	/**
	 * For subclasses to call when the status changes outside a job event.
	 */
	protected void nodeStatusChanged() {
		blma.setNodeStatus(getNodeStatus());
		blma.nodeStatusChanged();
	}
	
	public abstract void pauseFor(long duration, TimeUnit timeUnit, boolean enforce);
	
	/**
	 * Requests the DiscoveryNode to reload all probes.
	 */
	public abstract void reloadAllProbes();
	
	/**
	 * Remove Listener
	 * @see DiscoveryNode#addListener(DiscoveryNodeListener)
	 * @param listener the listener to remove
	 */
	public void removeListener(final DiscoveryNodeListener listener){
		blma.removeListener(listener);
	}
	
	/**
	 * Request the resolution of one or more addresses of a target.
	 * @param request the {@link NodeJob} origin request
	 * @param target a {@link FoundTarget} to resolve
	 */
	public abstract void resolveTarget(NodeJob request, FoundTarget target);
	
	public abstract void setDiscoveryNodeSettings(DiscoveryNodeSettings settings);
	
	/**
	 * Submit a {@link NodeJob} to the DiscoveryNode. To receive updates on the job, add
	 * a listener to the DiscoveryNode before running.
	 * @param request the {@link NodeJob} to run
	 * @throws DiscoveryNodeException is thrown when the job is not accepted.
	 */
	public abstract void submitJob(NodeJob request) throws DiscoveryNodeException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void targetResolved(final NodeJob request, final FoundTarget target){
		// Resolved targets reach listeners the same way as new targets, including the origin
		// stamp.
		newTarget(request, target);
	}
	
	/**
	 * Test the credential of the given job.
	 */
	public abstract void testCredential(NodeTestCredentialJob request);
	
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		// Format is the simple class name, a colon, then getId().
		sb.append(getClass().getSimpleName()).append(":").append(getId());
		return sb.toString();
	}
	
}
