package com.fennerix.discovery.node;

import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.TargetSet;

import java.util.List;

/**
 * A scan probe job that runs using node discovery.
 */
public interface NodeTargetSetJob extends NodeJob
{
    /**
     * Scan probes run together against the single target set.
     */
    public List<ScanProbeDescriptor> getProbeDescriptors();
    public TargetSet getTarget();
}
