/*
 * Records a finished job that ran scan probes over a target set. On top of the base job fields, it
 * keeps the target set, the names of all scan probes in the job, and a DiscoveryScanProbeResult
 * when a result was given. The interpreted status is taken from that scan result.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.TargetSet;
import com.fennerix.discovery.node.NodeTargetSetJob;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryTargetSetJobStatus extends DiscoveryJobStatus {

    private final DiscoveryScanProbeResult scanProbeResult;
    private final List<String> scanProbeNames;
    private final TargetSet targetSet;

    public DiscoveryTargetSetJobStatus(String nodeId, NodeTargetSetJob job, ScanProbeResult result,
                                       AbstractMap.SimpleEntry<Long, Long> timePair) {
        super(nodeId, job, timePair);

        // The job's target set goes to the scan result as its targetSet, while the scan result
        // counts scanned targets from the result's own set.
        scanProbeResult = (result != null ? new DiscoveryScanProbeResult(job.getTarget(), result) : null);
        // The list is sized to the number of descriptors and holds only their names in the job's
        // order, so the descriptors themselves are not kept.
        scanProbeNames = new ArrayList<>(job.getProbeDescriptors().size());
        for (ScanProbeDescriptor descriptor : job.getProbeDescriptors()) {
            scanProbeNames.add(descriptor.getName());
        }
        targetSet = job.getTarget();
    }

    @Override
    public StatusInterpreter.Interpreted getInterpretedStatus() {
        // With no scan result this returns null.
        return (scanProbeResult != null ? scanProbeResult.getInterpretedStatus() : null);
    }

    public DiscoveryScanProbeResult getScanProbeResult() {
        return scanProbeResult;
    }

    public TargetSet getTarget() {
        return targetSet;
    }

    public List<String> getScanProbeNames() {
        return scanProbeNames;
    }

    public String getJobTargetString() {
        return targetSet.toString();
    }
}
