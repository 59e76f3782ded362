/*
 * Makes a status copy of one scan probe's result over a set of targets. Unlike
 * DiscoveryProbeResult, the times and counts stay as boxed values, so null passes straight
 * through. The constructor counts the targets in the scanned set. It copies the found targets in
 * order and takes the element count from that same collection. The error becomes a
 * ParsedThrowable. Status interpretation and the message fallback work as in the single-target
 * result.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.ScanProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetSet;

import java.util.LinkedHashSet;
import java.util.Set;

public class DiscoveryScanProbeResult {

    private final Long timestamp;
    private final Long nanoTime;
    private final Long receivedTimestamp;
    private final Long receivedNanos;
    private final String nodeId;
    private final TargetSet targetSet;
    private final String probeName;
    private final ScanProbeResult.Status status;
    private final Set<Target> foundTargets;
    private final Integer elements;
    private final Integer numScannedTargets;
    private final String message;
    private final ParsedThrowable throwable;

    public DiscoveryScanProbeResult(TargetSet targetSet, ScanProbeResult scanProbeResult) {
        // The times are copied as boxed values with no -1 marker, so a null here stays null in the
        // getters.
        this.timestamp = scanProbeResult.getTimestamp();
        this.nanoTime = scanProbeResult.getNanoTime();
        this.receivedNanos = scanProbeResult.getReceivedNanos();
        this.receivedTimestamp = scanProbeResult.getReceivedTimestamp();
        this.targetSet = targetSet;
        this.nodeId = scanProbeResult.getNodeId();
        // The probe descriptor must be non-null, since its name is read without a check.
        this.probeName = scanProbeResult.getProbeDescriptor().getName();

        this.status = scanProbeResult.getStatus();
        this.message = scanProbeResult.getMessage();
        // The count is taken from the result's own target set, not from the targetSet argument.
        // That set and its target collection must be non-null.
        this.numScannedTargets = scanProbeResult.getTarget().getTargets().size();
        // Get a shallow copy in case of multithreaded access (foundTarget's are immutable)
        this.foundTargets = (scanProbeResult.getFoundTargets() != null ?
                new LinkedHashSet<>(scanProbeResult.getFoundTargets()) : null);
        // The element count is the size of the found targets, or null when there are none. For
        // example, 5 found targets give 5, and toString then shows ":Elements:5".
        this.elements = (scanProbeResult.getFoundTargets() != null ? scanProbeResult.getFoundTargets().size() : null);
        this.throwable = (scanProbeResult.getError() != null ? new ParsedThrowable(scanProbeResult.getError()) : null);
    }

    public StatusInterpreter.Interpreted getInterpretedStatus() {
        if (status != null) {
            return new StatusInterpreter().interpret(status);
        } else {
            return null;
        }
    }

    public Integer getElements() {
        return elements;
    }

    public Set<Target> getFoundTargets() {
        return foundTargets;
    }

    public String getMessage() {
        // If no message was set, the status's friendly name is used instead. If there is no status
        // either, the result is null.
        return (message != null ? message : (getStatus() != null ? getStatus().getFriendlyName() : null));
    }

    public Long getNanoTime() {
        return nanoTime;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Integer getNumScanned() { return numScannedTargets; }

    public String getProbeName() {
        return probeName;
    }

    public Long getReceivedNanoTime() { return receivedNanos; };

    public Long getReceivedTimestamp() { return receivedTimestamp; }

    public ScanProbeResult.Status getStatus() {
        return status;
    }

    public TargetSet getTargetSet() {
        return targetSet;
    }

    public ParsedThrowable getThrowable() {
        return throwable;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The fields are joined with ":" in a fixed order: probe, status, an optional element
        // count, message, throwable.
        String out = probeName + ":" + status;
        if(elements != null) {
            out += ":Elements:" + elements;
        }
        if(message != null) {
            out += ":" + message;
        }
        if(throwable != null) {
            out += ":" + throwable;
        }
        return out;
    }
}
