package com.fennerix.discovery.node;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;

import java.util.Map;
import java.util.Set;

/**
 * Listener to receive updates from a Node, including Jobs.
 */
public interface DiscoveryNodeListener {
	/**
	 * The available probe attributes have changed
	 * @param source the node the event is received from
	 * @param pni the available probe attributes and their info
	 */
	void availableProbeAttributes(DiscoveryNode source, Map<ProbeAttribute,ProbeAttributeInfo> pni);
	
	/**
	 * A credential has been tested
	 * @param source the discovery node, this is received from
	 * @param request the request which has been tested
	 * @param result the result of the test
	 * @param nodeStatus the status of the node
	 */
	void credentialTested(DiscoveryNode source, NodeTestCredentialJob request, CredentialTestResult result, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * A external node cancelled a job.
	 * @param sourceNode the node the event is received from
	 * @param request the request which has been cancelled
	 * @param message the cancellation message
	 * @param nodeStatus the status of the node
	 */
	void jobCancelled(DiscoveryNode sourceNode, NodeJob request, String message, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * A job is finished
	 * @param sourceNodeId the node the event is received from
	 * @param request the request which is done
	 * @param result the result of the job
	 * @param millis time taken in millis
	 * @param nodeStatus the status of the node
	 */
	void jobDone(DiscoveryNode sourceNodeId, NodeTargetJob request, ProbeResult result, long millis, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * A job is finished
	 * @param sourceNodeId the node the event is received from
	 * @param request the request which is done
	 * @param result the result of the job
	 * @param millis time taken in millis
	 * @param nodeStatus the status of the node
	 */
	void jobDone(DiscoveryNode sourceNodeId, NodeTargetSetJob request, ScanProbeResult result, long millis, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * Progress of a running job, passed on from the node as given. Despite its name, sourceNodeId
	 * receives the DiscoveryNode itself, as in the other callbacks here.
	 */
	void jobProgress(DiscoveryNode sourceNodeId, NodeJob request, int progress, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * The DiscoveryNode rejected a job with a Cause.
	 * @param sourceNodeId the node the event is received from
	 * @param request the request which has been rejected
	 * @param cause the cause of the rejection
	 * @param nodeStatus the status of the node
	 */
	void jobRejected(DiscoveryNode sourceNodeId, NodeJob request, DiscoveryNodeException cause, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * The external node accepted the request and will work on it.
	 * @param sourceNodeId the node the event is received from
	 * @param request the request which has been started
	 * @param nodeStatus the status of the node
	 */
	void jobStarted(DiscoveryNode sourceNodeId, NodeJob request, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * Report new nodeStatus
	 * @param sourceNodeId the node the event is received from
	 * @param nodeStatus the status of the node
	 */
	void nodeStatusChanged(DiscoveryNode sourceNodeId, DiscoveryNodeStatus nodeStatus);
	
	/**
	 * The known Jobs by the DiscoveryNode were transmitted
	 * @param sourceNodeId the node the request was sent to
	 * @param sessionId the sessionId
	 * @param jobIds set of jobIds which are known by the node
	 * @param nodeStatus the status of the node
	 */
	void knownJobs(DiscoveryNode sourceNodeId, String sessionId, final Set<String> jobIds, DiscoveryNodeStatus nodeStatus);

	/**
	 * A new target of a external node has been found
	 * @param sourceNodeId the node the event is received from
	 * @param request the request the target was found for
	 * @param target the target
	 * @param nodeStatus the status of the node
	 */
	void newTarget(DiscoveryNode sourceNodeId, NodeJob request, FoundTarget target, DiscoveryNodeStatus nodeStatus);
}
