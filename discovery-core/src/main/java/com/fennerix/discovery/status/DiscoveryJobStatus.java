/*
 * Holds the status of one job run on a node, for subclasses that add the interpreted result. The
 * constructor interns the node id and the job's probe and target strings so that equal values
 * share one instance. It stores the optional start/end pair as primitives, using -1 for a missing
 * side. The getters turn -1 back into null. readResolve re-interns the same three strings on an
 * existing instance.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.node.NodeJob;

import java.util.AbstractMap;

public abstract class DiscoveryJobStatus {

    private String nodeId;
    private String targetString;
    private String probeString;
    private final long startTime;
    private final long endTime;

    /**
     * The job must be non-null because its getters are called directly; a null timePair, or a null
     * key or value, stores -1. For example, (1000, null) gives a start of 1000 and an end of -1.
     */
    public DiscoveryJobStatus(String nodeId, NodeJob job, AbstractMap.SimpleEntry<Long, Long> timePair) {
        this.nodeId = (nodeId != null ? nodeId.intern() : null);
        probeString = (job.getProbeString() != null ? job.getProbeString().intern() : null);
        targetString = (job.getTargetString() != null ? job.getTargetString().intern() : null);

        startTime = (timePair != null && timePair.getKey() != null ? timePair.getKey() : -1);
        endTime = (timePair != null && timePair.getValue() != null ? timePair.getValue() : -1);
    }

    public abstract StatusInterpreter.Interpreted getInterpretedStatus();

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Any stored value below zero reads as null, so a missing end time and a real negative time
     * both come back as null.
     */
    public Long getEndTime() {
        return (endTime >= 0 ? endTime : null);
    }

    /**
     * The result is built from the two getters, so a null target or probe appears as the text
     * "null", e.g. "null (ping)".
     */
    public String getJobFriendlyName() {
        return getTargetString() + " (" + getProbeString() + ")";
    }

    public String getProbeString() {
        return probeString;
    }

    public Long getStartTime() {
        return (startTime >= 0 ? startTime : null);
    }

    public String getTargetString() {
        return targetString;
    }

    // Used to dedup nodeId, probeString, targetString
    protected Object readResolve() {
        // Interning again gives a rebuilt instance the shared string objects, the same as one made
        // by the constructor.
        nodeId = (nodeId != null ? nodeId.intern() : null);
        probeString = (probeString != null ? probeString.intern() : null);
        targetString = (targetString != null ? targetString.intern() : null);

        return this;
    }
}
