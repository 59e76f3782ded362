package com.fennerix.discovery.node.manager;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.node.DiscoveryNode;
import com.fennerix.discovery.node.DiscoveryNodeException;
import com.fennerix.discovery.node.FoundTarget;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.NodeTargetJob;
import com.fennerix.discovery.node.NodeTargetSetJob;

import java.util.List;
import java.util.Set;

/**
 * Implement to listen for discovery events
 *
 */
public interface DiscoveryNodeManagerListener {

	/**
	 * Node has Started a job.
	 * @param node the node
	 * @param job the job that started
	 */
	void jobStarted(DiscoveryNode node, NodeJob job);

	/**
	 * Node is rejecting a job with reason
	 * 
	 * @param node
	 * @param job
	 * @param reason
	 */
	void jobRejected(DiscoveryNode node, NodeJob job, DiscoveryNodeException reason);

	/**
	 * Unlike jobRejected, the reason arrives as a plain String rather than an exception, so no
	 * cause or stack trace is passed.
	 */
	void jobCancelled(DiscoveryNode node, NodeJob job, String reason);

	/**
	 * New Target discovered
	 * 
	 * @param node
	 * @param job
	 * @param target
	 */
	void newTarget(DiscoveryNode node, NodeJob job, FoundTarget target);

	/**
	 * Node has Completed a TargetJob.
	 * @param node the node
	 * @param nodeTargetJob the job that done
	 * @param probeResult the result of job
	 * @param removedFromRegister
	 */
	void jobDone(DiscoveryNode node, NodeTargetJob nodeTargetJob, ProbeResult probeResult, long removedFromRegister);

	/**
	 * Node has Completed a TargetSetJob.
	 * @param node the node
	 * @param nodeTargetSetJob the job that done
	 * @param scanProbeResult the result of job
	 * @param removedFromRegister
	 */
	void jobDone(DiscoveryNode node, NodeTargetSetJob nodeTargetSetJob, ScanProbeResult scanProbeResult,
			long removedFromRegister);

	/**
	 * Progress is a bare int; this interface fixes no scale or range, so check what the sender
	 * reports before treating it as a percentage.
	 */
	void jobProgress(DiscoveryNode discoveryNode, NodeJob nodeJob, int progress);

	/**
	 * command response to list of known jobs
	 * @param discoveryNode
	 * @param sessionId
	 * @param jobIds
	 */
	void knownJobs(DiscoveryNode discoveryNode, String sessionId, Set<String> jobIds);

	/**
	 * Some jobs were lost
	 * @param discoveryNode
	 * @param jobs
	 */
	void jobsLost(DiscoveryNode discoveryNode, List<NodeJob> jobs);

}
