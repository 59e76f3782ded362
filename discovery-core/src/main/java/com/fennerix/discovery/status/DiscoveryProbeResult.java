/*
 * Makes a status copy of one probe's result against a single target. The constructor reads the
 * ProbeResult once. Missing boxed numbers become -1 primitives, and the getters turn them back
 * into null. It copies found targets and credential results into its own collections, and turns
 * the exception into a ParsedThrowable. getInterpretedStatus and getMessage derive their values
 * from the stored status. toString builds a compact summary.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiscoveryProbeResult {

    private final long timestamp;
    private final long nanoTime;
    private final long receivedTimestamp;
    private final long receivedNanos;
    private final String nodeId;
    private final Target target;
    private final Target resolvedTarget;
    private final String probeName;
    private final ProbeResult.Status status;
    private final Set<Target> foundTargets;
    private final Map<Long, CredentialResult> credentialResults;
    private final int elements;
    private final String message;
    private final ParsedThrowable throwable;

    public DiscoveryProbeResult(Target target, ProbeResult probeResult) {
        // Each of the four times uses -1 for absent. The matching getter returns null for any
        // negative value.
        this.timestamp = (probeResult.getTimestamp() != null ? probeResult.getTimestamp() : -1);
        this.nanoTime = (probeResult.getNanoTime() != null ? probeResult.getNanoTime() : -1);
        this.receivedNanos = (probeResult.getReceivedNanos() != null ? probeResult.getReceivedNanos() : -1);
        this.receivedTimestamp = (probeResult.getReceivedTimestamp() != null ? probeResult.getReceivedTimestamp() : -1);
        this.target = target;
        this.resolvedTarget = probeResult.getResolvedTarget();
        // Only the node id is interned here. The message, probe name and targets are stored as
        // given.
        this.nodeId = (probeResult.getNodeId() != null ? probeResult.getNodeId().intern() : null);
        // A missing probe descriptor leaves the probe name null, and toString then starts with
        // "null:".
        this.probeName = (probeResult.getProbeDescriptor() != null ?
                probeResult.getProbeDescriptor().getName() : null);


        this.status = probeResult.getStatus();
        this.message = probeResult.getMessage();
        // Get a shallow copy in case of multithreaded access (foundTarget's are immutable)
        this.foundTargets = (probeResult.getFoundTargets() != null ? new HashSet<>(probeResult.getFoundTargets()) : null);
        // An element count of -1 means none was reported. getElements maps it to null, and
        // toString leaves out the Elements part.
        this.elements = (probeResult.getNumElements() != null ? probeResult.getNumElements() : -1);
        this.throwable = (probeResult.getException() != null ? new ParsedThrowable(probeResult.getException()) : null);

        // A null credential map stays null rather than becoming empty, so callers of
        // getCredentialResults must check for null.
        if(probeResult.getCredentialResults() != null) {
            if(probeResult.getCredentialResults().size() == 1) {
                // Optimization to save some memory for the common case that the probe is only associated with a single credential
                Map.Entry<Long, CredentialResult> credResult = probeResult.getCredentialResults().entrySet().iterator().next();
                // singletonMap gives a fixed one-entry map. The result is read-only, unlike the
                // HashMap used for other sizes.
                this.credentialResults = Collections.singletonMap(credResult.getKey(), credResult.getValue());
            } else {
                // Get a shallow copy in case of multithreaded access (each Result is immutable)
                this.credentialResults = new HashMap<>(probeResult.getCredentialResults());
            }
        } else {
            this.credentialResults = null;
        }
    }

    public StatusInterpreter.Interpreted getInterpretedStatus() {
        if (status != null) {
            // A new StatusInterpreter is made on each call, and the interpreted value is not
            // cached.
            return new StatusInterpreter().interpret(status);
        } else {
            return null;
        }
    }

    public Map<Long, CredentialResult> getCredentialResults() {
        return credentialResults;
    }

    public Integer getElements() {
        return ((elements >= 0) ? elements : null);
    }

    public Set<Target> getFoundTargets() {
        return foundTargets;
    }

    public String getMessage() {
        // If no message was set, this falls back to the status's friendly name. If both are
        // missing it returns null.
        return (message != null ? message : (getStatus() != null ? getStatus().getFriendlyName() : null));
    }

    public Long getNanoTime() { return (nanoTime >= 0 ? nanoTime : null); }

    public String getNodeId() { return nodeId; }

    public String getProbeName() {
        return probeName;
    }

    public Long getReceivedNanoTime() { return (receivedNanos >= 0 ? receivedNanos : null); };

    public Long getReceivedTimestamp() { return (receivedTimestamp >= 0 ? receivedTimestamp : null); }

    public ProbeResult.Status getStatus() {
        return status;
    }

    public Target getTarget() {
        return target;
    }

    public Target getResolvedTarget() { return resolvedTarget; }

    public ParsedThrowable getThrowable() {
        return throwable;
    }

    public Long getTimestamp() { return (timestamp >= 0 ? timestamp : null); }

    @Override
    public String toString() {
        // For example, probe "ping", status OK, 3 elements and message "done" give
        // "ping:OK:Elements:3:done". Only the raw message field is used here, not the getMessage
        // fallback.
        String out = probeName + ":" + status;
        if(elements >= 0) {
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
