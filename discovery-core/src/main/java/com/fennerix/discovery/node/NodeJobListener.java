/*
 * Callbacks a node raises as its jobs move from start through progress and found targets to
 * completion, rejection or cancellation. DiscoveryNodeListenerManager implements them and forwards
 * each one to node listeners.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeInfo;

import java.util.Map;
import java.util.Set;

public interface NodeJobListener  {

	void newTarget(NodeJob job, FoundTarget target);
	void jobProgress(NodeJob job, int progress);
	@SuppressWarnings("javadoc")
	void jobStarted(NodeJob job);

	@SuppressWarnings("javadoc")
	void availableProbeAttributes(Map<ProbeAttribute,ProbeAttributeInfo> probeAttributes);

	@SuppressWarnings("javadoc")
	void knownJobs(String discoverySessionId, Set<String> knownJobIds);

	/**
	 * jobDone has two overloads: a single-target job reports a ProbeResult, and a target-set job
	 * reports a ScanProbeResult. Both give the elapsed time in milliseconds.
	 */
	@SuppressWarnings("javadoc")
	void jobDone(NodeTargetJob job, ProbeResult rawResult, long deltaMillis);

	@SuppressWarnings("javadoc")
	void jobDone(NodeTargetSetJob job, ScanProbeResult result, long deltaMillis);

	void jobRejected( NodeJob job, DiscoveryNodeException err);
	@SuppressWarnings("javadoc")
	void jobCancelled(NodeJob job, String reason);

}
